/*
 * Holds at most one partial wake lock per instance, acquired and released in pairs; logging goes
 * through the application's mLogPrinter when present.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.os.PowerManager;

import com.dratedor.yijian.MainApplication;

public class WakeLockManager {

	Context mContext;
	MainApplication mApp;
	
	PowerManager.WakeLock mWakeLock;
	
	private static String TAG = "WakeLockManager";
	
	public WakeLockManager(Context context) {
		mContext = context;
		mApp = (MainApplication) mContext.getApplicationContext();
	}
	
	public void AcquireWakeLock() {
		// The null check makes repeated acquires no-ops until a release clears the field.
		if(mWakeLock == null) {
			PowerManager pm = (PowerManager) 
					mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
			
			if(mApp.mLogPrinter != null)
				mApp.mLogPrinter.P(TAG, "WakeLock acquire");
		}
	}
	
	public void ReleaseWakeLock() {
		// Only a held lock is released; the field is then cleared so the next AcquireWakeLock
		// creates a new lock.
		if(mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
			
			if(mApp.mLogPrinter != null)
				mApp.mLogPrinter.P(TAG, "WakeLock release");
		}
	}
}
