/*
 * Start only casts the application context to MainApplication; no conversion is run.
 */
package com.dratedor.yijian.mymap;

import android.content.Context;

import com.dratedor.yijian.MainApplication;

public class CoordinateConvertTest {

	static final String TAG = "CoordinateConvertTest"; 
	
	public static void Start(Context context) {
		MainApplication app = (MainApplication)context.getApplicationContext();
		
	}
}
