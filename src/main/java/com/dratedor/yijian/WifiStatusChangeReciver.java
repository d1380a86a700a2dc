/*
 * On each broadcast, reads the Wi-Fi state through MyLocator and stores it in MainApplication's
 * mWifiStatus. When Wi-Fi is open, it sends an in-process local broadcast with the action
 * "android.intent.action.wifichanged".
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dratedor.yijian.mymap.MyLocator;

public class WifiStatusChangeReciver extends BroadcastReceiver {
	private LocalBroadcastManager lbm;
	private MainApplication app;
	private Context mContext;
	private MyLocator.WifiStatus mWifiStatus;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		app = (MainApplication) context.getApplicationContext();
		mWifiStatus = MyLocator.GetWifiState(mContext);
		lbm = LocalBroadcastManager.getInstance(mContext);
		app.mWifiStatus = mWifiStatus;
		// Only the OPENED state is announced; any other state just updates the stored value.
		if (app.mWifiStatus == MyLocator.WifiStatus.OPENED) {
			Intent intentWifi = new Intent();
			intentWifi.setAction("android.intent.action.wifichanged");
			lbm.sendBroadcast(intentWifi);
		}
	}

}
