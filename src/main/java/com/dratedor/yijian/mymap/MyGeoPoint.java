package com.dratedor.yijian.mymap;

import java.util.Date;

/**
 * A point with its coordinate type (1 = WGS84, 2 = GCJ02, 4 = BD09). A point built from its type
 * alone lies at 360,360, outside any valid coordinate, and is not valid until it is set.
 */
public class MyGeoPoint {
	public double dGeoPtLat = 360.0;
	public double dGeoPtLon = 360.0;
	public int coorType;
	public Date time;

	public MyGeoPoint(int coorType) {
		this.coorType = coorType;
	}

	public MyGeoPoint(double dLat, double dLon, int coorType) {
		this(dLat, dLon, coorType, null);
	}

	public MyGeoPoint(double dLat, double dLon, int coorType, Date time) {
		dGeoPtLat = dLat;
		dGeoPtLon = dLon;
		this.coorType = coorType;
		this.time = time;
	}

	public boolean isValid() {
		return MapUtil.isCoordValid(dGeoPtLat, dGeoPtLon);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MyGeoPoint))
			return false;
		MyGeoPoint pt = (MyGeoPoint) o;
		return dGeoPtLat == pt.dGeoPtLat && dGeoPtLon == pt.dGeoPtLon && coorType == pt.coorType;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(dGeoPtLat).hashCode() * 31 + Double.valueOf(dGeoPtLon).hashCode() + coorType;
	}
}
