/*
 * Reads the installed app's package info and asks the server for the current app version on a
 * background thread, reporting through a callback. CheckUpgrade needs a non-null PackageInfo, such
 * as the one GetPackageInfo returns, and compares its versionCode with the server's.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.server.AppVersion;
import com.dratedor.yijian.server.AppVersionApi;
import com.dratedor.yijian.server.ServerApiError;

public class VersionManager {

	/**
	 * Returns null when the package manager throws NameNotFoundException for the app's own package
	 * name.
	 */
	public static PackageInfo GetPackageInfo(Context context) {
		PackageInfo pInfo = null;
		
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return pInfo;
		}

		return pInfo;
	}
	
	/**
	 * Called once per check on the update thread, not the main thread; null means either a failed
	 * query or no newer version, and callers cannot tell these apart.
	 */
	public interface CheckUpdateListener {
		public void OnNewVersion(AppVersion newVersion);
	}

	
	public static void CheckUpgrade(Context context, final PackageInfo packageInfo, final CheckUpdateListener listener) {
		final MainApplication app = (MainApplication)context.getApplicationContext();
		final AppVersionApi appVersionApi = new AppVersionApi(CacheFile.GetServiceAdress(), app.lTimeDiffWithServer);
		
		// Each call starts its own thread; every branch of the runnable quits it after notifying
		// the listener, so the thread ends once the check is done.
		final HandlerThread thread = new HandlerThread("update");
	    thread.start();
	    Handler handler = new Handler(thread.getLooper());
	    
	    Runnable runnable = new Runnable() {
	 
	      @Override
	      public void run() {
	    	  AppVersion appVersion = new AppVersion();
	    	  int iErrCode = appVersionApi.Query(appVersion);
	    	  
	    	  if(iErrCode != ServerApiError.mOK) {
	    		  listener.OnNewVersion(null);
	    		  thread.quit();
	    		  return;
	    	  }
	    	  
	    	  // Only a strictly higher server code counts: 12 against 13 reports the new version,
	    	  // 12 against 12 reports null.
	    	  if(packageInfo.versionCode < appVersion.versionCode) {
	    		  listener.OnNewVersion(appVersion);
	    		  thread.quit();
	    		  return;
	    	  } else {
	    		  listener.OnNewVersion(null);
	    		  thread.quit();
	    		  return;
	    	  }
	      }
	    };
	 
	    handler.post(runnable);
	}
	
}
