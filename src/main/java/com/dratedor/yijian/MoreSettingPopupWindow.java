/*
 * Builds the drop-down account menu from the menu_more layout and wires its rows: account, about
 * and share each dismiss the popup and start another activity for request code USER, while exit
 * sends a message to the host's mainHandler. The host activity must be a UserActivity, because
 * click handlers cast to it, and an ActionBarActivity, because Show casts to it to find the
 * popup's position. Show posts its work to the parent view, refreshes the nickname, photo and item
 * count, then anchors the popup at the top-right just under the status bar and action bar.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.manager.ItemsManager;

import java.util.ArrayList;

public class MoreSettingPopupWindow {
	private Activity mActivity;
	private View mPopupView;
	private PopupWindow mPopupWindow;
	private RelativeLayout mLayoutAccount;
	private LinearLayout mLayoutExit;
	private LinearLayout mLayoutAbout;
	private TextView mTextViewNickName;
	private ImageView mImageViewHeader;
	private MainApplication mApp;
	private TextView mItemNum;
	
	public MoreSettingPopupWindow(Activity activity)
	{	
		mActivity = activity;
		mApp = (MainApplication)activity.getApplication();
		// No root is passed, so the popup's size comes only from the WRAP_CONTENT values below.
		mPopupView = activity.getLayoutInflater().inflate(R.layout.menu_more, null);
	    // The final true makes the popup focusable, which lets its content view receive the menu
	    // key that Show listens for.
	    mPopupWindow = new PopupWindow(mPopupView,  ViewGroup.LayoutParams.WRAP_CONTENT, 
	    		ViewGroup.LayoutParams.WRAP_CONTENT, true);			             
	    
	    // Must run before the account row's listener is set below, since it is what assigns
	    // mLayoutAccount; otherwise that call would throw a NullPointerException.
	    LoadAccountInfo();
	    
	    mLayoutExit = (LinearLayout)mPopupView.findViewById(R.id.exit);
	    mLayoutAbout = (LinearLayout)mPopupView.findViewById(R.id.about);
	    
	    mLayoutAccount.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				 
				// The cast throws ClassCastException on click if the host is not a UserActivity.
				Intent intentSetting = new Intent(
						(UserActivity)mActivity, 
						SettingActivity.class);
				((UserActivity)mActivity).startActivityForResult(intentSetting, Constants.USER);
			}
	    });
	    
	    // The message is sent before the popup is dismissed; the host's handler then processes it.
	    mLayoutExit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// message 4: log out
				((UserActivity)mActivity).mainHandler.sendEmptyMessage(4);
				mPopupWindow.dismiss();
			}
	    });
	    
	    mLayoutAbout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				
				Intent intentSetting = new Intent(
						 mActivity, 
						 AboutActivity.class);
				 mActivity.startActivityForResult(intentSetting, Constants.USER);
			}
	    });
	    
	    RelativeLayout shareView = (RelativeLayout) mPopupView.findViewById(R.id.share);
	    mItemNum = (TextView) mPopupView.findViewById(R.id.text_item_num);
	    shareView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				
				Intent intent = new Intent();  
				
				intent.setClass(mActivity, DetailActivity.class);
				mActivity.startActivityForResult(intent, Constants.USER);
			}
	    });
	    
	    // Sets the badge once at construction; Show refreshes it each time the popup opens.
	    SetItemNum();
	}
	
	public void Dismiss()
	{
		// Posting to the UI thread lets callers on any thread close the popup.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mPopupWindow.dismiss();
			}
		});
	}
	/**
	 * Counts activated items through the application's items manager: with 3 items the badge is
	 * shown with "3"; with none, or a null list, it is emptied and set GONE so it takes no space.
	 * The list is cleared after counting.
	 */
	public void SetItemNum()
	{
		if (mItemNum != null && mApp != null) {
			ArrayList<MyItem> items = mApp.mItemsMgr.GetAllItems(true, false, ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED);
			if (items != null && items.size() > 0) {
				mItemNum.setVisibility(TextView.VISIBLE);
				mItemNum.setText("" + items.size());
			} else {
				mItemNum.setText("");
				mItemNum.setVisibility(TextView.GONE);
			}
			if (items != null) {
				items.clear();
			}
		}
	}
	public void Show(final View parentView, final boolean bShow)
	{
		if (null == parentView) {
			return;
		}
		// Posting delays the work until the parent's message queue runs it.
		parentView.post(new Runnable(){
			@Override
			public void run() {
				if (bShow) {
					mPopupWindow.setTouchable(true);
					mPopupWindow.setOutsideTouchable(true);
					// A non-null background is the usual way to make outside touches dismiss a
					// PopupWindow on older platform versions.
					mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); 
					
					MyLocalAccount localAccount = new MyLocalAccount();
					mTextViewNickName.setText(localAccount.GetNickName(mActivity));
					
					mImageViewHeader.setImageBitmap(null); 
					Bitmap img = MyLocalAccount.GetPhoto(mActivity);
					if (img != null && !img.isRecycled()) {
						mImageViewHeader.setImageBitmap(img);
					}
					
					SetItemNum();
					
					mPopupWindow.getContentView().setFocusableInTouchMode(true);
					mPopupWindow.getContentView().setFocusable(true);
					// Only the first ACTION_DOWN of the menu key is consumed, closing the popup;
					// all other keys return false and pass on.
					mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener(){  
		                  @Override  
		                  public boolean onKey(View v, int keyCode, KeyEvent event){  
		                       if (keyCode == KeyEvent.KEYCODE_MENU  
		                          && event.getAction() == KeyEvent.ACTION_DOWN  
		                          && event.getRepeatCount() == 0){  
		                          if (mPopupWindow!= null && mPopupWindow.isShowing()){  
		                              mPopupWindow.dismiss();  
		                           }
		                          return true;
		                       }  
		                       return false;
		                  }
		              });
					
					// The visible frame's top is the status bar height. For example, a top of 50
					// and an action bar of 112 place the popup 162 pixels from the top and 15 from
					// the right edge.
					Rect frame = new Rect();
					mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					int statusBarHeight = frame.top;
					int actionBarHeight = ((ActionBarActivity)mActivity).getSupportActionBar().getHeight(); 
					mPopupWindow.showAtLocation(parentView, Gravity.RIGHT|Gravity.TOP, 15, statusBarHeight + actionBarHeight);
				} else {
					mPopupWindow.dismiss();
				}
			}
		});
	}
	
	public boolean IsShow()
	{
		return mPopupWindow.isShowing();
	}
	
	/**
	 * Looks up the account row and nickname view and fills them from the local account. A recycled
	 * photo leaves the header empty, because drawing a recycled bitmap would fail.
	 */
	public void LoadAccountInfo()
	{
		mLayoutAccount = (RelativeLayout)mPopupView.findViewById(R.id.account);
	    mTextViewNickName = (TextView)mPopupView.findViewById(R.id.textView_nickname);
	    
	    MyLocalAccount localAccount = new MyLocalAccount();
		mTextViewNickName.setText(localAccount.GetNickName(mActivity));
	    
	    mImageViewHeader = (ImageView)mPopupView.findViewById(R.id.imageView_header);   
	    mImageViewHeader.setImageBitmap(null); 
	    Bitmap img = MyLocalAccount.GetPhoto(mActivity);
	    if (img != null && !img.isRecycled()) {
	    	mImageViewHeader.setImageBitmap(img);
	    } else if (img != null && img.isRecycled()) {
	    	mImageViewHeader.setImageBitmap(null);
	    }
	}
}
