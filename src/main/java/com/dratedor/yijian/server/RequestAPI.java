/*
 * Wraps the server's /request endpoints. Each public method builds a RestClient from the stored
 * server address, sets JSON headers, the access token and the call's parameters, and executes it.
 * Any exception during execution becomes mInternetException. Otherwise the body goes to
 * parseRequest, which fills a caller-supplied Request; Accept instead hands it to
 * ShareAPI.parseShare, and RemoveShare only checks it for an error code. Every server timestamp
 * parsed here has the stored time difference subtracted, so the parsed times follow that offset
 * consistently.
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

public class RequestAPI
{
    private static final String TAG = "RequestAPI";

    /**
     * The offset is fixed for this instance. For example, with an offset of 5000 and a server
     * create_time of 1000000, the parsed Date holds 995000 ms.
     */
    public RequestAPI(String strServerAddress, long timeDiffWithServer) {
        mServerAddress = strServerAddress;
        mTimeDiffWithServer = timeDiffWithServer;
    }
    private String mServerAddress;
    private long mTimeDiffWithServer = 0;

    /**
     * Checks only request for null. The returned code is parseRequest's code, or mOK when that
     * succeeds. sendStatus is filled only after a successful parse and only when it is non-null.
     */
    public int Create(String accessToken, ArrayList<String> userIDs, Boolean bCreateWhenSendFail, Request request, HashMap<String, Boolean> sendStatus, int entrance) {
        if(request == null) {
            return ServerApiError.mInvalidParamter;
        }
        String strUrl = mServerAddress + "/request/create";
        RestClient c = new RestClient(strUrl);
        c.AddHeader("Accept", "application/json");
        c.AddHeader("Content-type", "application/json");
        c.AddParam("access_token", accessToken);
        // The time parameter is the raw local clock; the server offset is not applied to outgoing
        // values.
        c.AddParam("time", Long.valueOf(System.currentTimeMillis()).toString());
        c.AddParam("entrance", Integer.toString(entrance));

        // A null or empty list leaves out send_to_users entirely rather than sending an empty
        // array.
        if (userIDs != null && userIDs.size() != 0) {
            JSONArray userIDArray = new JSONArray(userIDs);
            c.AddParam("send_to_users", userIDArray.toString());
        }
        // The flag goes out as the text 1 or 0.
        if (bCreateWhenSendFail == true) {
            c.AddParam("create_when_send_fail", Integer.toString(1));
        }
        else {
            c.AddParam("create_when_send_fail", Integer.toString(0));
        }

        try {
            c.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
            return  ServerApiError.mInternetException;
        }

        String strRes = c.getResponse();

        // The request is parsed before send_status is read. A null body, a server errorCode or bad
        // JSON returns that code at once and leaves sendStatus untouched.
        int iRet = parseRequest(strRes, mTimeDiffWithServer, request);
        if(iRet == ServerApiError.mOK) {
            if (sendStatus != null) {
                // Each key in send_status becomes one map entry: 0 maps to false, and any other
                // integer maps to true. If send_status is missing or a value is not an integer,
                // the JSONException is only printed. Entries already added stay in the map, and
                // the call still returns mOK.
                try {
                    JSONObject response = new JSONObject(strRes);
                    JSONObject jsonSendStatus = response.getJSONObject("send_status");

                    Iterator<String> keys = jsonSendStatus.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();

                        int result = jsonSendStatus.getInt(key);
                        if (result == 0) {
                            sendStatus.put(key, false);
                        } else {
                            sendStatus.put(key, true);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return ServerApiError.mOK;
        }
        return iRet;

    }

    /**
     * Posts the target user ID and parses the reply into request. The result is exactly
     * parseRequest's code.
     */
    public int To(String accessToken, String toUserID, Request request) {
        if (request == null) {
            return ServerApiError.mInvalidParamter;
        }
        String strUrl = mServerAddress + "/request/to";
        RestClient c = new RestClient(strUrl);
        c.AddHeader("Accept", "application/json");
        c.AddHeader("Content-type", "application/json");
        c.AddParam("access_token", accessToken);
        c.AddParam("user_id", toUserID);

        try {
            c.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
            return ServerApiError.mInternetException;
        }

        String strRes = c.getResponse();

        int iRet = parseRequest(strRes, mTimeDiffWithServer, request);

        return iRet;
    }

    /**
     * The reply to a delete is parsed as a request. A successful call therefore also overwrites
     * request's fields with whatever request the server returns.
     */
    public int Delete(String requestID, String accessToken, Request request) {
        if(request == null) {
            return ServerApiError.mInvalidParamter;
        }
        String strUrl = mServerAddress +  "/request/delete";
        RestClient c = new RestClient(strUrl);
        c.AddHeader("Accept", "application/json");
        c.AddHeader("Content-type", "application/json");
        c.AddParam("request_id", requestID);
        c.AddParam("access_token", accessToken);

        try {
            c.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
            return  ServerApiError.mInternetException;
        }

        String strRes = c.getResponse();
        int iRet = parseRequest(strRes, mTimeDiffWithServer, request);
        return iRet;
    }



    /**
     * Uses GET, unlike the other calls, with the same request_id and token parameters and the same
     * parsing as Query.
     */
    public int Detail(String requestID, String accessToken, Request request) {
        if(request == null) {
            return ServerApiError.mInvalidParamter;
        }
        String strUrl = mServerAddress +  "/request/detail";
        RestClient c = new RestClient(strUrl);
        c.AddHeader("Accept", "application/json");
        c.AddHeader("Content-type", "application/json");
        c.AddParam("request_id", requestID);
        c.AddParam("access_token", accessToken);

        try {
            c.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            e.printStackTrace();
            return  ServerApiError.mInternetException;
        }

        String strRes = c.getResponse();
        int iRet = parseRequest(strRes, mTimeDiffWithServer, request);
        return iRet;
    }

    /**
     * Identical to Detail except for the endpoint path.
     */
    public int Query(String requestID, String accessToken, Request request) {
        if(request == null) {
            return ServerApiError.mInvalidParamter;
        }
        String strUrl = mServerAddress +  "/request/query";
        RestClient c = new RestClient(strUrl);
        c.AddHeader("Accept", "application/json");
        c.AddHeader("Content-type", "application/json");
        c.AddParam("request_id", requestID);
        c.AddParam("access_token", accessToken);

        try {
            c.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            e.printStackTrace();
            return  ServerApiError.mInternetException;
        }

        String strRes = c.getResponse();
        int iRet = parseRequest(strRes, mTimeDiffWithServer, request);
        return iRet;
    }

    /**
     * Only share is null-checked here. The reply is parsed into share by ShareAPI.parseShare
     * rather than into a Request.
     */
    public int Accept(String requestID, String accessToken, boolean bUpdateLocation, int expireTime, MyLocation myLocation, MyLocation destination, Share share) {
        if(share == null) {
            return ServerApiError.mInvalidParamter;
        }
        String strUrl = mServerAddress +  "/request/accept";
        RestClient c = new RestClient(strUrl);
        c.AddHeader("Accept", "application/json");
        c.AddHeader("Content-type", "application/json");
        c.AddParam("request_id", requestID);
        c.AddParam("access_token", accessToken);
        c.AddParam("expire_time", Integer.toString(expireTime));
        c.AddParam("update_loc", Boolean.toString(bUpdateLocation));

        // The current location is sent only when it has a WGS point that reports itself valid.
        // Otherwise the location parameter is omitted.
        if(myLocation != null && myLocation.WGSPt != null && myLocation.WGSPt.isValid()) {
            String strLocation = LocationAPI.stringifyLocation(myLocation);
            c.AddParam("location", strLocation);
        }
        // Under the same validity check, the destination's latitude, longitude and address text
        // are sent together or not at all.
        if(destination != null && destination.WGSPt != null && destination.WGSPt.isValid()) {

            // Coordinates go out as Double.toString text, for example 39.9 becomes "39.9".
            c.AddParam("dest_lat", Double.toString(destination.WGSPt.dGeoPtLat));
            c.AddParam("dest_lon", Double.toString(destination.WGSPt.dGeoPtLon));
            c.AddParam("destination", destination.addrStr);
        }

        try {
            c.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
            return  ServerApiError.mInternetException;
        }

        String strRes = c.getResponse();
        int iRet = ShareAPI.parseShare(strRes, mTimeDiffWithServer, share);
        return iRet;
    }

    /**
     * Fills no object. It returns mInternalServerError for a null body, the ParseError mapping
     * when errorCode is present, mInvalidParamter when the body is not JSON, and mOK otherwise.
     */
    public int RemoveShare(String requestID, String accessToken, String shareID) {
        String strUrl = mServerAddress + "/request/remove_share";
        RestClient c = new RestClient(strUrl);
        c.AddHeader("Accept", "application/json");
        c.AddHeader("Content-type", "application/json");
        c.AddParam("request_id", requestID);
        c.AddParam("access_token", accessToken);
        c.AddParam("share_id", shareID);

        try {
            c.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
            return  ServerApiError.mInternetException;
        }

        try {
            JSONObject json = null;

            String strRes = c.getResponse();
            if(strRes != null) {
                json = new JSONObject(strRes);
            } else {
                outputServerError(strUrl);
                return ServerApiError.mInternalServerError;
            }

            String strErrCode;
            // getString throws when errorCode is absent. That caught exception is what marks
            // success here, so the code falls through to mOK.
            try {
                strErrCode = json.getString("errorCode");
                if(strErrCode != null) {
                    outputServerError(strUrl, json);
                    return  ServerApiError.ParseError(json);
                }

            } catch (JSONException e) {
                //do nothing
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            outputServerError(strUrl, e);
            return ServerApiError.mInvalidParamter;
        }
        return ServerApiError.mOK;
    }

    /**
     * Logs the code with its message. If errorMessage is missing, it logs again with the code
     * alone. If even errorCode is missing, it only prints the stack trace.
     */
    private void outputServerError(String strUrl, JSONObject json) {
        try {
            Log.e(TAG, "Response for " + strUrl + " failed with error " + json.getString("errorCode") + "(" + json.getString("errorMessage") + ")" );
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                Log.e(TAG, "Response for " + strUrl + " failed with error " + json.getString("errorCode"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

    }
    private void outputServerError(String strUrl) {
        Log.e(TAG, "Response for " + strUrl + " is null.");
    }
    private void outputServerError(String strUrl, JSONException e) {
        Log.e(TAG, "Response for " + strUrl + " failed with exception: " + e.getMessage());
    }



    /**
     * Package-level parser also used by callers in this package. It writes into request in place
     * and returns mInternalServerError for a null body, the ParseError mapping when errorCode is
     * present, and mInvalidParamter for non-JSON text or a missing or bad request_id or
     * create_time. Otherwise it returns mOK.
     */
    static int parseRequest(String strRes, long timeDiffWithServer, Request request)
    {
        try {
            JSONObject requestObj = null;

            if(strRes != null) {
                requestObj = new JSONObject(strRes);
            } else {
                return ServerApiError.mInternalServerError;
            }

            String strErrCode;
            try {
                // A present errorCode returns before any field of request is touched.
                strErrCode = requestObj.getString("errorCode");
                if(strErrCode != null) {
                    return  ServerApiError.ParseError(requestObj);
                }

            } catch (JSONException e) {
                //do nothing
            }

            // The next four strings are optional. A missing key leaves request's current value as
            // it was.
            try {
                request.mUrl = requestObj.getString("request_url");
            } catch (JSONException e) {
                //do nothing
            }

            try {
                request.msgForWeChat = requestObj.getString("msgForWechat");
            } catch (JSONException e) {
                //do nothing
            }

            try {
                request.titleForWeChat = requestObj.getString("titleForWechat");
            } catch (JSONException e) {
                //do nothing
            }

            try {
                request.text = requestObj.getString("text");
            } catch (JSONException e) {
                //do nothing
            }
            // request_id and create_time are required. If either is missing, control jumps to the
            // outer catch, but the optional fields above have already been written.
            request.mRequestID = 	requestObj.getString("request_id");

            // Assigns a fresh Date rather than mutating the old one, so a Date shared through
            // CopyDataFromServer is not changed.
            request.mCreateTime = new Date();
            request.mCreateTime.setTime(requestObj.getLong("create_time") - timeDiffWithServer);

            try {
                // Only the value 1 counts as accepted. Any other number, or a missing key, gives
                // false.
                int iAccepted = requestObj.getInt("accepted");
                request.mBeAccepted = (iAccepted==1)? true: false;
            } catch (JSONException e) {
                //do nothing
                request.mBeAccepted = false;
            }

            //parse user
            try {
                // user arrives as a string and is parsed again as JSON. An empty string or the
                // literal "null" skips the block. The fields are written into the existing mUser,
                // so any field read before a missing key throws stays set.
                String strUser = requestObj.getString("user");

                if(strUser != null && !strUser.isEmpty() && !strUser.equals("null")) {
                    JSONObject userObj = new JSONObject(strUser);

                    request.mUser.mUserID = 		userObj.getString("user_id");
                    request.mUser.mUserNickName = 	userObj.getString("user_nickname");
                    request.mUser.mProfileImagePath = 	userObj.getString("profile_image_path");
                    request.mUser.mUserType = 	    userObj.getInt("user_type");
                    try {
                        int isOnline = userObj.getInt("be_online");
                        // be_online equal to 0 marks the user offline. Any other value, or a
                        // missing key, counts as online.
                        request.mUser.mIsOffline = (isOnline==0)? true: false;
                    } catch (JSONException e) {
                        //do nothing
                        request.mUser.mIsOffline = false;
                    }
                }

            } catch (JSONException e) {
                //do nothing
            }

            //parse share
            try {
                // Each value under shares is parsed again as its own JSON object and turned into a
                // new Share. Any JSONException in this block, including a missing shares key,
                // still returns mOK. Shares added before the failure stay in the map.
                String strShares = requestObj.getString("shares");

                if(strShares != null && !strShares.isEmpty() && !strShares.equals("null")) {

                    JSONObject objShares = new JSONObject(strShares);

                    Iterator<String> iterStr = objShares.keys();

                    while(iterStr.hasNext()) {
                        String shareKey = iterStr.next();
                        if(shareKey != null) {

                            String shareValue = objShares.getString(shareKey);
                            if(shareValue != null) {
                                JSONObject shareObj = new JSONObject(shareValue);

                                Share share = new Share();

                                share.mShareID = shareObj.getString("share_id");

                                share.mCreateTime = new Date();
                                // create_at is shifted by the same offset as the request's
                                // create_time.
                                share.mCreateTime.setTime(shareObj.getLong("create_at") - timeDiffWithServer);

                                // expire_time is stored as received, while expire_at is shifted by
                                // the offset.
                                share.mExpireTime = shareObj.getInt("expire_time");
                                share.mExpireAt = shareObj.getLong("expire_at");
                                share.mExpireAt -= timeDiffWithServer;

                                boolean bParseException = false;

                                // A missing or non-boolean update_loc sets false, which overrides
                                // the Share constructor's default of true.
                                try {
                                    share.bUpdateLocation = shareObj.getBoolean("update_loc");

                                } catch (JSONException e) {
                                    bParseException = true;
                                }

                                if(bParseException) {
                                    share.bUpdateLocation = false;
                                }

                                try {
                                    MyLocation location = new MyLocation();
                                    // Location is optional. Its id, point, radius and speed are
                                    // copied only when parseLocation returns mOK.
                                    int ret = LocationAPI.parseLocation(shareObj.getString("location"), location);
                                    if(ret == ServerApiError.mOK) {

                                        share.mCurLocId = location.id;

                                        share.mCurLocPt.dGeoPtLat = location.WGSPt.dGeoPtLat;
                                        share.mCurLocPt.dGeoPtLon = location.WGSPt.dGeoPtLon;

                                        share.mLocationRadius = location.Radius;
                                        share.mSpeed = location.speed;
                                    }

                                } catch (JSONException e) {
                                }

                                try {
                                    // If dest_lat is present but dest_lon is missing, the latitude
                                    // stays set and the longitude keeps its default.
                                    share.mDestPt.dGeoPtLat = shareObj.getDouble("dest_lat");
                                    share.mDestPt.dGeoPtLon = shareObj.getDouble("dest_lon");

                                } catch (JSONException e) {
                                }
                                try {
                                    share.mDestName = shareObj.getString("destination");
                                    // The literal text "null" is turned into a real null.
                                    if(share.mDestName.equals("null"))
                                        share.mDestName = null;
                                } catch (JSONException e) {
                                }

                                try {
                                    String strUser = shareObj.getString("user");

                                    if(strUser != null && !strUser.isEmpty() && !strUser.equals("null")) {
                                        JSONObject userObj = new JSONObject(strUser);

                                        share.mUser.mUserID = 		userObj.getString("user_id");
                                        share.mUser.mUserNickName = 	userObj.getString("user_nickname");
                                        share.mUser.mProfileImagePath = 	userObj.getString("profile_image_path");
                                        share.mUser.mUserType = 	    userObj.getInt("user_type");

                                        try {
                                            int isOnline = userObj.getInt("be_online");
                                            share.mUser.mIsOffline = (isOnline==0)? true: false;
                                        } catch (JSONException e) {
                                            //do nothing
                                            share.mUser.mIsOffline = false;
                                        }
                                    }

                                } catch (JSONException e) {
                                    //do nothing
                                }
                                // Shares are added to the existing map under share_id, not under
                                // the JSON key. A repeated ID overwrites the earlier entry, and
                                // entries from earlier parses with other IDs remain.
                                request.mShareMap.put(share.mShareID, share);
                            }
                        }
                    }
                }

                return ServerApiError.mOK;
            } catch (JSONException e) {
                return ServerApiError.mOK;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return ServerApiError.mInvalidParamter;
        }
    }
}
