/*
 * Holds one request's state as plain public fields. The constructor starts it with empty
 * collections, a new User and the current time, and RequestAPI's parsing writes into it.
 * CopyDataFromServer then moves the server-side fields from one Request into another.
 */
package com.dratedor.yijian.server;

import com.dratedor.yijian.sendUtility.Contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Request {

    public HashMap<String, Share> mShareMap;
    public List<Contact.ContactInfo> mContacts;
    public ArrayList<String> mZhiweiFriends;

    public Date mCreateTime;
    public String mRequestID;
    public boolean mBeAccepted;
    public User mUser;
    public boolean bHistory;
    public boolean bShow;
    public String mUrl;
    public int mProcessedStatus;
    public String msgForWeChat;
    public String titleForWeChat;
    public String text;
    public Contact.AppInfo mAppInfo;

    public Request() {
        mBeAccepted = false;
        bHistory = false;
        bShow = true;

        mProcessedStatus = 0;
        mShareMap = new HashMap<String, Share>();
        mContacts = new ArrayList<Contact.ContactInfo>();
        mZhiweiFriends = new ArrayList<String>();

        mCreateTime = new Date();
        mUser = new User();
    }

    /**
     * Assigns the creation time, ID, URL, user and share map by reference, so both Requests then
     * share the same Date, User and map objects. The accepted flag, contacts and WeChat texts keep
     * this object's own values.
     */
    public void CopyDataFromServer(Request _request) {
        mCreateTime = _request.mCreateTime;
        mRequestID = _request.mRequestID;
        mUrl = _request.mUrl;
        mUser = _request.mUser;
        mShareMap = _request.mShareMap;
    }
}
