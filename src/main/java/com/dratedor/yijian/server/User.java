/*
 * Plain mutable record of one user's identity, credentials, share and request ids, online state
 * and unread counts; parseStaticLocation fills part of it from a server reply.
 */
package com.dratedor.yijian.server;

import java.util.Date;

public class User
{
	public	String mUserNickName;			//昵称
	public	String mUserID;
	public	String mUserName;
	public	String mPassword;
	public 	String mAccessToken;
	public 	String mProfileImagePath;
	public 	String mShareID;	
	public 	String mRequestID;
	public 	String mShareIDForCreate;	
	public 	String mRequestIDForCreate;	
	public 	boolean mIsHistory;
	public 	boolean mIsOffline;
	public  int mUnReadChatMsgNum;
	public  Date lastShareEndTime;
	public  Date lastRequestEndTime;
	public  int mUnReadSysMsgNum;
	public 	int mUserType;
	
	/**
	 * References start null, flags false and counts zero; lastShareEndTime and lastRequestEndTime
	 * are not set here and stay null by Java default.
	 */
	public User()
	{
	    mUserNickName 	= null;	
	    mUserID 		= null;
	    mUserName 		= null;
	    mPassword 		= null;
	    mAccessToken 	= null;
	    mProfileImagePath = null;	
	    mShareID 		= null;
	    mRequestID 		= null;
	    mShareIDForCreate 		= null;	
	    mRequestIDForCreate 	= null;
	    
	    mIsHistory 		= false;	
	    mIsOffline 		= false;
	    mUnReadChatMsgNum = 0;
	    mUnReadSysMsgNum = 0;
	    mUserType		= 0;
	}
}
