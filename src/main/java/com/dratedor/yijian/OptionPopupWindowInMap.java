/*
 * Builds and shows a drop-down menu over the map with actions for one other user. The actions
 * depend on which of that user's mShareID and mRequestID are set. The constructor inflates the
 * layout once and caches its option and divider views. Each Show call resets their visibility,
 * rewrites their text and click handlers for the user's case, and places the window at the top
 * right, below the status and action bars. Each handler either launches an activity with request
 * code 18 or posts a message code to the activity's mainHandler, and then closes the menu through
 * dismiss.
 */
package com.dratedor.yijian;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.server.User;

public class OptionPopupWindowInMap {
	private BaseActivity mActivity;
	private MainApplication app;
	private View mPopupView;
	/**
	 * Used only by the modify-share options, to turn the user's mRequestID into the parent share
	 * ID that ModifyActivity is given.
	 */
	private ItemsManager itemsManager;
	
	/**
	 * Inflates the menu once and keeps the views, so later Show calls only rewrite texts,
	 * listeners and visibility instead of inflating again.
	 */
	public OptionPopupWindowInMap(BaseActivity activity) 
    {
    	super();
    	mActivity = activity;
    	app = (MainApplication)activity.getApplication();
    	mPopupView = activity.getLayoutInflater().inflate(R.layout.menu_option_in_map, null);
    	// The last argument makes the window focusable, which lets the content view get the Menu
    	// key events handled in Show.
    	mPopupWindow = new PopupWindow (mPopupView,
    				       ViewGroup.LayoutParams.WRAP_CONTENT,
    				       ViewGroup.LayoutParams.WRAP_CONTENT,
    				       true);
    	itemsManager = app.mItemsMgr;
    	
    	mTxtOptionOne = (TextView)mPopupView.findViewById(R.id.txt_option_one);
    	mTxtOptionTwo = (TextView)mPopupView.findViewById(R.id.txt_option_two);
    	
    	mImgDivider1 = (ImageView)mPopupView.findViewById(R.id.img_divider1);
    	mImgDivider2 = (ImageView)mPopupView.findViewById(R.id.img_divider2);
    	mImgDivider3 = (ImageView)mPopupView.findViewById(R.id.img_divider3);
    	
    	mTxtOptionThree  = (TextView)mPopupView.findViewById(R.id.txt_option_three);
    	mTxtOptionFour = (TextView)mPopupView.findViewById(R.id.txt_option_four);
    }
	
