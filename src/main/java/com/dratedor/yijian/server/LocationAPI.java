/*
 * Talks to the server's distance-notification endpoints and converts locations and notify points
 * between app objects and wire formats. SendLocationNotifyMessage posts per-user message lists,
 * while the public UploadNotifyLocation reads the user's enabled notify types from UserManager and
 * NotifyPointsManager and passes the resulting lists to a private overload that serializes them as
 * JSON. The static helpers parse server JSON into MyNotifyPoint or MyPoiInfo and translate between
 * location objects and a comma-separated id,lat,lon,speed,radius string. Results are
 * ServerApiError codes.
 */
package com.dratedor.yijian.server;

import android.content.Context;
import android.util.Log;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.dratedor.yijian.manager.NotifyPointsManager;
import com.dratedor.yijian.manager.UploadPtListManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.service.IMyLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationAPI {
	private static final String TAG = "LocationAPI";
	private String mServerAddress;
	private MainApplication mApp = null;

	public LocationAPI(String strServerAddress, Context context) {
		mServerAddress = strServerAddress;
		// The cast requires the application object to be a MainApplication; mApp supplies the log
		// printer.
		mApp = (MainApplication)context.getApplicationContext();
	}
	
	/**
	 * Builds user_messages as a JSON object from user id to message array, e.g.
	 * {"u1":["hi","bye"]}; users with empty lists are left out, so it can be {}. Only failures of
	 * Execute are reported, since the reply is never read.
	 */
	public int SendLocationNotifyMessage(String strAccessToken,Map<String, List<String> > message, long lCheckInTimeStap){
		if ( (strAccessToken == null) || (message == null) || (message.size() == 0))
			return ServerApiError.mInvalidParamter;
		
		String strUrl = mServerAddress + "/distance_notification/notify";
		RestClient rsClient = new RestClient(strUrl);
		rsClient.AddHeader("Accept", "application/json");
		rsClient.AddHeader("Content-type", "application/json");
		rsClient.AddParam("access_token", strAccessToken);
		rsClient.AddParam("time", Long.toString(lCheckInTimeStap));
		
		JSONObject param = new JSONObject();
		Set<Map.Entry<String, List<String> > > entrys = message.entrySet();
		Iterator<Map.Entry<String, List<String> > >iter = entrys.iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, List<String> > entry = iter.next();
			String strUserID = entry.getKey();
			List<String> lsMsg = entry.getValue();
			int iSize = lsMsg.size();
			if( iSize != 0){
				JSONArray jtmp = new JSONArray();
				for(int i=0;i<iSize;i++){
					jtmp.put(lsMsg.get(i));
				}
				
				if ( jtmp.length() >0){
					try {	
						param.put(strUserID, jtmp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		rsClient.AddParam("user_messages", param.toString());
		
		try {
			rsClient.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		// Logs through the application's printer only after Execute returns without an exception.
		mApp.mLogPrinter.P("LocationApi", "发送位置提醒_");
		return ServerApiError.mOK;
	}
	
	/**
	 * Each list stays null when its notify type is switched off for strUserId, which makes the
	 * private overload omit that array; tag only labels the log line.
	 */
	public int UploadNotifyLocation(String tag, String strAccessToken, NotifyPointsManager mNtfPtMgr, UserManager mUserMgr, String strUserId, String strShareId, long lTimeDiffWithServer){
		boolean bNotifyDestination;
		List<Typedef.MyNotifyPoint> CaredPtlst = null;
		List<MyPoiInfo> MarkedPtLst = null;
		
        if (mApp != null && mApp.mLogPrinter != null) {
        	mApp.mLogPrinter.P("LocationApi_" + tag, "上传位置提醒点");
        }
		
		bNotifyDestination = mUserMgr.GetUserNotifyState(strUserId, LocationNotifyMgr.LocNotifyType.ARRIVE_DEST);
		if (mUserMgr.GetUserNotifyState(strUserId, LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY))
		{
			CaredPtlst = new ArrayList <Typedef.MyNotifyPoint>();
			mNtfPtMgr.GetCaredPtBasedOnUserID(strUserId, CaredPtlst, true);
		}
		if (mUserMgr.GetUserNotifyState(strUserId, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY))
		{
			MarkedPtLst = new ArrayList <MyPoiInfo>();
			mNtfPtMgr.GetMarkedPtsSetByMe(strUserId, MarkedPtLst);
		}
		return UploadNotifyLocation(strAccessToken, bNotifyDestination, CaredPtlst, MarkedPtLst, strShareId, strUserId);
	}
	/*
	* Send service a message indicating which points need to be notified:
	*
	* @return  	int	ServerApiError code of the upload.
	*/
	private int UploadNotifyLocation(String strAccessToken, boolean bNotifyDestination, List<Typedef.MyNotifyPoint> CaredPts, List<MyPoiInfo> MarkedPts, String strShareId, String strUserId) {
		Log.e(TAG, "UploadNotifyLocation");
		// Only the user and share ids are checked; the access token is sent as given.
		if ( (strUserId == null) || strUserId.isEmpty() || (strShareId == null) || strShareId.isEmpty())
			return ServerApiError.mInvalidParamter;
		
		String strUrl = mServerAddress + "/distance_notification/set";
		RestClient rsClient = new RestClient(strUrl);
		rsClient.AddHeader("Accept", "application/json");
		rsClient.AddHeader("Content-type", "application/json");
		rsClient.AddParam("access_token", strAccessToken);
		rsClient.AddParam("user_id", strUserId);
		rsClient.AddParam("share_id", strShareId);
		rsClient.AddParam("time", Long.toString(System.currentTimeMillis()));
		
		// Resulting shape: {"care_points":[...],"mark_points":[...],"destination":true}, sent as
		// the string parameter points.
		JSONObject param = new JSONObject();
		// translate the CaredPts to a JSONArray "care_points" of the "param":
		if ( (CaredPts != null) && (CaredPts.size() >0)) {
			JSONArray jtmp = new JSONArray();
			Iterator<Typedef.MyNotifyPoint> itrCaredPts = CaredPts.iterator();
			while (itrCaredPts.hasNext()) {
				Typedef.MyNotifyPoint ci = itrCaredPts.next();
				if (ci == null)
					continue;
				
				JSONObject point = new JSONObject();
				try {
					point.put("latitude", ci.mGeoPoint.dGeoPtLat);   	
					point.put("longitude", ci.mGeoPoint.dGeoPtLon);
					point.put("address", ci.mStrAddr);
					
					String notify_distances = "";
					// sort ascending so the distances can be taken from the largest down:
					Collections.sort(ci.mNotifyDistances);  
					
					// make sure that we add the entries backwards:
					for (int i=ci.mNotifyDistances.size()-1; i>=0 && i<ci.mNotifyDistances.size(); i--) {
						int iDist = ci.mNotifyDistances.get(i);
						if( iDist <= 0) { // stop at the first non-positive distance
							break;
						}
							
						if (notify_distances.equals(""))
							notify_distances = Integer.toString(iDist);
						else
							notify_distances = notify_distances + "," + iDist;
					}
					// A point with no positive distance is sent without the notify_distances key.
					if ( !notify_distances.equals("")) 
						point.put("notify_distances", notify_distances);
					
					jtmp.put(point);
				} catch (JSONException e1) {
					// A failure on one point drops only that point from the array.
					e1.printStackTrace();
				}	
			}
			try {
				param.put("care_points", jtmp);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}	
		}
		// translate the MarkedPts to a JSONArray "mark_points" of the "param":
		if ( (MarkedPts != null) && (MarkedPts.size() >0)) {
			JSONArray jtmp = new JSONArray();
			Iterator<MyPoiInfo> iMarkedPts = MarkedPts.iterator();
			while (iMarkedPts.hasNext()) {
				MyPoiInfo pi = iMarkedPts.next();
				if (pi == null)
					continue;
				
				JSONObject point = new JSONObject();
				try {
					point.put("latitude", pi.PoiPt.dGeoPtLat);   	
					point.put("longitude", pi.PoiPt.dGeoPtLon);
					point.put("address", pi.name);
					
						jtmp.put(point);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}	
			}
			try {
				param.put("mark_points", jtmp);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}	
		}		
		try {
			// destination is included even when both point arrays are omitted.
			param.put("destination", bNotifyDestination);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		rsClient.AddParam("points", param.toString());
		
		try {
			// The reply is not read, so mOK means only that the request went out without an
			// exception.
			rsClient.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		return ServerApiError.mOK;
	}

	// parse a JSON notify point into a MyNotifyPoint:
	public static int parseNotifyPoint(JSONObject strObject, Typedef.MyNotifyPoint NtfPt) {
		// Appends parsed distances to NtfPt.mNotifyDistances without clearing it; "1000,500,100"
		// adds 1000, 500 and 100 in that order. A missing notify_distances key is tolerated, but
		// missing longitude, latitude or address returns mInvalidParamter.
		if ( (strObject == null) || (NtfPt == null) )
			return ServerApiError.mInternalServerError;
		try {
			String strDis = strObject.getString("notify_distances");
			if (strDis != null) {
				int idx = strDis.indexOf(",");
				while ( idx != -1) {
					String strTmp = strDis.substring(0,idx);
					NtfPt.mNotifyDistances.add(Integer.parseInt(strTmp));
					// A trailing comma, as in "100,", ends the scan here after adding 100.
					if (idx == strDis.length()-1) {
						strDis = "";
						break;
					}
					strDis = strDis.substring(idx+1);
					idx = strDis.indexOf(",");
				}
				if (strDis.length() > 0)
					NtfPt.mNotifyDistances.add(Integer.parseInt(strDis));
			}					
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (NtfPt.mGeoPoint == null)
			NtfPt.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
		try {
			NtfPt.mGeoPoint.dGeoPtLon = strObject.getDouble("longitude");
			NtfPt.mGeoPoint.dGeoPtLat = strObject.getDouble("latitude");
			NtfPt.mStrAddr = strObject.getString("address");
		} catch (JSONException e) {
			e.printStackTrace();
			return ServerApiError.mInvalidParamter;
		}

		return ServerApiError.mOK;
	}

	// parse a JSON notify point into a MyPoiInfo:
	public static int parseNotifyPoint(JSONObject strObject, MyPoiInfo pt) {
		// Same coordinate handling as the MyNotifyPoint overload, with address stored as pt.name
		// and no distances read.
		if ( (strObject == null) || (pt == null) )
			return ServerApiError.mInternalServerError;
		if (pt.PoiPt == null)
			pt.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
		try {
			pt.PoiPt.dGeoPtLon = strObject.getDouble("longitude");
			pt.PoiPt.dGeoPtLat = strObject.getDouble("latitude");
			pt.name = strObject.getString("address");
		} catch (JSONException e) {
			e.printStackTrace();
			return ServerApiError.mInvalidParamter;
		}
		return ServerApiError.mOK;
	}
	
	// parse location from a string:
	static int parseLocation(String strLocation, MyLocation myLocation) {
		// Reads id,lat,lon,speed,radius. "7,31.2,121.5,3.5,20.9" gives id 7, a WGS84 point (31.2,
		// 121.5), speed 3.5 and Radius 20, since the radius is truncated through Float.intValue.
		// "7,31.2" returns mOK with only id set; "7" alone, or a lon with no comma after it,
		// returns mInvalidParamter. Speed is set only when another field follows it.
		int iBegin, iEnd;
		double dGeoPtLat, dGeoPtLon;
		
		if (strLocation == null)
			return ServerApiError.mInternalServerError;
		try {
			iBegin = 0;
			iEnd = strLocation.indexOf(",");
			if (iEnd == -1)
				return ServerApiError.mInvalidParamter;
			myLocation.id = Integer.valueOf(strLocation.substring(iBegin, iEnd));
			iBegin = iEnd + 1; 
			iEnd = strLocation.indexOf(",", iBegin);
			if (iEnd != -1) {
				dGeoPtLat = Double.valueOf(strLocation.substring(iBegin, iEnd));
				iBegin = iEnd + 1;
				iEnd = strLocation.indexOf(",", iBegin);
				if (iEnd == -1)
					return ServerApiError.mInvalidParamter;
				dGeoPtLon = Double.valueOf(strLocation.substring(iBegin, iEnd));
				myLocation.WGSPt = new MyGeoPoint(dGeoPtLat, dGeoPtLon,Typedef.CoorType_WGS84);
				iBegin = iEnd + 1; 
				iEnd = strLocation.indexOf(",", iBegin);
				if (iEnd != -1) {
					myLocation.speed = Float.valueOf(strLocation.substring(iBegin, iEnd));
					iBegin = iEnd + 1;
					iEnd = strLocation.indexOf(",", iBegin);
					if (iEnd != -1) {
						myLocation.Radius = Float.valueOf(strLocation.substring(iBegin, iEnd)).intValue();
					}
					else {
						myLocation.Radius = Float.valueOf(strLocation.substring(iBegin)).intValue();
					}
				}
			}
		} catch (Exception e) {
			// Number format errors and a null myLocation land here as mInvalidParamter.
			e.printStackTrace();
			return ServerApiError.mInvalidParamter;
		}
		return ServerApiError.mOK;
	}
	
	
	// parse location from a string:
	static int parseLocation(String strLocation, IMyLocation myL) {
		// Same format as the MyLocation overload, but each missing comma ends parsing with mOK:
		// "7" sets nothing and "7,31.2,121.5" sets id and lat but not lon.
		int iBegin, iEnd;

		if (strLocation == null)
			return ServerApiError.mInternalServerError;
		try {
			iBegin = 0;
			iEnd = strLocation.indexOf(",");
			if (iEnd != -1) {
				myL.id = Integer.valueOf(strLocation.substring(iBegin, iEnd));

				iBegin = iEnd + 1; 
				iEnd = strLocation.indexOf(",", iBegin);
				if (iEnd != -1) {
					myL.lat = Double.valueOf(strLocation.substring(iBegin, iEnd));
					iBegin = iEnd + 1;
					iEnd = strLocation.indexOf(",", iBegin);
					if (iEnd != -1) {
						myL.lon = Double.valueOf(strLocation.substring(iBegin, iEnd));
						iBegin = iEnd + 1; 
						iEnd = strLocation.indexOf(",", iBegin);
						if (iEnd != -1) {
							myL.speed = Float.valueOf(strLocation.substring(iBegin, iEnd));
							iBegin = iEnd + 1;
							iEnd = strLocation.indexOf(",", iBegin);
							if (iEnd != -1) {
								myL.radius = Float.valueOf(strLocation.substring(iBegin, iEnd)).intValue();
							}
							else {
								myL.radius = Float.valueOf(strLocation.substring(iBegin)).intValue();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInvalidParamter;
		}
		return ServerApiError.mOK;
	}
	// convert an Location to a friendly string:
	static  String stringifyLocation(MyLocation L) {
		// Converts through UploadPtListManager, then writes the fields in the order parseLocation
		// reads them.
		IMyLocation iL = UploadPtListManager.ConvertFromLocToILoc(L);
		return stringifyLocation(iL);
	}
	// convert an Location to a friendly string:
	static  String stringifyLocation(IMyLocation iL) {
		if (iL == null)
			return null;   // indicating a parameter problem:
		
		return 	iL.id
				+","+iL.lat
				+","+iL.lon
				+","+iL.speed
				+","+iL.radius;
	}

}
