/*
 * Fetches the latest app release description from the server and copies it into a caller-supplied
 * AppVersion. Query sends a GET to /app_version/query and hands the body to parseAppClient, which
 * fills the object in place and reports the outcome as a ServerApiError code rather than throwing.
 */
package com.dratedor.yijian.server;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionApi {
	private static final String TAG = "AppAPI";
	private String mServerAddress;
	private long  mTimeDiffWithServer = 0;

	public AppVersionApi(String strServerAddress, long lTimeDiffWithServer) {
		mServerAddress = strServerAddress;
		mTimeDiffWithServer = lTimeDiffWithServer;
	}

	/**
	 * A null ver is rejected before any request is made.
	 */
	public int Query(AppVersion ver) {
		if(ver == null)
			return ServerApiError.mInvalidParamter;		
		
		String strUrl = mServerAddress + "/app_version/query";
		RestClient rsClient = new RestClient(strUrl);
		rsClient.AddHeader("Accept", "application/json");
		rsClient.AddHeader("Content-type", "application/json");
		rsClient.AddParam("device_type", Integer.toString(1));
		try {
			rsClient.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from Execute, including network failures, yields mInternetException
			// with ver untouched.
			return ServerApiError.mInternetException;
		}

		String strResponse = rsClient.getResponse();
		return parseAppClient(strResponse, mTimeDiffWithServer, ver);
	}


	/**
	 * A missing required field throws on its getter and returns mInvalidParamter, but fields read
	 * before it stay written: a reply lacking file_sha1 still sets versionCode through
	 * releaseTime.
	 */
	static int parseAppClient(String strObject, long lTimeDiffWithServer, AppVersion ver) {
		Long lReleaseTime;
		JSONObject jo;
        
		try {
        	if (strObject == null)
        		return ServerApiError.mInternalServerError;
        	
        	jo = new JSONObject(strObject);

        	// Check whether it is an error response
			try {
				// getString throws when errorCode is absent; that exception is swallowed, so a
				// normal reply falls through to field parsing.
				String strError = jo.getString("errorCode");
				if (strError != null) {
					return ServerApiError.ParseError(jo);
				}
			} catch (JSONException e) {			
			}
            
            ver.versionCode   	= jo.getLong("version_code");
            ver.versionName 	= jo.getString("version_name");
            ver.versionInfo 	= jo.getString("version_info");
            ver.url         	= jo.getString("version_url");   
            
            lReleaseTime = jo.getLong("release_time");
            ver.releaseTime	    = new Date(lReleaseTime);
            
            ver.fileSHA1		= jo.getString("file_sha1");   
           
            
        } catch (JSONException e) {
            e.printStackTrace();
            return ServerApiError.mInvalidParamter;
        }
		try {
			ver.forceUpgradeBefore = jo.getLong("force_upgrade_before");
		} catch (JSONException e) {
			// optional field; keep the default when absent
		}

        return ServerApiError.mOK;
	}
}
