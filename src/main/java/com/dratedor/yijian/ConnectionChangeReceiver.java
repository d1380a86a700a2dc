/*
 * Tracks device connectivity for the app on each broadcast it receives. Wi-Fi is checked first,
 * then mobile, and the result is stored in the application's mNetWorkType, which the download code
 * reads before starting a transfer. A local broadcast goes out only when the
 * connected/disconnected state flips, and a log line is written only when the network type differs
 * from the last one seen. Both comparisons use instance fields, so they span only calls on the
 * same receiver instance.
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	private Context mContext;
	private final String TAG = "NetWork";
	/**
	 * Starts true, so a first broadcast while connected sends nothing, while a first one without a
	 * network sends a change.
	 */
	private boolean bConnected = true;
	private MainApplication app;
	private LocalBroadcastManager lbm;
	/**
	 * Starts at NONE, which onReceive never assigns, so the first broadcast always logs.
	 */
	private MainApplication.NetWorkType mLastNetWorkType = MainApplication.NetWorkType.NONE;
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		app = (MainApplication) context.getApplicationContext();
		lbm = LocalBroadcastManager.getInstance(mContext);
		boolean success = false;
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  

		NetworkInfo.State state;
		if (netInfo != null) { 
			state = netInfo.getState();
			if (state != null && NetworkInfo.State.CONNECTED == state) {
				success = true;
				app.mNetWorkType = MainApplication.NetWorkType.WIFI;
			}
		}

		// Mobile is checked only when Wi-Fi is not connected, so with both up the type is WIFI.
		if (!success) {
			netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null) {
				state = netInfo.getState();
				if (state != null && NetworkInfo.State.CONNECTED == state) {
					success = true;
					app.mNetWorkType = MainApplication.NetWorkType.MOBILE;
				}
			}
		}
		
		if(!success)
		{
			app.mNetWorkType = MainApplication.NetWorkType.NO_NET_WORK;
		}
		
		if(success && bConnected==false)
		{
			bConnected = true;
			SendNetWorkChanged();
		}else if(success==false && bConnected==true)
		{
			bConnected = false;
			SendNetWorkChanged();
		}
		
		if(mLastNetWorkType!=app.mNetWorkType)
		{
			if(app.mNetWorkType==MainApplication.NetWorkType.WIFI)
			{
				Log.i(TAG, "Wifi");
				app.mLogPrinter.P(TAG, "Wifi");
			}else if(app.mNetWorkType==MainApplication.NetWorkType.MOBILE)
			{
				Log.i(TAG, "Mobile");
				app.mLogPrinter.P(TAG, "Mobile");
			}else if(app.mNetWorkType==MainApplication.NetWorkType.NO_NET_WORK)
			{
				Log.i(TAG, "No NetWork");
				app.mLogPrinter.P(TAG, "No NetWork");
			}
			mLastNetWorkType = app.mNetWorkType;
		}
		
	}

		
	private void SendNetWorkChanged()
	{
		Intent intent = new Intent();
		// Sent through LocalBroadcastManager, so only receivers registered in this app's process
		// see it.
		intent.setAction("android.intent.action.networkchanged");
        lbm.sendBroadcast(intent);
	}
}
