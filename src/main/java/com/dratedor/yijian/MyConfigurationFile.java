/*
 * Stores user notification and behavior switches in the "config_file" shared preferences. Each
 * setter opens the file, writes one boolean and commits it synchronously, and each getter reads
 * the key with its own default. On API levels above 8 the file is opened with MODE_MULTI_PROCESS,
 * so other processes of the app read the same values. UpdateGrade wipes every setting on an
 * upgrade from an old version code.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class MyConfigurationFile {
	private static SharedPreferences Open(Context context) {
		// MODE_MULTI_PROCESS is requested only where the SDK level is above 8, and MODE_PRIVATE is
		// used otherwise.
		SharedPreferences sharedPreference = context.getSharedPreferences("config_file", Build.VERSION.SDK_INT > 8 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		return sharedPreference;
	}
	
	private static SharedPreferences.Editor Editor(SharedPreferences sharedPreference) {
		return sharedPreference == null ? null : sharedPreference.edit();
	}
	
	public static void SetIfReceiveMessage(Context context, boolean bReceive) {
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		editor.putBoolean("config_receive_msg", bReceive);
		// commit() writes to disk before returning, so a getter called right after sees the new
		// value.
		editor.commit();
	}
	
	public static boolean GetIfReceiveMessage(Context context) {
		// When the key is missing, incoming messages default to on.
		return Open(context).getBoolean("config_receive_msg", true);
	}
	
	public static void SetIfArrivalStop(Context context, boolean bStop) {
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		editor.putBoolean("config_arrival_stop", bStop);
		editor.commit();
	}
	
	public static boolean GetIfArrivalStop(Context context) {
		boolean bStop = false;
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		// Arrival stop is the one switch that defaults to false. Light, vibrate, sound and
		// receive-message all default to true.
		bStop = sharedPreference.getBoolean("config_arrival_stop", false);
		return bStop;
	}
	
	public static void SetIfLight(Context context, boolean bLight) {
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		editor.putBoolean("config_light", bLight);
		editor.commit();
	}
	
	public static boolean GetIfLight(Context context) {
		boolean bLight = true;
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		bLight = sharedPreference.getBoolean("config_light", true);
		return bLight;
	}
	
	public static void SetIfVibrate(Context context, boolean bVibrate) {
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		editor.putBoolean("config_vibrate", bVibrate);
		editor.commit();
	}
	
	public static boolean GetIfVibrate(Context context) {
		boolean bVibrate = true;
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		bVibrate = sharedPreference.getBoolean("config_vibrate", true);
		return bVibrate;
	}
	
	public static void SetIfSound(Context context, boolean bSound) {
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		editor.putBoolean("config_sound", bSound);
		editor.commit();
	}
	
	public static boolean GetIfSound(Context context) {
		boolean bSound = true;
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		bSound = sharedPreference.getBoolean("config_sound", true);
		return bSound;
	}
	
	/**
	 * Removes every key in "config_file", so each getter returns its default afterwards.
	 */
	public static void Clear(Context context) {
		SharedPreferences sharedPreference = Open(context);
		SharedPreferences.Editor editor = Editor(sharedPreference);
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Only oldVerCode decides. Any upgrade from a version code below 5 resets all settings,
	 * whatever newVerCode is.
	 */
	public static void UpdateGrade(Context context, int oldVerCode, int newVerCode) {
		if(oldVerCode < 5) {
			Clear(context);
		}
	}
}
