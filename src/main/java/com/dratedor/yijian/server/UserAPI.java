/*
 * Wraps the server's /user endpoints. Each public method builds a RestClient request against the
 * stored server address, runs it, and writes the JSON reply into a caller-supplied User, Share map
 * or Request map, returning a ServerApiError code instead of throwing. An exception from Execute
 * maps to mInternetException, a null body to mInternalServerError, an unparsable body to
 * mInvalidParamter, and a reply carrying errorCode to whatever ServerApiError.ParseError returns.
 * CreateTemp, Update and GetUser share parseUser. getShares, getRequests and Transfer walk a
 * nested object keyed by id and hand each entry to ShareAPI.parseShare or RequestAPI.parseRequest,
 * so outputs may be partly filled when a call fails midway.
 */
package com.dratedor.yijian.server;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAPI {
	private String mServerAddress;
	/**
	 * Only forwarded unchanged to parseShare and parseRequest; Auth's "time" parameter uses the
	 * raw local clock without it.
	 */
	private long mTimeDiffWithServer=0;
	private static final String TAG	= "UserAPI";

	public UserAPI(String strServerAddress,long timeDiffWithServer) {
		mServerAddress=strServerAddress;
		mTimeDiffWithServer = timeDiffWithServer;
	}
	/**
	 * Create a temporary user
	 * @param strNickName Nick Name of the temporary user
	 * @param strProfileImgPath Profile photo of the temporary user, can be null
	 * @param user parsed user information from server, if successful
	 * @return error code
	 */
	public int CreateTemp(String strNickName, String strProfileImgPath, User user) {
		if(user==null) {
			return ServerApiError.mInvalidParamter;
		}
		
		String strUrl = mServerAddress + "/user/create_temp";
		RestClient rc = new RestClient(strUrl);
		// The user type is fixed at 1 here and in Auth.
		rc.AddParam("user_type", Integer.toString(1));
		rc.AddParam("user_nickname", strNickName);
		
		//attach profile image if one is given
		if(strProfileImgPath != null) {
			// The JSON Accept and Content-type headers are added only when no image is attached,
			// so the two branches send differently prepared requests.
			rc.AddFile("image", strProfileImgPath);
		} else {
			rc.AddHeader("Accept", "application/json");
			rc.AddHeader("Content-type", "application/json");
		}
		
		
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			
		} catch( Exception ex){
			ex.printStackTrace();
			// ex is declared as Exception, so the Exception overload of outputServerError is
			// chosen even for subclasses.
			outputServerError(strUrl, ex);
			return ServerApiError.mInternetException;
		}
		String strRes=rc.getResponse();
		return parseUser(strRes, user);		
	}
	/**
	 * Shared by CreateTemp, Update and GetUser; user must be non-null. An errorCode key returns
	 * before any field is written. Each field is read in its own try, so a missing key leaves that
	 * field of user unchanged. Example: {"user_id":"7","be_online":0} sets mUserID to "7" and
	 * mIsOffline to true, and leaves every other field as it was.
	 */
	static int parseUser(String strRes, User user) {
		if(strRes==null) {
			return ServerApiError.mInternalServerError;
		}
		
		try {
			JSONObject key=new JSONObject(strRes);
			
			try {
				// getString throws when the key is absent, so the empty catch below is the
				// ordinary no-error path; any present errorCode marks the reply as an error.
				if(key.getString("errorCode")!=null) {
					return ServerApiError.ParseError(key);
				}
			} catch(JSONException ex) {
			}
			
			try {
				user.mUserID = key.getString("user_id");
			}catch(JSONException e) {
			}
			try {
				user.mAccessToken = key.getString("access_token");
			}catch(JSONException e) {
			}
			try {
				user.mUserName = key.getString("user_name");
			}catch(JSONException e) {
			}
			try {
				user.mPassword  = key.getString("password");
			}catch(JSONException e) {
			}
			try {
				user.mUserNickName  = key.getString("user_nickname");
			}catch(JSONException e) {
			}
			try {
				user.mProfileImagePath  = key.getString("profile_image_path");
				// getString renders a JSON null as the text "null", which is turned back into a
				// real null here.
				if(user.mProfileImagePath!=null && user.mProfileImagePath.equals("null")) {
					user.mProfileImagePath=null;
				}
			}catch(JSONException e) {
			}
			try {
				user.mUserType = key.getInt("user_type");
			}catch(JSONException e) {
			}
			try {
				// Only the value 0 means offline; any other integer means online, and a missing or
				// non-integer value also leaves the user marked online.
				int is_offline = key.getInt("be_online");
				user.mIsOffline = (is_offline==0);
			}catch(JSONException e) {
				user.mIsOffline=false;
			}
			

		} catch(JSONException ex) {
			ex.printStackTrace();
			// Reached only when the body itself is not a JSON object; field-level failures were
			// already swallowed above.
			return ServerApiError.mInvalidParamter;
		} 
		
		return ServerApiError.mOK;
	}
	
	/**
	 * Posts the credentials with the local time in milliseconds, the sync flag as 1 or 0 and the
	 * client version. Only the access token and profile image path are copied into user; the other
	 * fields keep their old values.
	 */
	public int Auth(String strUserName, String strPassword, boolean bSyncData, int iClientVersionCode, User user) {
		if(user==null) {
			return ServerApiError.mInvalidParamter;
		}
		
		String strUrl = mServerAddress + "/user/auth";
		RestClient rc = new RestClient(strUrl);
		rc.AddHeader("Accept", "application/json");
		rc.AddHeader("Content-type", "application/json");
		rc.AddParam("user_name",strUserName);
		rc.AddParam("password",strPassword);
		rc.AddParam("time", Long.valueOf(System.currentTimeMillis()).toString());
		rc.AddParam("user_type", Integer.toString(1));
		rc.AddParam("sync_data", Integer.toString(bSyncData?1:0));
		rc.AddParam("client_ver", Integer.toString(iClientVersionCode));
		
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			
		} catch( Exception ex){
			ex.printStackTrace();
			// Unlike the other methods, an Execute failure here is not logged through
			// outputServerError.
			return ServerApiError.mInternetException;
		}
		String strRes=rc.getResponse();
		if(strRes==null) {
			outputServerError(strUrl);
			return ServerApiError.mInternalServerError;
		}
		try {
			JSONObject key=new JSONObject(strRes);
			
			try {
				if(key.getString("errorCode")!=null) {
					outputServerError(strUrl, key);
					return ServerApiError.ParseError(key);
				}
			} catch(JSONException ex) {
			}
			
			// Not wrapped in its own try, so a reply without access_token falls to the outer catch
			// and returns mInvalidParamter.
			user.mAccessToken = key.getString("access_token");
			try {
				// Unlike parseUser, the text "null" is stored as is.
				user.mProfileImagePath = key.getString("profile_image_path");
			}catch(JSONException e) {
			}

		} catch(JSONException ex) {
			ex.printStackTrace();
			outputServerError(strUrl, ex);
			return ServerApiError.mInvalidParamter;
		} 
		
		return ServerApiError.mOK;
	}
	
	/**
	 * @param user output parameter containing the User object
	 * @return error code
	 */
	public int Update(String strAccessToken, String strNickName, String strProfileImgPath, User user) {
		if(user==null) {
			return ServerApiError.mInvalidParamter;
		}
		
		String strUrl = mServerAddress + "/user/update";
		RestClient rc = new RestClient(strUrl);
		rc.AddParam("access_token", strAccessToken);
		// Nickname and image are both optional; a null nickname is simply not sent.
		if(strNickName!=null) {
			rc.AddParam("user_nickname", strNickName);
		}
		
		if(strProfileImgPath != null) {
			rc.AddFile("image", strProfileImgPath);
		} else {
			rc.AddHeader("Accept", "application/json");
			rc.AddHeader("Content-type", "application/json");
		}
		
		
		
		try {
			rc.Execute(RestClient.RequestMethod.POST);

		} catch( Exception ex){
			ex.printStackTrace();
			outputServerError(strUrl, ex);
			return ServerApiError.mInternetException;
		}
		String strRes=rc.getResponse();
		return parseUser(strRes, user);
	}
	
	/**
	 * Sends a GET with the caller's token and the target user id, then fills user through
	 * parseUser.
	 */
	public int GetUser(String userId, String strAccessToken, User user) {
		String strUrl = mServerAddress + "/user/detail";
		RestClient rc = new RestClient(strUrl);
		rc.AddHeader("Accept", "application/json");
		rc.AddHeader("Content-type", "application/json");
		rc.AddParam("access_token",strAccessToken);
		rc.AddParam("user_id",userId);
		
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			
		} catch( Exception ex){
			ex.printStackTrace();
			outputServerError(strUrl, ex);
			return ServerApiError.mInternetException;
		}
		
		String strRes=rc.getResponse();
		return parseUser(strRes, user);
	}
	
	/**
	 * Adds to mapShares without clearing it, so earlier entries stay and an entry with the same
	 * share id is replaced.
	 */
	public int getShares(String strAccessToken, Map<String,Share> mapShares) {
		String strUrl = mServerAddress + "/user/shares";
		RestClient rc = new RestClient(strUrl);
		rc.AddHeader("Accept", "application/json");
		rc.AddHeader("Content-type", "application/json");
		rc.AddParam("access_token",strAccessToken);
		
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			
		} catch( Exception ex){
			ex.printStackTrace();
			outputServerError(strUrl, ex);
			return ServerApiError.mInternetException;
		}
		String strRes=rc.getResponse();
		if(strRes==null) {
			outputServerError(strUrl);
			return ServerApiError.mInternalServerError;
		}
		
		try {
			JSONObject key=new JSONObject(strRes);
			
			try {
				if(key.getString("errorCode")!=null) {
					outputServerError(strUrl, key);
					return ServerApiError.ParseError(key);
				}
			} catch(JSONException ex) {
				
			}

			// a missing share list is not treated as an error; a malformed one is
			try {
				// optString returns the fallback null when "shares" is absent. When present, the
				// nested object is turned into text and parsed again here, e.g.
				// {"shares":{"s1":{...}}} yields one iteration with share_id "s1".
				String strShares = key.optString("shares", null);
				if(strShares==null || strShares.isEmpty() || strShares.equals("null")) {
					return ServerApiError.mOK;
				}
				
				JSONObject sharesMap = new JSONObject(strShares);
				Iterator<String> iter = sharesMap.keys();
				while( iter.hasNext() ) {
					String share_id = iter.next();
					if(share_id==null) {
						continue;
					}
					
					String strShare = sharesMap.getString(share_id);
					if(strShare==null) {
						continue;
					}
					
					Share share = new Share();
					// Entries that fail to parse are skipped silently. The map key is the parsed
					// share's mShareID, not the JSON key.
					if(ShareAPI.parseShare(strShare, mTimeDiffWithServer, share)!=ServerApiError.mOK) continue;
					mapShares.put(share.mShareID, share);
				}
			} catch(JSONException ex) {
				// Shares put into the map before the failure stay there.
				return ServerApiError.mInvalidParamter;
			}
		} catch(JSONException ex) {
			ex.printStackTrace();
			return ServerApiError.mInvalidParamter;
		} 
		
		return ServerApiError.mOK;		
	}
	
	public int getRequests(String strAccessToken, Map<String,Request> mapRequests) {
		// Cleared first, so after any failure the map is either empty or holds only the requests
		// parsed before it.
		mapRequests.clear();
		
		String strUrl = mServerAddress + "/user/requests";
		RestClient rc = new RestClient(strUrl);
		rc.AddHeader("Accept", "application/json");
		rc.AddHeader("Content-type", "application/json");
		rc.AddParam("access_token",strAccessToken);
		
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			
		} catch( Exception ex){
			ex.printStackTrace();
			outputServerError(strUrl, ex);
			return ServerApiError.mInternetException;
		}
		String strRes=rc.getResponse();
		if(strRes==null) {
			outputServerError(strUrl);
			return ServerApiError.mInternalServerError;
		}
		
		try {
			JSONObject key=new JSONObject(strRes);
			
			try {
				if(key.getString("errorCode")!=null) {
					outputServerError(strUrl, key);
					return ServerApiError.ParseError(key);
				}
			} catch(JSONException ex) {
				
			}

			// a missing request list is not treated as an error; a malformed one is
			try {
				String strReqes = key.optString("requests", null);
				if(strReqes==null || strReqes.isEmpty() || strReqes.equals("null")) {
					return ServerApiError.mOK;
				}
				
				JSONObject reqesMap = new JSONObject(strReqes);
				Iterator<String> iter = reqesMap.keys();
				while( iter.hasNext() ) {
					String request_id = iter.next();
					if(request_id==null) {
						continue;
					}
					
					String strRequest = reqesMap.getString(request_id);
					if(strRequest==null) {
						continue;
					}
					
					Request request = new Request();
					// A request that fails to parse is skipped, and the map is keyed by the parsed
					// mRequestID.
					if(RequestAPI.parseRequest(strRequest, mTimeDiffWithServer, request)!=ServerApiError.mOK) continue;
					mapRequests.put(request.mRequestID, request);
				}
			} catch(JSONException ex) {
				return ServerApiError.mInvalidParamter;
			}
		} catch(JSONException ex) {
			ex.printStackTrace();
			return ServerApiError.mInvalidParamter;
		} 
		
		return ServerApiError.mOK;
	}
	
	/**
	 * Both tokens must be non-empty and both maps non-null. The server's reply may carry shares
	 * and requests, which are merged into the maps without clearing them.
	 */
	public int Transfer(String strAccessToken, 
						String strAccessTokenFrom, 
						Map<String,Request> mapRequests,
						Map<String,Share> mapShares ) {
		if( strAccessToken==null   || strAccessToken.isEmpty() ||
			strAccessTokenFrom==null || strAccessTokenFrom.isEmpty() ||
			mapRequests==null || mapShares==null ) {
			return ServerApiError.mInvalidParamter;
		}
		
		String strUrl = mServerAddress + "/user/transfer";
		RestClient rc = new RestClient(strUrl);
		rc.AddHeader("Accept", "application/json");
		rc.AddHeader("Content-type", "application/json");
		rc.AddParam("access_token",strAccessToken);
		rc.AddParam("access_token_from", strAccessTokenFrom);
		
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			
		} catch( Exception ex){
			ex.printStackTrace();
			outputServerError(strUrl, ex);
			return ServerApiError.mInternetException;
		}
		String strRes=rc.getResponse();
		if(strRes==null) {
			outputServerError(strUrl);
			return ServerApiError.mInternalServerError;
		}
		
		try {
			JSONObject key=new JSONObject(strRes);
			
			try {
				if(key.getString("errorCode")!=null) {
					outputServerError(strUrl, key);
					return ServerApiError.ParseError(key);
				}
			} catch(JSONException ex) {
				
			}

			// missing or malformed lists are not treated as an error
			try {
				// getString throws when "shares" is absent; the catch below ignores that and also
				// any malformed shares object.
				String strShares = key.getString("shares");
				if(strShares!=null && !strShares.isEmpty() && !strShares.equals("null")) {
					JSONObject sharesMap = new JSONObject(strShares);
					Iterator<String> iter = sharesMap.keys();
					while( iter.hasNext() ) {
						String share_id = iter.next();
						if(share_id==null) 
							continue;
						
						String strShare = sharesMap.getString(share_id);
						if(strShare==null) 
							continue;
						
						Share share = new Share();
						if(ShareAPI.parseShare(strShare, mTimeDiffWithServer, share)!=ServerApiError.mOK) continue;
						mapShares.put(share.mShareID, share);
					}
				} 
				
				
				
			} catch(JSONException ex) {
			}
			// Shares are parsed first; a JSONException there does not skip the request list.
			try {
				String strReqs = key.getString("requests");
				if(strReqs!=null && !strReqs.isEmpty() && !strReqs.equals("null")) {
					JSONObject reqsMap = new JSONObject(strReqs);
					Iterator<String> iter = reqsMap.keys();
					while( iter.hasNext() ) {
						String request_id = iter.next();
						if(request_id==null)
							continue;
						
						String strRequest = reqsMap.getString(request_id);
						if(strRequest==null) {
							continue;
						}
						
						Request request = new Request();
						if(RequestAPI.parseRequest(strRequest, mTimeDiffWithServer, request)!=ServerApiError.mOK) continue;
						mapRequests.put(request.mRequestID, request);
					}
				}
			} catch(JSONException ex) {
				// Even a malformed request list returns mOK, keeping whatever shares and requests
				// were already added.
				return ServerApiError.mOK;
			}
			
		} catch(JSONException ex) {
			ex.printStackTrace();
			return ServerApiError.mInvalidParamter;
		} 
		
		return ServerApiError.mOK;		
	}

	/**
	 * Logs errorCode with errorMessage. If errorMessage is missing, the first getString throws and
	 * the fallback logs errorCode alone.
	 */
	private void outputServerError(String strUrl, JSONObject key) {
		try {
			Log.e(TAG, "Response for "+strUrl+" failed with error " + 
					key.getString("errorCode") + "(" + key.getString("errorMessage") + ")");
		}catch (JSONException ex) {
			ex.printStackTrace();
			try {
				Log.e(TAG, "Response for "+strUrl+" failed with error " + key.getString("errorCode"));
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Used when the response body is null.
	 */
	private void outputServerError(String strUrl) {
		Log.e(TAG, "Response for " + strUrl + " is null.");
	}
	/**
	 * Chosen over the Exception overload when the argument's static type is JSONException; both
	 * log the same text.
	 */
	private void outputServerError(String strUrl, JSONException ex) {
		Log.e(TAG, "Response for "+strUrl+" failed with exception: " + ex.getMessage());
	}
	private void outputServerError(String strUrl, Exception ex) {
		Log.e(TAG, "Response for "+strUrl+" failed with exception: " + ex.getMessage());
	}
}
