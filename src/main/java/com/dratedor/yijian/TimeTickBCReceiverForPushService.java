/*
 * On each time-tick broadcast, checks whether PushService is among the running services and starts
 * it when it is not. The application context is cast to MainApplication so the start can also be
 * logged through its log printer when one is set.
 */
package com.dratedor.yijian;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dratedor.yijian.service.PushService;

public class TimeTickBCReceiverForPushService extends BroadcastReceiver
{
    private final String TAG = "TimeTickBCReceiverForPushService";

    private MainApplication app;

    public TimeTickBCReceiverForPushService()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
        app = (MainApplication) context.getApplicationContext();

        String action = intent.getAction();
        if (action.equals("android.intent.action.TIME_TICK"))
        {
            boolean isServiceRunning = false;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for no limit on the list; the match is by fully qualified
            // class name, and the loop continues after a hit.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if ("com.dratedor.yijian.service.PushService".equals(service.service.getClassName()))
                {
                    isServiceRunning = true;
                }
            }
            if (!isServiceRunning)
            {
                Log.i(TAG, "start");
                if (app.mLogPrinter != null)
                {
                    app.mLogPrinter.P(TAG, "start");
                }

                // An explicit intent naming the class, so startService targets this app's
                // PushService directly.
                Intent i = new Intent(context, PushService.class);
                context.startService(i);
            }
        }
    }
}
