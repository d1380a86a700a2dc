// Stand-in for the Baidu map SDK (not served here): the camera; a built status leaves unset fields NaN or null.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
	public final float zoom;
	public final float overlook;
	public final float rotate;
	public final LatLng target;
	public final Point targetScreen;

	MapStatus(float zoom, float overlook, float rotate, LatLng target, Point targetScreen) {
		this.zoom = zoom;
		this.overlook = overlook;
		this.rotate = rotate;
		this.target = target;
		this.targetScreen = targetScreen;
	}

	public static final class Builder {
		private float mZoom = Float.NaN, mOverlook = Float.NaN, mRotate = Float.NaN;
		private LatLng mTarget;
		private Point mTargetScreen;

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public Builder overlook(float overlook) {
			mOverlook = overlook;
			return this;
		}

		public Builder rotate(float rotate) {
			mRotate = rotate;
			return this;
		}

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder targetScreen(Point targetScreen) {
			mTargetScreen = targetScreen;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(mZoom, mOverlook, mRotate, mTarget, mTargetScreen);
		}
	}
}
