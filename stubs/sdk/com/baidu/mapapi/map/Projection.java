// Stand-in for the Baidu map SDK (not served here): Web-Mercator pixels around the status target, rotation ignored.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
	private final BaiduMap mMap;

	Projection(BaiduMap map) {
		mMap = map;
	}

	/** Longitude to a fraction of the world's width. */
	static double X(double lon) {
		return (lon + 180) / 360;
	}

	/** Latitude to a fraction of the world's height, from the top. */
	static double Y(double lat) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Point toScreenLocation(LatLng point) {
		MapStatus status = mMap.getMapStatus();
		double world = 256 * Math.pow(2, status.zoom);
		return new Point((int) Math.round(status.targetScreen.x + (X(point.longitude) - X(status.target.longitude)) * world),
				(int) Math.round(status.targetScreen.y + (Y(point.latitude) - Y(status.target.latitude)) * world));
	}

	public LatLng fromScreenLocation(Point point) {
		MapStatus status = mMap.getMapStatus();
		double world = 256 * Math.pow(2, status.zoom);
		double x = X(status.target.longitude) + (point.x - status.targetScreen.x) / world;
		double y = Y(status.target.latitude) + (point.y - status.targetScreen.y) / world;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new LatLng(lat, x * 360 - 180);
	}
}
