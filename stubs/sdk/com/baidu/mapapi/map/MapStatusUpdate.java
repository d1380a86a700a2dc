// Stand-in for the Baidu map SDK (not served here): a camera change, applied over the current status.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
	static final float MIN_ZOOM = 3, MAX_ZOOM = 21;

	private final MapStatus mStatus;
	private final LatLngBounds mBounds;

	MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
		mStatus = status;
		mBounds = bounds;
	}

	/** The fields this update leaves unset keep their current values; bounds are fitted into width x height. */
	MapStatus Apply(MapStatus cur, int width, int height) {
		float zoom = cur.zoom;
		LatLng target = cur.target;
		if (mBounds != null) {
			target = mBounds.getCenter();
			double dx = Math.abs(Projection.X(mBounds.northeast.longitude) - Projection.X(mBounds.southwest.longitude));
			double dy = Math.abs(Projection.Y(mBounds.northeast.latitude) - Projection.Y(mBounds.southwest.latitude));
			if (dx > 0 || dy > 0) {
				// world size at zoom z is 256 * 2^z pixels
				zoom = (float) Math.min(Math.log(width / (256 * dx)), Math.log(height / (256 * dy))) / (float) Math.log(2);
			}
		} else {
			if (!Float.isNaN(mStatus.zoom)) zoom = mStatus.zoom;
			if (mStatus.target != null) target = mStatus.target;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		float overlook = mStatus == null || Float.isNaN(mStatus.overlook) ? cur.overlook : mStatus.overlook;
		float rotate = mStatus == null || Float.isNaN(mStatus.rotate) ? cur.rotate : mStatus.rotate;
		Point screen = mStatus == null || mStatus.targetScreen == null ? cur.targetScreen : new Point(mStatus.targetScreen);
		return new MapStatus(zoom, overlook, rotate, target, screen);
	}
}
