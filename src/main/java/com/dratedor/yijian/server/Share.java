/*
 * Holds one share's state as public fields. RequestAPI.parseRequest fills Share objects from
 * request replies, and RequestAPI passes them to ShareAPI.parseShare. The constructor creates the
 * nested user and both WGS84 points, so parsers can assign into them without null checks.
 */
package com.dratedor.yijian.server;

import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.sendUtility.Contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Share {
    public boolean bShow;
    public boolean bHistory;

    public long mDistanceToDes;
    public String mDestName;
    public String mDestAddr;
    public String mCurrentLocation;
    public int mCurLocId;
    public MyGeoPoint mCurLocPt;

    /**
     * Starts true; parseRequest sets it false when update_loc is missing.
     */
    public boolean bUpdateLocation;
    public float mLocationRadius;
    public float mSpeed;

    public String mShareID;
    public Date mCreateTime;
    public User mUser;
    public MyGeoPoint mDestPt;
    public boolean mBeAccepted;
    public int mExpireTime;
    /**
     * Holds a server time already shifted by the client's offset, while mExpireTime keeps the raw
     * expire_time value.
     */
    public long mExpireAt;
    public Date mArriveDestTime;
    public HashMap<String, Request> mRequestMap;
    public List<Contact.ContactInfo> mContacts;
    public ArrayList<String> mZhiweiFriends;
    public Date mLocUpdateTime;
    public String mMessage;
    public int mProcessedStatus;
    public String titleForWeChat;
    public String msgForWeChat;
    public String text;
    public String mUrl;
    public Contact.AppInfo mAppInfo;

    /**
     * The collections, user and points are all created here. A Share built this way but never
     * parsed still has a current creation time and coordinates of zero.
     */
    public Share() {
        bUpdateLocation = true;
        mLocationRadius = 0;
        mSpeed = 0;

        mBeAccepted = false;
        bHistory = false;
        bShow = true;

        mDistanceToDes = -1;
        mProcessedStatus = 0;
        mRequestMap = new HashMap<String, Request>();
        mContacts = new ArrayList<Contact.ContactInfo>();
        mZhiweiFriends = new ArrayList<String>();

        mCreateTime = new Date();
        mUser = new User();
        mDestPt = new MyGeoPoint(Typedef.CoorType_WGS84);
        mCurLocPt = new MyGeoPoint(Typedef.CoorType_WGS84);
    }
}
