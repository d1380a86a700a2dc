// Stand-in for the Baidu map SDK (not served here): an empty ViewGroup holding one BaiduMap; taps on it reach the map's listeners.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap mMap;
	private final GestureDetector mGestureDetector;
	private boolean bAttached;

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		mMap = new BaiduMap(this);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				mMap.Tap(new Point((int) e.getX(), (int) e.getY()));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				mMap.LongPress(new Point((int) e.getX(), (int) e.getY()));
			}
		});
	}

	public BaiduMap getMap() {
		return mMap;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		mMap.clear();
	}

	/** The map "loads" after the first attach, reported later from the main looper as the SDK does. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!bAttached) {
			bAttached = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mMap.Loaded();
				}
			});
		}
	}

	/** Like the SDK's map it takes all the room its parent offers, whatever its layout params say. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
