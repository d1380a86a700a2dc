/*
 * Static helpers for an activity's support action bar, such as showing the up arrow and setting
 * the title from a string resource, plus a callback interface for back-button clicks.
 */
package com.dratedor.yijian.manager;

import android.os.Build;
import android.support.v7.app.ActionBarActivity;

public class ActionBarManager
{
	
	public static void SetMyActionBar(ActionBarActivity activity)
	{
		if (Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT)
		{
		}
	}
	
	public static void SetDisplayHomeAsUpEnabled(ActionBarActivity activity, boolean bShow, OnBackButtonClickListener listener)
	{
		if (Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT)
		{
		}
        // getSupportActionBar() is dereferenced directly, so the activity must have an action bar
        // attached.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(bShow);
	}
	
	public static void SetTextColor(ActionBarActivity activity, int iColorId)
	{
		if (Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT)
		{
		}
	}
	
	public static void SetTitle(ActionBarActivity activity, int iTitleId)
	{
		if (Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT)
		{
		}
		
        activity.getSupportActionBar().setTitle(iTitleId);
	}
	
	public interface OnBackButtonClickListener
	{
		void onClicked();
	}
	
}
