/*
 * Covers the screen below the status bar with a dimmed overlay that has one rounded translucent
 * opening over the area of imageview_rect, guiding the user to pick friends. Show waits for a post
 * on the given view, then builds a new focusable PopupWindow sized to the display and paints the
 * overlay with TransBackground. Tapping the opening records the tip time in CacheFile, calls
 * OnSelectFriendsClick and hides the popup. Pressing back also records the time and dismisses it.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class ShareUserTipPopup {
	private Activity mActivity;
	private View mMainTipView;
	private PopupWindow mPopupWindow;
	private ImageView mImageViewRect;
	private DisplayMetrics mDm;
	private OnClickListener mOnClickListener;
	
	public ShareUserTipPopup(Activity activity, OnClickListener onClickListener) {
		mActivity = activity;
		mOnClickListener = onClickListener;
		mMainTipView = activity.getLayoutInflater().inflate(
				R.layout.popup_share_usertip, null);
		mImageViewRect = (ImageView) mMainTipView.findViewById(R.id.imageview_rect);
	}
	

	public void Show(View parentView) {
		if (parentView == null) {
			return;
		}
		
		if (IsShowing()) {
			mPopupWindow.dismiss();
		}
		
		//每次显示时都重新计算Popup窗口大小
		parentView.post(new Runnable() {
			public void run() {
				if (IsShowing()) {
					mPopupWindow.dismiss();
				}
				mImageViewRect.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With no listener, a tap neither records the time nor hides the popup.
						if (mOnClickListener != null) {
							CacheFile.SetTipInfoLastShowTime(mActivity, System.currentTimeMillis());
							mOnClickListener.OnSelectFriendsClick();
							Hidden();
						}
					}
				});
				
				//计算窗口大小
				mDm = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDm);
				Rect frame = new Rect();
				mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int statusBarHeight = frame.top;
				
		        //全屏大小（去掉状态栏）的Popup
		        mPopupWindow = new PopupWindow(mMainTipView, 
		        		mDm.widthPixels, 
		        		mDm.heightPixels - statusBarHeight, 
		        		true);
		        mPopupWindow.setTouchable(true);
		        mPopupWindow.setFocusable(true);
		        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode,
							KeyEvent event) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
							//按返回键时也保存提示的时间
							CacheFile.SetTipInfoLastShowTime(mActivity, System.currentTimeMillis());
							mPopupWindow.dismiss();
						}
						// Returning false leaves the back event unconsumed after dismissing.
						return false;
					}
				});
		     
		        //设置透明区域
		        RelativeLayout.LayoutParams transParams = (RelativeLayout.LayoutParams) mImageViewRect.getLayoutParams();
		        //此处和主布局文件中transParams的大小一致
		        Rect rect = new Rect(20,  
		        		transParams.topMargin, 
		        		mDm.widthPixels - 20, 
		        		transParams.height + transParams.topMargin);
		        // Corner radius is an eighth of the opening's width: a 1080 px screen gives a 1040
		        // px rect and a radius of 130.
		        TransBackground(mMainTipView, rect, rect.width() / 8, rect.width() / 8, mActivity.getResources()
        				.getColor(R.color.translucent));
		        
		        //显示在右上角，状态栏下方
		        mPopupWindow.showAtLocation(parentView, 
		        		Gravity.RIGHT | Gravity.TOP, 
		        		0, statusBarHeight);
			}
		});
	}
	
	public boolean IsShowing() {
		if (mPopupWindow == null) {
			return false;
		}
		return mPopupWindow.isShowing();
	}
	
	public void Hidden() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * Reads mDm, so it only works after Show's posted runnable has filled it in.
	 */
	public void TransBackground(View view, Rect transRect, int rx, int ry, int transColor) {
		int iHeight = mDm.heightPixels;
		int iWidth = mDm.widthPixels;
		int backgroundColor = mActivity.getResources().getColor(R.color.tip_background);
		Bitmap backgroundBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(backgroundBitmap);
		canvas.drawColor(backgroundColor);
		Paint transPaint = new Paint();
		transPaint.setColor(transColor);
		// SRC writes transColor over the dimmed pixels instead of blending, so the opening takes
		// transColor's own alpha.
		transPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// If either radius is 0, a square-cornered rect is drawn instead.
		if (rx != 0 && ry != 0) {
			canvas.drawRoundRect(new RectF(transRect), rx, ry, transPaint);
		} else {
			canvas.drawRect(transRect, transPaint);
		}
		view.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
	}
	
    public interface OnClickListener {
        void OnSelectFriendsClick();
    }
}
