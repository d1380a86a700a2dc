package com.dratedor.yijian;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Linear layout that keeps every touch gesture it gets, so a touch listener set on it sees the
 * moves and the release after the press (RouteInfoLayout swipes its route panels with them).
 */
public class TouchableLinearLayout extends LinearLayout {

	public TouchableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}
}
