/*
 * Shows a dropdown popup at the top right, just below the action bar, with one entry that opens
 * HistoryTrackActivity. The constructor inflates the view once and wires the entry. Show(parent,
 * true) sets up touch and menu-key handling and positions the popup; Show(false) and Dismiss close
 * it, and IsShow reports whether it is open. Show casts the activity to ActionBarActivity, so the
 * host must be one.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class MyLocationMoreSettingPopup
{
	private MainApplication mApp;
	private Activity mActivity;
	private PopupWindow mPopupWindow;
	private View mPopupView;
	private RelativeLayout mHistoryTrack;
	
	public MyLocationMoreSettingPopup(Activity activity)
	{
		mActivity = activity;
		mApp = (MainApplication) activity.getApplication();
		
		mPopupView = activity.getLayoutInflater().inflate(R.layout.menu_more_mylocation, null);
		// The last argument makes the popup focusable, so its content view receives key events for
		// the menu-key listener.
		mPopupWindow = new PopupWindow(mPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		mHistoryTrack = (RelativeLayout) mPopupView.findViewById(R.id.history_track);
		mHistoryTrack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				mPopupWindow.dismiss();
				Intent intentSetting = new Intent(mActivity, HistoryTrackActivity.class);
				// Request code 8 goes to the activity's onActivityResult.
				mActivity.startActivityForResult(intentSetting,8);
			}
		});
	}
	
	public void Show(View parentView, boolean bShow)
	{
		if (bShow)
		{
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(true);
			// On older platform versions a PopupWindow only dismisses on an outside touch when a
			// background is set.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.getContentView().setFocusableInTouchMode(true);
			mPopupWindow.getContentView().setFocusable(true);
			mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					boolean bRet = false;
					// The first menu-key press, not a repeat, closes the popup and is consumed;
					// all other keys pass through.
					if((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0))
					{
						if(mPopupWindow != null && mPopupWindow.isShowing())
						{
							mPopupWindow.dismiss();
						}
						bRet = true;
					}
					return bRet;
				}
			});
			
			Rect frame = new Rect();
			mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The popup sits below the status bar and the action bar. For example, a 50px status
			// bar plus a 112px action bar gives y = 162, and it is placed 15px in from the right
			// edge.
			int statusBarHeight = frame.top;
			
			int actionBarHeight = ((ActionBarActivity)mActivity).getSupportActionBar().getHeight();
			int y = statusBarHeight + actionBarHeight;
			
			mPopupWindow.showAtLocation(parentView, Gravity.TOP|Gravity.RIGHT, 15, y);
		}
		else
		{
			mPopupWindow.dismiss();
		}
	}
	
	public boolean IsShow()
	{
		return mPopupWindow.isShowing();
	}
	
	public void Dismiss()
	{
		mPopupWindow.dismiss();
	}
}
