/*
 * When the device finishes booting, starts PushService if the saved configuration allows receiving
 * messages and the service is not already running.
 */
package com.dratedor.yijian;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dratedor.yijian.service.PushService;

public class BootBCReceiverForPushService extends BroadcastReceiver {

	private Context mContext;
    private final String TAG = "BootBCReceiverForPushService";
    
    private MainApplication app;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	mContext = context;
    	app = (MainApplication)context.getApplicationContext();
        Log.i(TAG,"boot");
        Log.i(TAG,"boot"+intent.getAction());
        // Any other broadcast action is logged and otherwise ignored.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
        	if (MyConfigurationFile.GetIfReceiveMessage(context))
        	{
    			//查看服务是否已经开起
    			boolean isServiceRunning = false;
    			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    			// Integer.MAX_VALUE asks for every running service. The match uses the fully
    			// qualified class name, so a service from another package with the same simple
    			// name does not count.
    			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
    			{
    				if ("com.dratedor.yijian.service.PushService".equals(service.service.getClassName()))
        		    	isServiceRunning = true;
    			}
    			
    			if (!isServiceRunning)
    			{
    	            Log.i(TAG,"start");
    	            // The extra log line is written only when the application has a log printer
    	            // set.
    	            if (app.mLogPrinter != null)
    	            	app.mLogPrinter.P(TAG, "start");
    	            //启动后台推送服务
    	            Intent serviceIntent = new Intent(context, PushService.class);
    	            // startService is reached only after the scan found no running instance, which
    	            // avoids a second start request on boot.
    	            context.startService(serviceIntent);
    			}
        	}
        }
    }
}
