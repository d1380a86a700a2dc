/*
 * On each broadcast it reads the current GPS status through MyLocator, stores it in
 * MainApplication's mGpsStatus, and announces the change inside the app as a local broadcast.
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dratedor.yijian.mymap.MyLocator;

public class GpsStatusChangeReceiver extends BroadcastReceiver
{
    private LocalBroadcastManager lbm;

    private MainApplication app;
    private Context mContext;

    private MyLocator.GpsStatus mGpsStatus;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;

        lbm = LocalBroadcastManager.getInstance(mContext);

        app = (MainApplication) context.getApplicationContext();

        mGpsStatus = MyLocator.GetGpsStatus(mContext);

        app.mGpsStatus = mGpsStatus;

        Intent intentGps = new Intent();
        // The intent carries no status, so receivers registered for this action read the value
        // stored in the application.
        intentGps.setAction("android.intent.action.gpschanged");
        lbm.sendBroadcast(intentGps);
    }
}
