/*
 * Sends two statistics requests, a download report and a device-info upload, and reduces each
 * reply to a ServerApiError code through parseErrorCode. Both share the server address given at
 * construction and never throw; failures while running the request become mInternetException.
 */
package com.dratedor.yijian.server;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsApi
{
	private static final String TAG = "StatisticsAPI";
	private String mServerAddress;

	public StatisticsApi(String strServerAddress)
	{
		mServerAddress = strServerAddress;
	}
	
	public int Download(String strAccessToken)
	{
		String strUrl = mServerAddress  + "/statistics/download";
		RestClient client = new RestClient(strUrl);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");
		client.AddParam("access_token", strAccessToken);
		client.AddParam("client_id", "YOUR_CLIENT_ID");
		// app_type here, and user_type in UploadDeviceInfo, are sent as the fixed value 1.
		client.AddParam("app_type", Integer.toString(1));
		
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
		int errCode = parseErrorCode(strRes);
		return errCode;
	}
	
	public int UploadDeviceInfo(String strAccessToken, 	String model, String xSolution, String ySolution,
			String ppi, String osVersion)
	{
		String strUrl = mServerAddress  + "/statistics/mobile";
		RestClient client = new RestClient(strUrl);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");
		client.AddParam("access_token", strAccessToken);
		
		long time = System.currentTimeMillis();
		client.AddParam("time", Long.toString(time));
		
		client.AddParam("model", model);
		client.AddParam("ppi", ppi);
		// The x and y arguments map to resolution_x and resolution_y; every device value is passed
		// through as the given string.
		client.AddParam("resolution_x", xSolution);
		client.AddParam("resolution_y", ySolution);
		client.AddParam("os_version", osVersion);
		client.AddParam("user_type", Integer.toString(1));
		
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
		int errCode = parseErrorCode(strRes);
		return errCode;
	}
	
	/**
	 * Checks only for failure: null text gives mInternalServerError, non-JSON text gives
	 * mInvalidParamter, an errorCode key yields ServerApiError.ParseError's code, and any other
	 * JSON object, even an empty one, counts as mOK.
	 */
	static int parseErrorCode(String strRes)
	{ 
		if (strRes == null)
		{
			return ServerApiError.mInternalServerError;
		}
		
		JSONObject errorCodeObj;
		try
		{
			errorCodeObj = new JSONObject(strRes);
			try
			{
				String strCode = errorCodeObj.getString("errorCode");
				if( strCode != null )
				{
					return ServerApiError.ParseError(errorCodeObj);
				}
			} 
			catch (JSONException e) 
			{
				
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
			return ServerApiError.mInvalidParamter;
		}
		
		return ServerApiError.mOK;
	}
}
