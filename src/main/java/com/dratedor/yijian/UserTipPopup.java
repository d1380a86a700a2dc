/*
 * Shows a full-screen tip over an activity as a PopupWindow, in one of two steps. Step 0 shows the
 * first layout and cuts a rounded hole around the circle image; any other step shows the second
 * layout and a rounded-rect hole around the rect image. Show skips reopening within
 * Constants.USERTIP_SHOWTIME_SPAN of the time CacheFile stored when Back last closed the tip, then
 * builds the popup on the parent view's message queue. TransBackground paints the dimmed
 * background with the hole, and taps on the two images are passed to the OnClickListener.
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
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dratedor.yijian.common.DensityUtil;

public class UserTipPopup {

	/**
	 * Callbacks for taps on the circle image (OnAddButtonClick) and the rect image
	 * (OnAddShareButtonClick) while the tip is shown.
	 */
	public interface OnClickListener {
		void OnAddButtonClick();
		void OnAddShareButtonClick();
	}

	private Activity mActivity;
	private LinearLayout mLayout;
	private PopupWindow mPopupWindow;
	private View mMainTipView;
	private RelativeLayout mLayoutStepOne;
	private RelativeLayout mLayoutStepTwo;
	private ImageView mImageViewCircle;
	private ImageView mImageViewRect;
	private DisplayMetrics mDm;
	private OnClickListener mOnClickListener;
	/**
	 * Selects the layout: 0 is the first step and any other value is the second. SetStep only
	 * stores it, and Show overwrites it.
	 */
	private int mStep = 0;

	/**
	 * 
	 * @param activity
	 *            -
	 * @param listener
	 *            - 引导中按钮的点击回调
	 */
	public UserTipPopup(Activity activity, OnClickListener listener) {
		mActivity = activity;
		mOnClickListener = listener;
		// Inflated once with no parent and reused as the content of every popup that Show creates.
		mMainTipView = mActivity.getLayoutInflater().inflate(
				R.layout.layout_main_tip, null);
		mLayout = (LinearLayout) mMainTipView
				.findViewById(R.id.layout_main_tip);
		mLayoutStepOne = (RelativeLayout) mMainTipView
				.findViewById(R.id.layout_step_first);
		mLayoutStepTwo = (RelativeLayout) mMainTipView
				.findViewById(R.id.layout_step_two);
		mImageViewCircle = (ImageView) mMainTipView
				.findViewById(R.id.imageview_circle);
		mImageViewRect = (ImageView) mMainTipView
				.findViewById(R.id.imageview_rect);
	}

	public void SetStep(int iStep) {
		mStep = iStep;
	}

	public int GetStep() {
		return mStep;
	}

	/**
	 * 显示用户引导
	 * 
	 * @param parentView
	 *            - 父视图
	 * @param iStep
	 *            - 显示第几个步骤
	 */
	public void Show(final View parentView, int iStep) {
		// A null parent does nothing. If the popup is showing on the same step it is left alone;
		// on another step it is dismissed and the time check is skipped. Otherwise the tip is
		// suppressed while less than USERTIP_SHOWTIME_SPAN has passed since the stored time, and a
		// stored time of 0 or less lets it show.
		if (parentView == null) {
			return;
		} else if (IsShowing()) {
			if (mStep == iStep) {
				return;
			} else {
				mPopupWindow.dismiss();
			}
		} else {
			long lLastShowTime = CacheFile.GetTipInfoLastShowTime(mActivity);
			if (lLastShowTime > 0) {
				long lNow = System.currentTimeMillis();
				if (lNow - lLastShowTime < Constants.USERTIP_SHOWTIME_SPAN)
					return;
			}
		}
		// Stored before posting, so GetStep and later Show calls see the new step before the
		// runnable runs.
		mStep = iStep;

		parentView.post(new Runnable() {
			@Override
			public void run() {
				// The runnable runs later on the parent view's queue, so a popup shown in the
				// meantime is dismissed before a new one replaces the field.
				if (IsShowing()) {
					mPopupWindow.dismiss();
				}
				// 设置各控件的点击事件
				mImageViewCircle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnClickListener != null) {
							mOnClickListener.OnAddButtonClick();
						}
					}
				});
				mImageViewRect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnClickListener != null) {
							mOnClickListener.OnAddShareButtonClick();
						}
					}
				});

				// Kept in mDm because TransBackground reads it to size its bitmap.
				mDm = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay()
						.getMetrics(mDm);
				// 计算状态栏的高度
				Rect frame = new Rect();
				mActivity.getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);

				// The top of the visible frame is used as the status bar height. The popup is that
				// much shorter than the screen and is shown that far down.
				int statusBarHeight = frame.top;
				mPopupWindow = new PopupWindow(mMainTipView, mDm.widthPixels,
						mDm.heightPixels - statusBarHeight, true);
				mPopupWindow.setTouchable(true);
				mPopupWindow.setFocusable(true);
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.getContentView().setOnKeyListener(
						new View.OnKeyListener() {

							@Override
							public boolean onKey(View v, int keyCode,
									KeyEvent event) {
								// Only Back stores the close time that Show checks. Returning
								// false lets the key event go on to other handlers.
								if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
									CacheFile.SetTipInfoLastShowTime(mActivity,
											System.currentTimeMillis());
									mPopupWindow.dismiss();
								}
								return false;
							}
						});

				if (mStep == 0) {
					mLayoutStepOne.setVisibility(View.VISIBLE);
					mLayoutStepTwo.setVisibility(View.GONE);
					RelativeLayout.LayoutParams transParams = (RelativeLayout.LayoutParams) mImageViewCircle
							.getLayoutParams();
					int iWidth = transParams.width;
					int iHeight = transParams.height;
					// Builds the hole in pixels from the circle image's layout params, measured
					// from the right edge. For example, a screen 1080 wide with rightMargin 20,
					// width 100 and topMargin 30 gives Rect(960, 30, 1060, 130), and radii of half
					// the width and height make it an ellipse.
					Rect rect = new Rect(mDm.widthPixels
							- transParams.rightMargin - iWidth,
							transParams.topMargin, mDm.widthPixels
									- transParams.rightMargin,
							transParams.topMargin + iHeight);
					TransBackground(mMainTipView, rect, rect.width() / 2,
							rect.height() / 2,
							mActivity.getResources().getColor(
									R.color.tip_trans_background));
				} else {
					mLayoutStepOne.setVisibility(View.GONE);
					mLayoutStepTwo.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams transParams = (RelativeLayout.LayoutParams) mImageViewRect
							.getLayoutParams();
					int iWidth = transParams.width;
					int iHeight = transParams.height;
					// Uses the same right-anchored rectangle as step 0, moved down by 5dp rounded
					// to pixels. At density 3, (int)(15 + 0.5) gives 15 pixels, and the corner
					// radii are width/8 on both axes.
					Rect rect = new Rect(mDm.widthPixels
							- transParams.rightMargin - iWidth,
							transParams.topMargin
									+ (int) (5 * mDm.density + 0.5f),
							mDm.widthPixels - transParams.rightMargin,
							transParams.topMargin + iHeight
									+ (int) (5 * mDm.density + 0.5f));
					TransBackground(mMainTipView, rect, rect.width() / 8,
							rect.width() / 8,
							mActivity.getResources().getColor(
									R.color.translucent));
				}
				// TOP|RIGHT with a y offset of statusBarHeight places the popup just below the
				// status bar, against the right edge.
				mPopupWindow.showAtLocation(parentView, Gravity.TOP
						| Gravity.RIGHT, 0, statusBarHeight);
			}
		});
	}

	/**
	 * 用户引导是否显示中
	 */
	public boolean IsShowing() {
		// Still null until the first runnable posted by Show has run.
		if (mPopupWindow == null) {
			return false;
		} else
			return mPopupWindow.isShowing();
	}

	/**
	 * 隐藏
	 */
	public void Hidden() {
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}


	/**
	 * 给view的背景图做透明处理
	 * 
	 * @param view
	 * @param transRect
	 */
	public void TransBackground(View view, Rect transRect, int rx, int ry,
			int transColor) {

		// Sized from mDm, so Show must fill mDm before calling this method.
		int iHeight = mDm.heightPixels;
		int iWidth = mDm.widthPixels;
		int backgroundColor = mActivity.getResources().getColor(
				R.color.tip_background);

		Bitmap backgroundBit = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(backgroundBit);
		canvas.drawColor(backgroundColor);

		Paint paint = new Paint();
		paint.setColor(transColor);
		// SRC replaces the background pixels inside the shape with transColor instead of blending
		// over them, so a translucent colour leaves a see-through hole.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// A zero radius on either axis draws a sharp-cornered rectangle.
		if (rx == 0 || ry == 0) {
			canvas.drawRect(transRect, paint);
		} else {
			canvas.drawRoundRect(new RectF(transRect), rx, ry, paint);
		}
		Drawable background = new BitmapDrawable(backgroundBit);
		view.setBackgroundDrawable(background);
	}

}
