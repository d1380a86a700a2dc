package com.dratedor.yijian;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that tells a listener when its size changes after the first layout: a width change
 * is a turn of the screen, a height loss of over a quarter of the screen is the soft keyboard
 * coming up.
 */
public class MainResizeLayout extends LinearLayout {
	private OnResizeListener mOnResizeListener = null;

	public MainResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mOnResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnResizeListener == null || oldw == 0 || oldh == 0) {
			return;
		}
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		boolean bHorizontal = (w != oldw);
		boolean bKeyboardShow = !bHorizontal && h < oldh && (oldh - h) > screenHeight / 4;
		mOnResizeListener.onResize(bHorizontal, bKeyboardShow, w, h);
	}

	public interface OnResizeListener {
		public void onResize(boolean bHorizontal, boolean bKeyboardShow, int w, int h);
	}
}
