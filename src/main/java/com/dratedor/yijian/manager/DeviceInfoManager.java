/*
 * Reads device facts for the rest of the app: the real screen size and density, the Android ID,
 * the OS release and model, the carrier name, the SIM line number, and a one-line summary of build
 * fields. Every method is static and keeps no state, so the methods can be called in any order.
 * The telephony methods need a Context and the screen method needs an Activity.
 */
package com.dratedor.yijian.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;

public class DeviceInfoManager {
	/***
	 * 获取屏幕分辨率
	 * 
	 * @param mActivity
	 *            activity
	 */
	public static String[] getScreenSize(Activity mActivity) {
		int screenWidth = 0;
		int screenHeight = 0;
		// Left null so the check below can tell a failed reflective call apart from a real
		// reading.
		Integer densityDpi = null;
		
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics is called through reflection
		Class c;
		try {
			// Real metrics give the full display size, including areas such as system bars. Any
			// failure to find or invoke the method is only printed, and the zeros are left in
			// place.
			c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			densityDpi = dm.densityDpi;

		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Returns width, height and dpi as strings in that order, e.g. {"1080","2340","440"}, or
		// null when any of them was not read.
		if(screenWidth != 0 && screenHeight != 0 && densityDpi != null)
			return new String[]{Integer.toString(screenWidth),Integer.toString(screenHeight),Integer.toString(densityDpi)};
		else 
			return null;
	}
	
	public static String getAndroidId(Context ctx)
	{
		// Returns the per-device ANDROID_ID secure setting as is; nothing here checks it for null
		// or empty.
		String strAndroidId = Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return strAndroidId;		
	}

	public static String getAndroidVersion(){
		return Build.VERSION.RELEASE;
	}
	public static String getPhoneModel(){
		return Build.MODEL;
	}
	
	public static String getNetworkOperatorName(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}
	public static String getPhontNumber(Context context){
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE);
		return manager.getLine1Number();
		
	}
	
	public static String getDeviceInfo()
	{
		String info = "";
		
	   // Builds a comma-separated list of "label: value" pairs from the Build fields, for logging
	   // or reporting.
	   info = "Product: " + Build.PRODUCT;
	   info +=", CPU_ABI: " + Build.CPU_ABI;
	   info +=", TAGS: " + Build.TAGS;
	   info +=", VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE;
	   info +=", SDK: " + Build.VERSION.SDK;
	   info +=", VERSION.RELEASE: " + Build.VERSION.RELEASE;
	   info +=", DEVICE: " + Build.DEVICE;
	   info +=", DISPLAY: " + Build.DISPLAY;
	   info +=", BRAND: " + Build.BRAND ;
	   info +=", BOARD: " + Build.BOARD;
	   info +=", FINGERPRINT: "+ Build.FINGERPRINT + "";
	   info +=", ID: " + Build.ID ;
	   info +=", MANUFACTURER: " + Build.MANUFACTURER ;
	   info +=", USER: " + Build.USER ;		
	
	   return info;
	}

}
