/*
 * Wraps the server's static-location endpoints: create, delete, detail, query and accept. Each
 * public method checks that the output object is non-null, builds a RestClient request with JSON
 * headers and the access token, runs it, and hands the response text to parseStaticLocation. That
 * parser fills the caller's StaticLocation and yields a ServerApiError code. Results travel only
 * through that code and the out-parameters, and no public method lets an exception escape. The
 * server address and the clock offset are fixed at construction and shared by every call; the
 * offset is subtracted from the server's create_time so the stored date follows the local clock.
 */
package com.dratedor.yijian.server;

import com.dratedor.yijian.mymap.MyLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticLocationAPI
{
	private static final String TAG = "StaticLocationAPI";
	private String mServerAddress;
	/**
	 * Milliseconds subtracted from every create_time the server returns; 0 leaves server times
	 * unchanged.
	 */
	private long mTimeDiffWithServer = 0;

	public StaticLocationAPI(String strServerAddress, long timeDiffWithServer)
	{
		mServerAddress = strServerAddress;
		mTimeDiffWithServer = timeDiffWithServer;
	}
	
	/** @param bCreateWhenSendFail 发不出去是否还创建。
	 *  @param sendStatus 用于输出。记录各好友有没有收到【可空。注意！为空的时候不代表没发成功】
	 *  @param entrance   来源
	 * */
	public int Create(String accessToken, MyLocation myLct, ArrayList<String> sendToUsers, 
					boolean bCreateWhenSendFail, 
					StaticLocation retStaticLoc, 
					HashMap<String, Boolean> sendStatus,
					int entrance
				)
	{
		int iRet = ServerApiError.mOK;
		
		// A null retStaticLoc is rejected before any network work, since parseStaticLocation
		// writes into it; the same guard opens Delete, Detail, Query and Accept. myLct and its
		// WGSPt are dereferenced below without a check.
		if(retStaticLoc == null)
		{
			return ServerApiError.mInvalidParamter;
		}

		// Create POSTs the caller's position, address and recipients; the reply carries the new
		// location plus per-recipient delivery results.
		String strUrl = mServerAddress + "/static_location/create";
		RestClient client = new RestClient(strUrl);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");

		client.AddParam("access_token", accessToken);
		
		Long lTime = System.currentTimeMillis();
		client.AddParam("time", lTime.toString());

		client.AddParam("entrance", Integer.toString(entrance));
		
		// Coordinates are taken from the WGS point and sent as decimal strings built by
		// Double.toString.
		client.AddParam("lat", Double.toString(myLct.WGSPt.dGeoPtLat));
		client.AddParam("lon", Double.toString(myLct.WGSPt.dGeoPtLon));

		client.AddParam("address", myLct.addrStr);
		client.AddParam("client_time", Long.toString(System.currentTimeMillis()));

		// send_to_users is left out entirely when the list is null or empty; otherwise it goes as
		// a JSON array string, for example ["u1","u2"].
		if(sendToUsers != null && sendToUsers.size() != 0)
		{
			client.AddParam("send_to_users", new JSONArray(sendToUsers).toString());
		}
		
		// The flag is sent as 1 or 0 rather than as true or false.
		if(bCreateWhenSendFail)
		{
			client.AddParam("create_when_send_fail", Integer.toString(1));
		}
		else
		{
			client.AddParam("create_when_send_fail", Integer.toString(0));
		}
		
		try
		{
			// Any exception from the request, not only I/O, is mapped to mInternetException, and
			// the out-parameters are left untouched.
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}

		String strRes = client.getResponse();
		// The location is parsed first, and send_status is read only if that succeeded, so an
		// error response never touches sendStatus.
		iRet = parseStaticLocation(strRes, this.mTimeDiffWithServer, retStaticLoc);
		if(iRet == ServerApiError.mOK)
		{
			if(sendStatus != null)
			{
				try
				{
					JSONObject jsonObj = new JSONObject(strRes);
					// Each key of send_status is a recipient id mapped to an integer: 0 means not
					// delivered and any other value delivered, so {"a":0,"b":2} gives a=false,
					// b=true. If send_status is missing or a value is not an integer, the
					// exception is swallowed, entries already put stay, and Create still returns
					// mOK.
					JSONObject sendStatusObj = jsonObj.getJSONObject("send_status");
					Iterator<String> iterator = sendStatusObj.keys();
					while(iterator.hasNext()) 
					{
						String id = iterator.next();
						int iSendResult = sendStatusObj.getInt(id);
						if(iSendResult == 0)
						{
							sendStatus.put(id, false);
						}
						else
						{
							sendStatus.put(id, true);
						}
					}
				}
				catch (JSONException e)
				{

				}				
			}
			return ServerApiError.mOK;
		}
		return iRet;
	}
	
	/**
	 * POSTs location_id and the token to the delete endpoint, then parses the returned location
	 * into retStaticLoc.
	 */
	public int Delete(String locationID, String accessToken, StaticLocation retStaticLoc)
	{
		int iRet = ServerApiError.mOK;
		if(retStaticLoc == null)
		{
			return ServerApiError.mInvalidParamter;
		}
		
		String strUrl = mServerAddress + "/static_location/delete";
		RestClient client = new RestClient(strUrl);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");
		client.AddParam("location_id", locationID);
		client.AddParam("access_token", accessToken);

		try
		{
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = client.getResponse();
		iRet = parseStaticLocation(strRes, this.mTimeDiffWithServer, retStaticLoc);
		return iRet;
	}
	
	/**
	 * Detail and Query differ from each other only in endpoint path; both use GET, while Delete
	 * and Accept use POST.
	 */
	public int Detail(String locationID, String accessToken, StaticLocation retStaticLoc)
	{
		int iRet = ServerApiError.mOK;

		if(retStaticLoc == null)
		{
			return ServerApiError.mInvalidParamter;
		}
		
		String strUrl = mServerAddress + "/static_location/detail";
		RestClient client = new RestClient(strUrl);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");
		client.AddParam("location_id", locationID);
		client.AddParam("access_token", accessToken);
		
		try
		{
			client.Execute(RestClient.RequestMethod.GET);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = client.getResponse();
		iRet = parseStaticLocation(strRes, this.mTimeDiffWithServer ,retStaticLoc);
		return iRet;
	}
	
	public int Query(String locationID, String accessToken, StaticLocation retStaticLoc)
	{
		int iRet = ServerApiError.mOK;

		if(retStaticLoc == null)
		{
			return ServerApiError.mInvalidParamter;
		}
		
		String strUrl = mServerAddress + "/static_location/query";
		RestClient client = new RestClient(strUrl);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");
		client.AddParam("location_id", locationID);
		client.AddParam("access_token", accessToken);
		
		try
		{
			client.Execute(RestClient.RequestMethod.GET);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = client.getResponse();
		iRet = parseStaticLocation(strRes, this.mTimeDiffWithServer, retStaticLoc);
		return iRet;
	}
	
	/**
	 * POSTs to the accept endpoint and fills retStaticLoc from the reply in the same way as the
	 * other calls.
	 */
	public int Accept(String locationID, String accessToken, StaticLocation retStaticLoc)
	{
		int iRet = ServerApiError.mOK;

		if(retStaticLoc == null)
		{
			return ServerApiError.mInvalidParamter;
		}
		
		String strUrl = mServerAddress + "/static_location/accept";
		RestClient client = new RestClient(strUrl);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");
		client.AddParam("location_id", locationID);
		client.AddParam("access_token", accessToken);
		
		try
		{
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = client.getResponse();
		iRet = parseStaticLocation(strRes, this.mTimeDiffWithServer, retStaticLoc);
		return iRet;
	}
	
	/**
	 * Turns one response text into a status code while filling staticLocation in place. Null text
	 * gives mInternalServerError, text that is not a JSON object gives mInvalidParamter, and any
	 * errorCode key returns ServerApiError.ParseError's result before any field is read.
	 */
	static int parseStaticLocation(String strRes, long lTimeDiffWithServer, StaticLocation staticLocation)
	{ 
		if (strRes == null)
		{
			return ServerApiError.mInternalServerError;
		}
		
		JSONObject staticLocationObj;
		try
		{
			staticLocationObj = new JSONObject(strRes);
			try
			{
				String strCode = staticLocationObj.getString("errorCode");
				if (strCode != null)
				{
					return ServerApiError.ParseError(staticLocationObj);
				}
			} 
			catch (JSONException e) 
			{

			}
			
			// The four fields below are optional: a missing key leaves the caller's previous value
			// in place.
			try
			{
				staticLocation.mUrl = staticLocationObj.getString("location_url");
			} 
			catch (JSONException e) 
			{

			}
			
			try
			{
				staticLocation.msgForWeChat = staticLocationObj.getString("msgForWechat");
			} 
			catch (JSONException e) 
			{

			}
			
			try
			{
				staticLocation.titleForWeChat = staticLocationObj.getString("titleForWechat");
			} 
			catch (JSONException e) 
			{

			}

			try
			{
				staticLocation.text = staticLocationObj.getString("text");
			} 
			catch (JSONException e) 
			{

			}
			
			// These keys are required; if any is missing the method returns mInvalidParamter, but
			// fields set before the failing key keep their new values. mDestPt is dereferenced
			// without a check.
			staticLocation.mStaticLocID = staticLocationObj.getString("location_id");
			staticLocation.mCreateTime = new Date();
			// Server time is shifted to local time: a create_time of 1,700,000 with an offset of
			// 5,000 gives a Date of 1,695,000 ms.
			staticLocation.mCreateTime.setTime(staticLocationObj.getLong("create_time") - lTimeDiffWithServer);
			staticLocation.mDestPt.dGeoPtLat = staticLocationObj.getDouble("lat");
			staticLocation.mDestPt.dGeoPtLon = staticLocationObj.getDouble("lon");
			staticLocation.mDestName = staticLocationObj.getString("address");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
			return ServerApiError.mInvalidParamter;
		}
		
		try
		{
			// Failures in the user block never change the result: on a bad or partial user object
			// the method still returns mOK, and user fields read before the error stay written.
			String strUser = staticLocationObj.getString("user");
			// The user arrives as text and is parsed a second time; an empty string or the text
			// "null" means no user, and mUser is left as it was.
			if(strUser != null && !strUser.isEmpty() && !strUser.equals("null"))
			{
				JSONObject userObj = new JSONObject(strUser);
				staticLocation.mUser.mUserID = userObj.getString("user_id");
				staticLocation.mUser.mUserNickName = userObj.getString("user_nickname");
				staticLocation.mUser.mProfileImagePath = userObj.getString("profile_image_path");
				staticLocation.mUser.mUserType = userObj.getInt("user_type");
				try
				{
					// be_online 0 marks the user offline; any other number, or a missing or
					// non-integer value, marks the user online.
					int isOnline = userObj.getInt("be_online");
					if(isOnline == 0)
					{
						staticLocation.mUser.mIsOffline = true;
					}
					else
					{
						staticLocation.mUser.mIsOffline = false;
					}
				}
				catch (JSONException e)
				{
					staticLocation.mUser.mIsOffline = false;
				}
			}
		}
		catch (JSONException e)
		{
			
		}
		
		return ServerApiError.mOK;
	}
}
