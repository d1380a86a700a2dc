/*
 * Wraps the server's friendship endpoints: accepting an invite, removing a friend, creating a
 * shareable invite link and listing friends. Each call builds a RestClient on mServerAddress plus
 * an endpoint path, adds JSON headers and form parameters, executes it, then inspects the JSON
 * reply. Failures are mapped to ServerApiError codes, or to null for create, and logged through
 * the private outputServerError overloads.
 */
package com.dratedor.yijian.server;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendShipsAPI {
	private static final String TAG = "FriendShipsAPI";
	private String mServerAddress;

	public FriendShipsAPI(String strServerAddress) {
		mServerAddress = strServerAddress;
	}

	/**
	 * Returns the server's error code when the reply carries one.
	 */
	public int AcceptUserInvite(String strAccessToken, String strUserId, String strInviterUserID) {
		// A null body yields mInternalServerError and an errorCode key yields the server's code
		// via ParseError; otherwise the reply content is ignored and mOK is returned.
		String strUrl = mServerAddress + "/friendships/make_friends";
		RestClient rsClient = new RestClient(strUrl);
		rsClient.AddHeader("Accept", "application/json");
		rsClient.AddHeader("Content-type", "application/json");
		rsClient.AddParam("access_token", strAccessToken);
		rsClient.AddParam("user_id", strUserId);
		rsClient.AddParam("friend_user_id", strInviterUserID);
		try {
			rsClient.Execute(RestClient.RequestMethod.POST);
			if (rsClient.getResponse() == null) {
				outputServerError(strUrl);
				return ServerApiError.mInternalServerError;
			}
			JSONObject jo = new JSONObject(rsClient.getResponse());
			if (jo.has("errorCode")) {
				outputServerError(strUrl, jo);
				return ServerApiError.ParseError(jo);
			}
		} catch (JSONException e) {
			// This clause must stay ahead of the general Exception clause, so a malformed body
			// gives mInvalidParamter instead of mInternetException.
			e.printStackTrace();
			return ServerApiError.mInvalidParamter;
		} catch (Exception e) {
			e.printStackTrace();
			outputServerError(strUrl, e);
			return ServerApiError.mInternetException;
		}

		return ServerApiError.mOK;
	}
	
	public int RemoveFriend(String strAccessToken, String strFriendUserId) {
		String strUrl = mServerAddress + "/friendships/remove_friend";
		RestClient rsClient = new RestClient(strUrl);
		rsClient.AddHeader("Accept", "application/json");
		rsClient.AddHeader("Content-type", "application/json");
		rsClient.AddParam("access_token", strAccessToken);
		// The id passed as strFriendUserId is sent under the user_id key.
		rsClient.AddParam("user_id", strFriendUserId);
		try {
			rsClient.Execute(RestClient.RequestMethod.POST);
			
			try {
				String strResponse = rsClient.getResponse();
				if (strResponse == null) {
					outputServerError(strUrl);
					return ServerApiError.mInternalServerError;
				}
				
				JSONObject jo = new JSONObject(strResponse);
				
				try {
					String strError = jo.getString("errorCode");
					if (strError != null) {
						outputServerError(strUrl, jo);
						return ServerApiError.ParseError(jo);
					}
				} catch (JSONException e) {
					// Reached when errorCode is absent, which getString signals by throwing; the
					// call then counts as a success.
					e.printStackTrace();
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return ServerApiError.mInvalidParamter;
			}
		} catch (Exception e) {
			e.printStackTrace();
			outputServerError(strUrl, e);	
			return ServerApiError.mInternetException;
		}
		
		return ServerApiError.mOK;
	}

	/**
	 * Non-static inner class, so instances are tied to an enclosing FriendShipsAPI; create builds
	 * them through its own instance.
	 */
	public class FriendUrl{
		public String url;
		public String text;
		public String titleForWeChat;
		public String msgForWeChat;
	}
	/**
	 * Returns null when the request fails, when the body cannot be parsed or lacks friend_url or
	 * text, or when either of those is empty; the two WeChat fields are optional and stay null
	 * when missing.
	 */
	public FriendUrl create(String strAccessToken, int iEntrance) {
		String strUrl = mServerAddress + "/friendships/create";
		RestClient rsClient = new RestClient(strUrl);
		rsClient.AddHeader("Accept", "application/json");
		rsClient.AddHeader("Content-type", "application/json");
		rsClient.AddParam("access_token", strAccessToken);
		rsClient.AddParam("time", Long.toString(System.currentTimeMillis()));
		rsClient.AddParam("entrance", Integer.toString(iEntrance));
		try {
			rsClient.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
			outputServerError(strUrl, e);
			return null;
		}

		try {
			String strResponse = rsClient.getResponse();
			// A null body makes this constructor throw, which the outer catch turns into a null
			// result.
			JSONObject jo = new JSONObject(strResponse);

			FriendUrl myfriendUrl = new FriendUrl();
			String strURL = jo.getString("friend_url");
			String strText = jo.getString("text");
			try{
				myfriendUrl.msgForWeChat = jo.getString("msgForWechat");
			}catch (JSONException e) {
			}
			try{
				myfriendUrl.titleForWeChat = jo.getString("titleForWechat");
			}catch (JSONException e) {
			}
			
			if (strURL == null || strURL.isEmpty()||strText == null|| strText.isEmpty()) {
				myfriendUrl = null;
			}else{
				myfriendUrl.url = strURL;
				myfriendUrl.text = strText;
			}
			return myfriendUrl;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
   /**
    * Fills map from the friends field, whose value is itself a JSON object text keyed by user id;
    * each value is parsed by UserAPI.parseUser into a new User stored under that user's mUserID.
    * The map is not cleared first, so existing entries remain and matching ids are replaced; a
    * parse error midway returns mInvalidParamter with earlier friends already added.
    */
   public int getFriends(String strAccessToken, Map<String, User> map) {
		
		String strUrl = mServerAddress + "/friendships/friends";
		RestClient rsClient = new RestClient(strUrl);
		rsClient.AddHeader("Accept", "application/json");
		rsClient.AddHeader("Content-type", "application/json");
		rsClient.AddParam("access_token", strAccessToken);
		
		try {
			rsClient.Execute(RestClient.RequestMethod.GET);
	
			
			JSONObject jo = null;
			
			try {
				String strResponse = rsClient.getResponse();
				if (strResponse == null) {
					outputServerError(strUrl);
					return ServerApiError.mInternalServerError;
				}
				
				jo = new JSONObject(strResponse);
			} catch (JSONException e) {
				e.printStackTrace();
				return ServerApiError.mInvalidParamter;
			}
			
			try {
				String strError = jo.getString("errorCode");
				if (strError != null) {
					outputServerError(strUrl, jo);
					return ServerApiError.ParseError(jo);
				}
			} catch (JSONException e) {
			}
			
			//parse user info from json
			try {
				String strUsers = jo.optString("friends", null);
				
				// An absent field, an empty string or the literal text null all mean no friends
				// and leave map unchanged.
				if (strUsers != null && !strUsers.isEmpty() && !strUsers.equals("null")) {
					JSONObject rootObj = new JSONObject(strUsers);
					Iterator<String> keys = rootObj.keys();
					for( ;keys.hasNext(); ){
						String userId = keys.next();
						if(userId == null)
							continue;
						String subObject = rootObj.getString(userId);
						if (null != subObject) {
							User tmpUser = new User();
							UserAPI.parseUser(subObject, tmpUser);
							map.put(tmpUser.mUserID, tmpUser);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return ServerApiError.mInvalidParamter;
			}
			
		} catch (Exception e) {
			e.printStackTrace();	
			outputServerError(strUrl, e);
			return ServerApiError.mInternetException;
		}
		
		return ServerApiError.mOK;
	}
	
	/**
	 * When errorMessage is missing the first lookup throws and the fallback logs the code alone.
	 */
	private void outputServerError(String strUrl, JSONObject jo){
		try {
			Log.e(TAG, "Response for " + strUrl + " failed with error " + jo.getString("errorCode") + "(" + jo.getString("errorMessage") + ")");
		} catch (JSONException e1) {
			e1.printStackTrace();
			try {
				Log.e(TAG, "Response for " + strUrl + " failed with error " + jo.getString("errorCode"));
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}  
	}
	
	private void outputServerError(String strUrl){
		Log.e(TAG, "Response for " + strUrl + " is null.");
	}

	private void outputServerError(String strUrl, JSONException e){
		Log.e(TAG, "Response for " + strUrl + " failed with exception: " + e.getMessage());
	}

	private void outputServerError(String strUrl, Exception e){
		Log.e(TAG, "Response for " + strUrl + " failed with exception: " + e.getMessage());
	}
}
