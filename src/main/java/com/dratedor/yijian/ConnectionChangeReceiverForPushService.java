/*
 * Watches connectivity broadcasts, works out whether the device is on Wi-Fi, mobile data or no
 * network, and stores the result in the shared MainApplication.mNetWorkType. Each broadcast that
 * finds a connection calls RestartPushService, which starts PushService if it is not among the
 * running services and otherwise asks the live instance to restart its work. A network type is
 * logged only when it differs from the last type this receiver object saw.
 */
package com.dratedor.yijian;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dratedor.yijian.service.PushService;

import java.util.List;

public class ConnectionChangeReceiverForPushService extends BroadcastReceiver {
    /**
     * Static, so it is shared by every instance of this receiver; it is true only until the first
     * broadcast has been handled.
     */
    private static boolean bFirstReceiver = true;
    private Context mContext;
    private MainApplication app;
    private final String TAG = "NetWork";
    /**
     * Per-instance state, so it carries over only between broadcasts delivered to the same
     * receiver object.
     */
    private boolean bConnected = false;
    /**
     * Starts at NONE, which onReceive never assigns, so the first broadcast to an instance always
     * logs the type it finds.
     */
    private MainApplication.NetWorkType mLastNetWorkType = MainApplication.NetWorkType.NONE;

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean success = false;

        mContext = context;
        app = (MainApplication) mContext.getApplicationContext();
        // get ConnectivityManager
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This first lookup reads the Wi-Fi network; the variable is reused for
        // mobile below.
        NetworkInfo networkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is checked first, so when Wi-Fi and mobile are both connected the type is recorded
        // as WIFI.
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            if (null != state
                    && NetworkInfo.State.CONNECTED == state) {
                success = true;
                app.mNetWorkType = MainApplication.NetWorkType.WIFI;
            }
        }

        // Mobile is consulted only when Wi-Fi is absent or not in the CONNECTED state; CONNECTING
        // or other states count as down.
        if (!success) {
            networkInfo = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                NetworkInfo.State state = networkInfo.getState();
                if (null != state
                        && NetworkInfo.State.CONNECTED == state) {
                    success = true;
                    app.mNetWorkType = MainApplication.NetWorkType.MOBILE;
                }
            }
        }

        // Any connected state leads to the push-service check on every such broadcast, not just on
        // a change from offline to online.
        if (!success){
            app.mNetWorkType = MainApplication.NetWorkType.NO_NET_WORK;
        }else{
            //如果网络正常，则保证push-service的启动
            RestartPushService(context);
        }

        if(success && !bConnected){
            bConnected = true;
            if (!bFirstReceiver) {
            }
        } else if(!success && bConnected){
            bConnected = false;
        }

        // Example: two Wi-Fi broadcasts in a row log "Wifi" once; a later switch to mobile logs
        // "Mobile".
        if(mLastNetWorkType != app.mNetWorkType){
            if(app.mNetWorkType == MainApplication.NetWorkType.WIFI){
                Log.i(TAG, "Wifi");
                app.mLogPrinter.P(TAG, "Wifi");
            }else if(app.mNetWorkType == MainApplication.NetWorkType.MOBILE){
                Log.i(TAG, "Mobile");
                app.mLogPrinter.P(TAG, "Mobile");
            }else if(app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK){
                Log.i(TAG, "No NetWork");
                app.mLogPrinter.P(TAG, "No NetWork");
            }

            mLastNetWorkType = app.mNetWorkType;
        }
        bFirstReceiver = false;
    }

    /**
     * Matches running services by fully qualified class name, so renaming or moving PushService
     * needs this string changed too.
     */
    private void RestartPushService(Context context) {

        ActivityManager myManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(Integer.MAX_VALUE);

        boolean isServiceRunning = false;
        for (ActivityManager.RunningServiceInfo serviceInfo : runningService) {
            if (serviceInfo.service.getClassName().equals(
                    "com.dratedor.yijian.service.PushService")) {
                isServiceRunning = true;
            }
        }
        if (!isServiceRunning) {
            Log.i(TAG, "start");
            if (app.mLogPrinter != null) app.mLogPrinter.P(TAG, "start");

            Intent intent = new Intent(context,
                    PushService.class);
            context.startService(intent);
        } else {
            // getInstance can still return null while the service is listed as running, so the
            // call is guarded.
            if (PushService.getInstance() != null) PushService.getInstance().onRestart();
        }
    }
}
