/*
 * A BroadcastReceiver that can be built with no arguments but does nothing when a broadcast
 * arrives.
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeTickBCReceiver extends BroadcastReceiver
{
    private final String TAG = "TimeTickBCReceiver";

    private MainApplication app;

    private Context mContext;

    public TimeTickBCReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
    }
}
