/*
 * Defines the integer result codes the client uses and maps a server JSON error body onto them.
 * The small values cover transport and HTTP-style outcomes, while the five-digit values match the
 * server's own domain error codes.
 */
package com.dratedor.yijian.server;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApiError {
    public static int mOK = 0;
    public static int mInternetException = 1;
    public static int mInvalidParamter = 2;
    public static int mBadRequest = 3;
    public static int mUnauthorized = 4;
    public static int mForbidden = 5;
    public static int mInternalServerError = 6;
    public static int mTimeOut = 7;

    public static int mUnauthorizedSocket = 404;

    public static int mNeedUpgrade = 601;

    public static int mUserNotFound = 20001;
    public static int mUserIsOffline = 20002;
    public static int mInvalidUserOrPassword = 20003;

    public static int mShareNotFound = 30001;

    public static int mRequestNotFound = 40001;


    /**
     * Compares errorCode as text. An empty code or "200" gives mOK, and each listed code maps to
     * its constant; for example, "401" gives mUnauthorized (4) and "30001" gives mShareNotFound.
     * Any other code, or a missing errorCode, returns mInvalidParamter. mTimeOut,
     * mUnauthorizedSocket and mNeedUpgrade are never returned here.
     */
    public static int ParseError(JSONObject errorMsg) {
        try {
            String strErrCode = errorMsg.getString("errorCode");

            if(strErrCode == null || strErrCode.equals("")) {
                return mOK;
            }

            if(strErrCode.equals("200")) {
                return mOK;
            }

            if(strErrCode.equals("400")) {
                return mBadRequest;
            }

            if(strErrCode.equals("401")) {
                return mUnauthorized;
            }

            if(strErrCode.equals("403")) {
                return mForbidden;
            }

            if(strErrCode.equals("500")) {
                return mInternalServerError;
            }

            if(strErrCode.equals("20001")) {
                return mUserNotFound;
            }

            if(strErrCode.equals("20002")) {
                return mUserIsOffline;
            }

            if(strErrCode.equals("20003")) {
                return mInvalidUserOrPassword;
            }

            if(strErrCode.equals("30001")) {
                return mShareNotFound;
            }

            if(strErrCode.equals("40001")) {
                return mRequestNotFound;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mInvalidParamter;
    }


}
