package com.dratedor.yijian.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyConfigurationFile;
import com.dratedor.yijian.TimeTickBCReceiver;

/**
 * Starts and stops MainService and PushService and owns the process-wide TIME_TICK receiver.
 */
public class MainServiceManager {
	private MainApplication mApp = null;
	private Context mContext = null;
	private Intent mServiceIntent = null;
	private Intent mPushServiceIntent = null;

	private static final String TAG = "MainServiceMgr";
	
	public MainServiceManager(Context context) {
		mContext = context;
		mApp = (MainApplication)mContext.getApplicationContext();
	}
	
	/**
	 * Static so that the static unregister method and every manager instance share a single
	 * registration.
	 */
	private static TimeTickBCReceiver mReceiver;
	
	public void Start(String className) {
		if (mApp.mLogPrinter != null) {
			mApp.mLogPrinter.P(className, "Start Mainservice");
		}
		// A non-null mServiceIntent marks the services as started, so repeated Start calls do
		// nothing.
		if (mServiceIntent == null) {
			mServiceIntent = new Intent(mContext, MainService.class);
			mServiceIntent.putExtra("thread_status", 0);
			mContext.startService(mServiceIntent);
			
			mPushServiceIntent = new Intent(mContext, PushService.class);
			mContext.startService(mPushServiceIntent);
			
			RegisterTimeTickBroadcast();
		}
	}
	
	public void Restart(String className) {
		// A live instance restarts in place; otherwise the service is fully stopped and started
		// again.
		if (MainService.getInstance() != null && MainService.getInstance().BeAlive()) {
			MainService.getInstance().Restart();
		} else {
			Stop(className);
			Start(className);
		}
	}
	
	public void Stop(String className) {
		if (mApp.mLogPrinter != null) {
			mApp.mLogPrinter.P(className, "Stop mainservice");
		}
		// When message receiving is enabled the service process keeps running and only
		// MainService.Stop(false) is called; the tick receiver stays registered.
		if (!MyConfigurationFile.GetIfReceiveMessage(mContext)) {
			UnregisterTimeTickBroadcast(mContext);
			if (mServiceIntent != null) {
				MainService mainService = MainService.getInstance();
				if (mainService != null) {
					mainService.Stop(true);
				}
				mContext.stopService(mServiceIntent);
				// Clearing the intent lets a later Start launch the services again.
				mServiceIntent = null;
			}
		} else {
			// Keep the service running so messages can still be received
			if (mServiceIntent != null) {
				MainService mainService = MainService.getInstance();
				if (mainService != null) {
					mainService.Stop(false);
				}
			}
		}
	}
	
	public void RegisterTimeTickBroadcast() {
		if (mReceiver == null) {
			Log.i(TAG, "TTAction BC start");
			if (mApp != null && mApp.mLogPrinter != null) {
				mApp.mLogPrinter.P(TAG, "TTAction BC start");
			}
			IntentFilter filter =new IntentFilter();
			// TIME_TICK can only be received by a receiver registered at runtime, which is why
			// this is done in code.
			filter.addAction("android.intent.action.TIME_TICK");
			mReceiver = new TimeTickBCReceiver();
			mContext.registerReceiver(mReceiver, filter);
		}
	}
	
	public static void UnregisterTimeTickBroadcast(Context context) {
		if (mReceiver != null) {
			MainApplication app = (MainApplication)context.getApplicationContext();
			Log.i(TAG, "TTAction BC stop");
			if (app != null && app.mLogPrinter != null) {
				app.mLogPrinter.P(TAG, "TTAction BC stop");
			}
			// The context should be the one used for registration; the static field is cleared so
			// a later register can run again.
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

}
