/*
 * Reports whether mobile data is switched on by invoking ConnectivityManager's
 * getMobileDataEnabled by name through reflection.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;

public class DataLinkState {

	public static boolean getMobileDataState(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isOpen = false;
		// If the method cannot be found or called, the error is printed and the result stays
		// false.
		try {
			String methodName = "getMobileDataEnabled";
			Class cmClass = cm.getClass();
			Method method = cmClass.getMethod(methodName);
			isOpen = (Boolean) method.invoke(cm);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOpen;
	}

}
