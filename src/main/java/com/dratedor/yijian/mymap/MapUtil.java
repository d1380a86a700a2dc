package com.dratedor.yijian.mymap;

public class MapUtil {
	private static final double EARTH_RADIUS = 6378137.0;

	public static boolean isCoordValid(double dLat, double dLon) {
		return dLat >= -90.0 && dLat <= 90.0 && dLon >= -180.0 && dLon <= 180.0;
	}

	/**
	 * Great-circle distance in metres; the second point is taken in the first one's coordinate
	 * type. -1 when either point is missing or invalid.
	 */
	public static long getDistance(MyGeoPoint pt1, MyGeoPoint pt2) {
		if (pt1 == null || pt2 == null || !pt1.isValid() || !pt2.isValid())
			return -1;
		MyGeoPoint pt = pt2;
		if (pt2.coorType != pt1.coorType) {
			pt = new MyGeoPoint(pt1.coorType);
			CoordTransform.convertGeoPt(pt2, pt);
		}
		double lat1 = Math.toRadians(pt1.dGeoPtLat), lat2 = Math.toRadians(pt.dGeoPtLat);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
				* Math.pow(Math.sin(Math.toRadians(pt.dGeoPtLon - pt1.dGeoPtLon) / 2), 2);
		return Math.round(2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a))));
	}
}