	/**
	 * Called again for each user the menu is opened for; listeners from an earlier call are
	 * replaced because every branch sets new ones on the options it uses.
	 */
	public void Show (View parentView, String strUserID) 
    {
    	// An earlier Show may have hidden option four and divider three, so every view is made
    	// visible again before a branch hides what it does not need.
    	mTxtOptionOne.setVisibility(View.VISIBLE);
    	mTxtOptionTwo.setVisibility(View.VISIBLE);
    	
    	mImgDivider1.setVisibility(View.VISIBLE);
    	mImgDivider2.setVisibility(View.VISIBLE);
    	mImgDivider3.setVisibility(View.VISIBLE);

    	mTxtOptionThree.setVisibility(View.VISIBLE);
    	mTxtOptionFour.setVisibility(View.VISIBLE);

    	
    	
    	mPopupWindow.setTouchable (true);
    	mPopupWindow.setOutsideTouchable(true);
    	// PopupWindow treats outside touches through its background, so a non-null drawable goes
    	// with setOutsideTouchable.
    	mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    	
    	// If the ID is unknown, the method returns before anything is shown, so the menu stays
    	// closed for that call.
    	final User user = app.mUserMgr.GetUserFromID(strUserID);
    	if (user == null)
    		return;
    	// Case where only mShareID is set: three options (share my location, share a static
    	// location, stop this user's share) and the fourth row is hidden.
    	if ( ( user.mShareID!=null ) && ( user.mRequestID==null ) ) {
	    	//---------------分享给他(我->他)
    		mTxtOptionOne.setText(mActivity.getResources().getString(R.string.share_my_loc_to_user));
	    	mTxtOptionOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GO TO ShareActivity
					Intent intentShare = new Intent(mActivity, ShareActivity.class);
		  			// Every launch in this menu passes clickable=false and uses request code 18,
		  			// so the activity's result handling sees all of them the same way.
		  			intentShare.putExtra("clickable", false);
		  			// The target screen is pre-filled through CacheFile: this user as the only
		  			// selected friend, with the other-info and destination selections cleared.
		  			CacheFile.SetShareCurSelectedFriends(mActivity, user.mUserID, app.mUserMgr);
		  			CacheFile.SetShareCurOtherSelectedInfo(mActivity, 0, false, "");
					CacheFile.SetShareCurSelectedDes(mActivity, null, null);
		  			mActivity.startActivityForResult(intentShare, 18);
		  			dismiss();
				}
			});
	    	
	    	mTxtOptionTwo.setText(mActivity.getString(R.string.share_static_loc));
	    	mTxtOptionTwo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GO TO CreateStaticLocationActivity
					Intent intentShare = new Intent(mActivity, CreateStaticLocationActivity.class);
		  			intentShare.putExtra("clickable", false);
		  			CacheFile.SetShareCurSelectedFriends(mActivity, user.mUserID, app.mUserMgr);
					CacheFile.SetShareCurSelectedDes(mActivity, null, null);
		  			mActivity.startActivityForResult(intentShare, 18);
					dismiss();
				}
			});
	    	
	    	mTxtOptionThree.setText(mActivity.getResources().getString(R.string.stop_user_share));
	    	mTxtOptionThree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stop action itself is left to the activity's mainHandler; this menu only
					// posts code 5 and closes.
					mActivity.mainHandler.sendEmptyMessage(5);
					dismiss();
				}
			});
	    	
	    	// Only three options apply in this case, so the last row and the divider above it are
	    	// removed from the layout.
	    	mImgDivider3.setVisibility(View.GONE);
	    	mTxtOptionFour.setVisibility(View.GONE);
    	}
    	else if ( ( user.mRequestID!=null ) && ( user.mShareID==null ) ) {
    		// 请求查看他(他->我)
    		mTxtOptionOne.setText(mActivity.getResources().getString(R.string.ask_for_user_share));
	    	// Case where only mRequestID is set: all four rows stay visible (ask for this user's
	    	// share, static location, modify share, stop my share via code 6).
	    	mTxtOptionOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.mainHandler.sendEmptyMessage(3);
					dismiss();
				}
			});
	    	
	    	mTxtOptionTwo.setText(mActivity.getResources().getString(R.string.share_static_loc));
	    	mTxtOptionTwo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GO TO CreateStaticLocationActivity
					Intent intentShare = new Intent(mActivity, CreateStaticLocationActivity.class);
		  			intentShare.putExtra("clickable", false);
		  			CacheFile.SetShareCurSelectedFriends(mActivity, user.mUserID, app.mUserMgr);
					CacheFile.SetShareCurSelectedDes(mActivity, null, null);
		  			mActivity.startActivityForResult(intentShare, 18);
					dismiss();
				}
			});
	    	
	    	mTxtOptionThree.setText(mActivity.getString(R.string.modify_share));
	    	mTxtOptionThree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GO TO ModifyActivity
					String strShareId = itemsManager.GetParentShareIDFromRequestID(user.mRequestID);
					// If no parent share ID is found, nothing is launched and the menu stays open;
					// dismiss is called only inside this guard.
					if ( ( strShareId!=null ) 
							&& ( !strShareId.isEmpty() ) ) {
						Intent intent = new Intent();
						intent.putExtra("shareId", strShareId);
						intent.setClass(mActivity, ModifyActivity.class);
	    		    	mActivity.startActivityForResult(intent,
	    		    			18);
	    		    	dismiss();
					}
				}
			});
	    	
	    	mTxtOptionFour.setText(mActivity.getResources().getString(R.string.stop_my_share));
	    	mTxtOptionFour.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.mainHandler.sendEmptyMessage(6);
					dismiss();
				}
			});
    	}
    	else if ( ( user.mShareID!=null ) && ( user.mRequestID!=null ) ) {
	    	//---------------双向查看(我<->他)
    		mTxtOptionOne.setText(mActivity.getString(R.string.share_static_loc));
	    	// Case where both IDs are set: static location, modify share, and stop all sharing
	    	// with this user via code 7; the fourth row is hidden.
	    	mTxtOptionOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GO TO CreateStaticLocationActivity
					Intent intentShare = new Intent(mActivity, CreateStaticLocationActivity.class);
		  			intentShare.putExtra("clickable", false);
		  			CacheFile.SetShareCurSelectedFriends(mActivity, user.mUserID, app.mUserMgr);
					CacheFile.SetShareCurSelectedDes(mActivity, null, null);
		  			mActivity.startActivityForResult(intentShare, 18);
					dismiss();
				}
			});
	    	
	    	mTxtOptionTwo.setText(mActivity.getString(R.string.modify_share));
	    	mTxtOptionTwo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GO TO ModifyActivity
					String strShareId = itemsManager.GetParentShareIDFromRequestID(user.mRequestID);
					if ( ( strShareId!=null ) 
							&& ( !strShareId.isEmpty() ) ) {
						Intent intent = new Intent();
						intent.putExtra("shareId", strShareId);
						intent.setClass(mActivity, ModifyActivity.class);
	    		    	mActivity.startActivityForResult(intent,
	    		    			18);
	    		    	dismiss();
					}
				}
			});
	    	
	    	mTxtOptionThree.setText(mActivity.getResources().getString(R.string.stop_all_to_user));
	    	mTxtOptionThree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.mainHandler.sendEmptyMessage(7);
					dismiss();
				}
			});
	    	
	    	mTxtOptionFour.setVisibility(View.GONE);
	    	mImgDivider3.setVisibility(View.GONE);
    	}
    	else {
    		// 啥都没有，只能给好友分享地，请求查看
    		//---------------分享给他(我->他)
    		mTxtOptionOne.setText(mActivity.getResources().getString(R.string.share_my_loc_to_user));
	    	// Case where neither ID is set: share my location, ask for their share (code 3, the
	    	// same as in the request-only case), or share a static location.
	    	mTxtOptionOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GO TO ShareActivity
					Intent intentShare = new Intent(mActivity, ShareActivity.class);
		  			intentShare.putExtra("clickable", false);
		  			CacheFile.SetShareCurSelectedFriends(mActivity, user.mUserID, app.mUserMgr);
		  			CacheFile.SetShareCurOtherSelectedInfo(mActivity, 0, false, "");
					CacheFile.SetShareCurSelectedDes(mActivity, null, null);
		  			mActivity.startActivityForResult(intentShare, 18);
		  			dismiss();
				}
			});
	    	

    		mTxtOptionTwo.setText(mActivity.getResources().getString(R.string.ask_for_user_share));
	    	mTxtOptionTwo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.mainHandler.sendEmptyMessage(3);
					dismiss();
				}
			});
	    	
	    	
	    	mTxtOptionThree.setText(mActivity.getString(R.string.share_static_loc));
	    	mTxtOptionThree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GO TO CreateStaticLocationActivity
					Intent intentShare = new Intent(mActivity, CreateStaticLocationActivity.class);
		  			intentShare.putExtra("clickable", false);
		  			CacheFile.SetShareCurSelectedFriends(mActivity, user.mUserID, app.mUserMgr);
					CacheFile.SetShareCurSelectedDes(mActivity, null, null);
		  			mActivity.startActivityForResult(intentShare, 18);
					dismiss();
				}
			});
	    	
	    	mTxtOptionFour.setVisibility(View.GONE);
	    	mImgDivider3.setVisibility(View.GONE);
    	}
    	
    	// 处理手机Menu键
    	mPopupWindow.getContentView().setFocusableInTouchMode (true);
    	// The content view must be focusable, including in touch mode, for the key listener below
    	// to receive the Menu key while the window has focus.
    	mPopupWindow.getContentView().setFocusable(true);
    	mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Acts only on the first key-down of a Menu press, so a held key (repeat count
	            // above zero) or the key-up does not act again.
	            if ((keyCode == KeyEvent.KEYCODE_MENU) 
	            		&& (event.getAction() == KeyEvent.ACTION_DOWN)
	            		&& (event.getRepeatCount() == 0)) 
	            
	            {	            	
	                if( (mPopupWindow != null) && (mPopupWindow.isShowing()) ){ 
	                	mPopupWindow.dismiss();
	                }
	                // A Menu press is consumed even when the window was already hidden; other keys
	                // return false and are passed on.
	                return true;
	            }
	            
	            return false;            
			}

    	});

    	//显示PopupWindow，位于状态栏和actionBar下方
        Rect frame = new Rect();  
        // frame.top is the top of the visible display area, taken here as the status bar height.
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
        int statusBarHeight = frame.top; //状态栏高度  
        int contentTop = mActivity.getSupportActionBar().getHeight();  
        // With Gravity.TOP|RIGHT, x is measured from the right edge: for a 24 px status bar and a
        // 56 px action bar the menu sits 15 px from the right edge and 80 px from the top.
        mPopupWindow.showAtLocation (parentView, Gravity.TOP|Gravity.RIGHT, 15, contentTop + statusBarHeight);
    }
	
	/**
	 * Used by every option handler after it has acted; it is safe to call when the window is
	 * already closed.
	 */
	public void dismiss() {
		if (mPopupWindow!=null) {
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * Reports the state of the window built in the constructor, so it may be called before the
	 * first Show.
	 */
	public boolean IsShow() {
		return mPopupWindow.isShowing();
	}
	
	/**
	 * Created once in the constructor and shared by Show, the option handlers, the key listener
	 * and dismiss.
	 */
	private PopupWindow mPopupWindow;
	private TextView mTxtOptionOne;
	private TextView mTxtOptionTwo;
	private ImageView mImgDivider1;
	private ImageView mImgDivider2;
	private ImageView mImgDivider3;
	private TextView mTxtOptionThree;
	private TextView mTxtOptionFour;
}
