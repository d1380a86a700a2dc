/*
 * Public data holder for a fixed shared location: destination point and name, distance, optional
 * image and message, creator, creation time and share texts, all set directly by callers.
 */
package com.dratedor.yijian.server;

import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.MyGeoPoint;

import java.util.Date;

public class StaticLocation {
	
	public String mStaticLocID;
	public long mDistanceToDes = -1;		//没有就为-1
	public String mDestName;	//没有就为null
	public String mStrImgPath;	//没有就为null
	public String mMsg;		//没有就为null
	public MyGeoPoint mDestPt = new MyGeoPoint(Typedef.CoorType_WGS84);
	public Date mCreateTime = new Date();	//一定有的
	public User mUser = new User();			//一定有的
	
	public String mUrl;
	public String msgForWeChat;
	public String titleForWeChat;
	public String text;
}
