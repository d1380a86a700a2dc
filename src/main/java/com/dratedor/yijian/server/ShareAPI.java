/*
 * Client for the server's share endpoints. Each public method builds a RestClient for one path
 * under the configured server address, adds JSON headers and parameters, executes it and turns the
 * response into a ServerApiError code. An exception during execution returns mInternetException
 * before any response is read. Calls that return a share fill the caller's Share through
 * parseShare, Accept fills a Request through RequestAPI.parseRequest, and RemoveRequest only
 * checks the response for an error code. The offset given at construction is subtracted from the
 * server timestamps parseShare stores.
 */
package com.dratedor.yijian.server;

import android.util.Log;

import com.dratedor.yijian.mymap.MyLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareAPI {
	private static final String TAG = "ShareAPI";
	
	/**
	 * Prefix for every request URL; endpoint paths such as "/share/create" are appended as they
	 * are, so a trailing slash here would give a double slash.
	 */
	private String mServerAddress;
	/**
	 * Offset subtracted from server timestamps in parseShare; with 5000, a server create_at of
	 * 1000000 is stored as 995000.
	 */
	private long mTimeDiffWithServer = 0;
	
	public ShareAPI(String strServerAddress, long timeDiffWithServer) {
		mServerAddress = strServerAddress;
		mTimeDiffWithServer = timeDiffWithServer;
	}

	/**
	 * Creates a share and fills share from the response; when sendStatus is given and parsing
	 * succeeds, per-user send results are also put into it. Returns mInvalidParamter without
	 * sending anything when share is null.
	 */
	public int Create(String accessToken, ArrayList<String> userIDs, 
			boolean bCreateWhenSendFail,
			boolean bUpdateLocation, int expireTime, 
			MyLocation myLocation, MyLocation destination, String message, 
			Share share, HashMap<String, Boolean> sendStatus,
			int entrance) {
		if (share == null)
			return ServerApiError.mInvalidParamter;
		
		String strUrl = mServerAddress + "/share/create";
		RestClient c = new RestClient(strUrl);
		c.AddHeader("Accept", "application/json");
		c.AddHeader("Content-type", "application/json");
		
		c.AddParam("access_token", accessToken);
		// The request time comes from the local clock and is not adjusted by the server offset.
		c.AddParam("time", Long.toString(System.currentTimeMillis()));
		c.AddParam("entrance", Integer.toString(entrance));
		c.AddParam("expire_time", Integer.toString(expireTime));
		c.AddParam("update_loc", Boolean.toString(bUpdateLocation));
		
		// Location and destination are sent only when present and valid; otherwise their
		// parameters are left out entirely.
		if ( (myLocation != null) && (myLocation.WGSPt != null) && (myLocation.WGSPt.isValid()) ) {
			String strLocation = LocationAPI.stringifyLocation(myLocation);
			c.AddParam("location", strLocation);
		}
		if ( (destination != null) && (destination.WGSPt != null) && (destination.WGSPt.isValid()) ) {
			c.AddParam("dest_lat", Double.toString(destination.WGSPt.dGeoPtLat));
			c.AddParam("dest_lon", Double.toString(destination.WGSPt.dGeoPtLon));
			c.AddParam("destination", destination.addrStr);
		}
		
		c.AddParam("message", message);
		
		// Recipients go as one JSON array string, e.g. ["a","b"]; a null or empty list sends no
		// send_to_users parameter.
		if ( (userIDs != null) && (userIDs.size() != 0) ) {
			JSONArray jsonArray = new JSONArray(userIDs);
			String strJsonArray = jsonArray.toString();
			c.AddParam("send_to_users", strJsonArray);
		}
		
		// This flag is sent as 1 or 0, not as true/false like update_loc.
		if (bCreateWhenSendFail)
			c.AddParam("create_when_send_fail", Integer.toString(1));
		else
			c.AddParam("create_when_send_fail", Integer.toString(0));

		int iRet;
		try {
			c.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
			iRet = ServerApiError.mInternetException;
			return iRet;
		}
		
		String strRes = c.getResponse();
		iRet = parseShare(strRes, mTimeDiffWithServer, share);
		
		// Send results are read only after parseShare succeeded; a response without send_status
		// leaves sendStatus unchanged, and entries already put stay if reading stops partway.
		if (iRet == ServerApiError.mOK) {
			if (sendStatus != null) {
				try {
					JSONObject key = new JSONObject(strRes);
					JSONObject sendStatusObj = key
							.getJSONObject("send_status");
					Iterator<String> it = sendStatusObj.keys();
					while (it.hasNext()) {
						String id = it.next();
						int iSendResult = sendStatusObj.getInt(id);
						// 0 means sending to this user failed
						if (iSendResult == 0) {
							sendStatus.put(id, false);
						} else {
							sendStatus.put(id, true);
						}
					}
				} catch (JSONException e) {
				}
			}
			iRet = ServerApiError.mOK;
		}
		
		return iRet;
	}
	
	/**
	 * Deletes a share and fills share from the response in the same way as Create; deleteReason is
	 * passed through as a number.
	 */
	public int Delete(String shareID, String accessToken, int deleteReason, Share share) {
		if (share == null)
			return ServerApiError.mInvalidParamter;
		
		String strUrl = mServerAddress + "/share/delete";
		RestClient c = new RestClient(strUrl);
		c.AddHeader("Accept", "application/json");
		c.AddHeader("Content-type", "application/json");
		
		c.AddParam("share_id", shareID);
		c.AddParam("del_reason", Integer.toString(deleteReason));
		c.AddParam("access_token", accessToken);
		
		try {
			c.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = c.getResponse();
		int iRet = parseShare(strRes, mTimeDiffWithServer, share);
		return iRet;
	}
	
	/**
	 * Changes the expire time and destination of an existing share and refills share from the
	 * response.
	 */
	public int Update(String accessToken, String shareId, int expireTime, 
			MyLocation destination,
			Share share) {
		if (share == null)
			return ServerApiError.mInvalidParamter;
		
		String strUrl = mServerAddress + "/share/update";
		RestClient c = new RestClient(strUrl);
		c.AddHeader("Accept", "application/json");
		c.AddHeader("Content-type", "application/json");
		
		c.AddParam("access_token", accessToken);
		c.AddParam("share_id", shareId);
		c.AddParam("expire_time", String.valueOf(expireTime));
		
		if ( (destination != null) && (destination.WGSPt != null) && (destination.WGSPt.isValid()) ) {
			c.AddParam("dest_lat", Double.toString(destination.WGSPt.dGeoPtLat));
			c.AddParam("dest_lon", Double.toString(destination.WGSPt.dGeoPtLon));
			c.AddParam("destination", destination.addrStr);
		} else {
			c.AddParam("dest_lat", "");
			c.AddParam("dest_lon", "");
			c.AddParam("destination", "");
		}
		
		try {
			c.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = c.getResponse();
		int iRet = parseShare(strRes, mTimeDiffWithServer, share);
		return iRet;
	}


	/**
	 * Fetches a share with GET and parses it into share; it differs from Query only in the
	 * endpoint path.
	 */
	public int Detail(String shareID, String accessToken, Share share) {
		if (share == null)
			return ServerApiError.mInvalidParamter;

		String strUrl = mServerAddress + "/share/detail";
		RestClient c = new RestClient(strUrl);
		c.AddHeader("Accept", "application/json");
		c.AddHeader("Content-type", "application/json");

		c.AddParam("share_id", shareID);
		c.AddParam("access_token", accessToken);
		
		try {
			c.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = c.getResponse();
		int iRet = parseShare(strRes, mTimeDiffWithServer, share);
		return iRet;
	}
	
	public int Query(String shareID, String accessToken, Share share) {
		if (share == null)
			return ServerApiError.mInvalidParamter;

		String strUrl = mServerAddress + "/share/query";
		RestClient c = new RestClient(strUrl);
		c.AddHeader("Accept", "application/json");
		c.AddHeader("Content-type", "application/json");

		c.AddParam("share_id", shareID);
		c.AddParam("access_token", accessToken);

		try {
			c.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = c.getResponse();
		int iRet = parseShare(strRes, mTimeDiffWithServer, share);
		return iRet;
	}
	
	
	/**
	 * The accept response describes a request, not a share, so it is parsed by
	 * RequestAPI.parseRequest into request.
	 */
	public int Accept(String shareID, String accessToken, Request request) {
		if (request == null)
			return ServerApiError.mInvalidParamter;
		
		String strUrl = mServerAddress + "/share/accept";
		RestClient c = new RestClient(strUrl);
		c.AddHeader("Accept", "application/json");
		c.AddHeader("Content-type", "application/json");
		
		c.AddParam("share_id", shareID);
		c.AddParam("access_token", accessToken);
		
		try {
			c.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = c.getResponse();
		int iRet = RequestAPI.parseRequest(strRes, mTimeDiffWithServer, request);
		return iRet;
	}
	

	/**
	 * Returns only a status: mInternalServerError for a null response, the server's error for a
	 * body with errorCode, mInvalidParamter for a body that is not JSON, otherwise mOK.
	 */
	public int RemoveRequest(String shareID, 
			String accessToken, 
			String requestID) {
		String strUrl = mServerAddress + "/share/remove_request";
		RestClient c = new RestClient(strUrl);
		c.AddHeader("Accept", "application/json");
		c.AddHeader("Content-type", "application/json");

		c.AddParam("share_id", shareID);
		c.AddParam("access_token", accessToken);
		c.AddParam("request_id", requestID);

		try {
			c.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
			return ServerApiError.mInternetException;
		}
		
		String strRes = null;
		try {
			strRes = c.getResponse();
			
			if (strRes == null) {
				outputServerError(strUrl);
				return ServerApiError.mInternalServerError;
			}
			
			JSONObject key = new JSONObject(strRes);
			try {
				// getString throws when errorCode is absent, so the empty catch is the success
				// path.
				if (key.getString("errorCode") != null) {
					outputServerError(strUrl, key);
					return ServerApiError.ParseError(key);
				}
			} catch (JSONException e) {
				
			}
			return ServerApiError.mOK;
		} catch (JSONException e1) {
			e1.printStackTrace();
			outputServerError(strUrl, e1);
			return ServerApiError.mInvalidParamter;
		}
	}

	/**
	 * Logs the error code with its message; if errorMessage is missing it logs the code alone, and
	 * if errorCode is missing nothing is logged.
	 */
	private void outputServerError(String strUrl, JSONObject key) {
		try {
			String strReponse = "Response for " + strUrl + " failed with error " 
					+ key.getString("errorCode")
					+ "(" + key.getString("errorMessage") + ")";
			Log.e(TAG, strReponse);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				String strReponse = "Response for " + strUrl + " failed with error " 
						+ key.getString("errorCode");
				Log.e(TAG, strReponse);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void outputServerError(String strUrl) {
		String strReponse = "Response for " + strUrl + " is null.";
		Log.e(TAG, strReponse);
	}
	
	private void outputServerError(String strUrl, JSONException e) {
		String strReponse = "Response for " + strUrl + " failed with exception: " 
				+ e.getMessage();
		Log.e(TAG, strReponse);
	}

	/**
	 * Fills share from a share JSON response and returns a ServerApiError code. share_id,
	 * create_at, expire_time and expire_at are required: a missing one returns mInvalidParamter,
	 * possibly after earlier fields were already set. Every later field is optional and is either
	 * left as it was or given a default.
	 */
	static int parseShare(String strRes, long lTimeDiffWithServer, Share share) {
		JSONObject shareObj;
		
		try {
			if (strRes == null)
				return ServerApiError.mInternalServerError;
			
			shareObj = new JSONObject(strRes);
			
			try {
				// An errorCode field means the server rejected the call; when it is absent,
				// getString throws and parsing continues.
				if (shareObj.getString("errorCode") != null)
					return ServerApiError.ParseError(shareObj);
			} catch (JSONException e) {
				
			}
			
			try {
				share.mUrl = shareObj.getString("share_url");
			} catch (JSONException e) {
			}
			try {
				share.msgForWeChat = shareObj.getString("msgForWechat");
			} catch (JSONException e) {
			}
			try {
				share.titleForWeChat = shareObj.getString("titleForWechat");
			} catch (JSONException e) {
			}
			try {
				share.text = shareObj.getString("text");
			} catch (JSONException e) {
			}
			
			share.mShareID = shareObj.getString("share_id");
			share.mCreateTime = new Date();
			// Server times are shifted to the local clock, e.g. create_at 1000000 with offset 5000
			// gives 995000; expire_at gets the same shift, expire_time none.
			share.mCreateTime.setTime(
					shareObj.getLong("create_at") - lTimeDiffWithServer);

			share.mExpireTime = shareObj.getInt("expire_time");
			share.mExpireAt = shareObj.getLong("expire_at");
			share.mExpireAt = share.mExpireAt - lTimeDiffWithServer;
		} catch (JSONException e) {
			e.printStackTrace();
			return ServerApiError.mInvalidParamter;
		}
		
		try {
			share.mMessage = shareObj.getString("message");
			// The text "null" and an empty string both become null, so callers need only a null
			// check.
			if (share.mMessage.equals("null") || share.mMessage.isEmpty())
				share.mMessage = null;
		} catch (JSONException e) {
		}
		
		try {
			share.bUpdateLocation = shareObj.getBoolean("update_loc");
		} catch (JSONException e) {
			share.bUpdateLocation = false;
		}

		// location is a nested string parsed by LocationAPI; on any result other than mOK the
		// current-location fields keep their previous values.
		try {
			MyLocation myLocation = new MyLocation();
			int iRet = LocationAPI.parseLocation(shareObj.getString("location"), 
					myLocation);
			if (iRet == ServerApiError.mOK) {
				share.mCurLocId = myLocation.id;
				share.mCurLocPt.dGeoPtLat = myLocation.WGSPt.dGeoPtLat;
				share.mCurLocPt.dGeoPtLon = myLocation.WGSPt.dGeoPtLon;
				share.mLocationRadius = myLocation.Radius;
				share.mSpeed = myLocation.speed;
			}
		} catch (JSONException e5) {
		}

		// dest_lat is stored before dest_lon is read, so a response with only dest_lat changes
		// just the latitude.
		try {
			share.mDestPt.dGeoPtLat 
			= shareObj.getDouble("dest_lat");
			share.mDestPt.dGeoPtLon 
			= shareObj.getDouble("dest_lon");
		} catch (JSONException e5) {
		}
		
		try {
			share.mDestName = shareObj.getString("destination");
			if (share.mDestName.equals("null") || share.mDestName.isEmpty())
				share.mDestName = null;
		} catch (JSONException e) {
		}
		
		// Only the value 1 counts as accepted; other numbers or a missing field give false.
		try {
			int iAccepted = shareObj.getInt("accepted");
			share.mBeAccepted = (iAccepted == 1) ? true : false;
		} catch (JSONException e) {
			share.mBeAccepted = false;
		}
		
		// user arrives as a JSON string; a missing user_id, user_nickname, profile_image_path or
		// user_type stops filling the user and keeps the fields already set.
		try {
			String strUser = shareObj.getString("user");
			if ( (strUser != null) 
					&& (!strUser.isEmpty()) 
					&& (!strUser.equals("null")) ) {
				JSONObject userObj 
				= new JSONObject(strUser);
				share.mUser.mUserID = userObj.getString("user_id");
				share.mUser.mUserNickName = userObj.getString("user_nickname");
				share.mUser.mProfileImagePath = userObj.getString("profile_image_path");
				share.mUser.mUserType = userObj.getInt("user_type");
				try {
					// A be_online of 0 marks the user offline; any other value or a missing field
					// means online.
					int isOnline = userObj.getInt("be_online");
					share.mUser.mIsOffline = (isOnline == 0) ? true : false;
				} catch (JSONException je) {
					share.mUser.mIsOffline = false;
				}
			}
		} catch (JSONException e4) {
		}
		
		// requests is an object whose values are request JSON strings. Each parsed request is put
		// into mRequestMap under its own request_id, so a repeated id replaces the earlier entry.
		// A request that lacks request_id or create_time ends the loop, and the requests already
		// added are kept.
		try {
			String strReqes = shareObj.getString("requests");
			if ( (strReqes != null) 
					&& (!strReqes.isEmpty()) 
					&& (!strReqes.equals("null")) ) {
				JSONObject requestsObj 
				= new JSONObject(strReqes);
				Iterator<String> it = requestsObj.keys();
				while (it.hasNext()) {
					String id = it.next();
					if (id == null) continue;
					String val = requestsObj.getString(id);
					if (val == null) continue;
					JSONObject requestObj
					= new JSONObject(val);
					Request request = new Request();
					request.mRequestID = requestObj.getString("request_id");
					request.mCreateTime = new Date();
					request.mCreateTime.setTime(
							requestObj.getLong("create_time") - lTimeDiffWithServer);
					
					try {
						String strUser = requestObj.getString("user");
						if ( (strUser != null) 
								&& (!strUser.isEmpty()) 
								&& (!strUser.equals("null")) ) {
							JSONObject userObj 
							= new JSONObject(strUser);
							request.mUser.mUserID = userObj.getString("user_id");
							request.mUser.mUserNickName = userObj.getString("user_nickname");
							request.mUser.mProfileImagePath = userObj.getString("profile_image_path");
							request.mUser.mUserType = userObj.getInt("user_type");
							try {
								int isOnline = userObj.getInt("be_online");
								request.mUser.mIsOffline = (isOnline == 0) ? true : false;
							} catch (JSONException je) {
								request.mUser.mIsOffline = false;
							}
						}
					} catch (JSONException e4) {
					}
					
					share.mRequestMap.put(request.mRequestID, request);
				}
			}
			return ServerApiError.mOK;
			
		} catch (JSONException e) {
			// a malformed request list does not fail the share
			return ServerApiError.mOK;
		}
		
	}
}
