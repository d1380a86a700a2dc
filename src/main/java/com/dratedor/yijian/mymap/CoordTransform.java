/*
 * Converts latitude and longitude between the three coordinate types Typedef names WGS84, GCJ02
 * and BD09. convertGeoPt dispatches on the coorType of the source and target points, copies for
 * matching types and chains through GCJ02 where there is no direct formula: WGS84 to BD09 runs
 * Wgs2Gcj then Gcj2Bd, BD09 to WGS84 runs Bd2Gcj then Gcj2Wgs. Results go into the caller's target
 * point, whose coorType is left as it was. Coordinates that MapUtil.isCoordValid rejects produce
 * 360.0 in both target fields as a marker.
 */
package com.dratedor.yijian.mymap;

import com.dratedor.yijian.Typedef;

public class CoordTransform {
	private static double pi = 3.14159265358979324;
	/**
	 * Scales the small angle and radius perturbations in Gcj2Bd and Bd2Gcj.
	 */
	private static double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
	
	/**
	 * a and ee set the scale in Wgs2Gcj that turns the offsets from transformLat and transformLon
	 * into degrees.
	 */
	private static double a = 6378245.0;
	private static double ee = 0.00669342162296594323;
	
	
	
	// coordinate types: 1 = WGS84, 2 = GCJ02, 4 = BD09
	public static void convertGeoPt(MyGeoPoint GpFrom, MyGeoPoint GpTo) {
		
		// A null on either side returns without writing anything.
		if(null == GpFrom || null == GpTo) return;
		
		if(!MapUtil.isCoordValid(GpFrom.dGeoPtLat, GpFrom.dGeoPtLon)) {
			GpTo.dGeoPtLat = 360.0;
			GpTo.dGeoPtLon = 360.0;
			return;
		}
		
		// An unknown source or target type leaves GpTo unchanged.
		switch(GpFrom.coorType) {
		case Typedef.CoorType_WGS84:
			switch(GpTo.coorType) {
			case Typedef.CoorType_WGS84:
				GpTo.dGeoPtLat = GpFrom.dGeoPtLat;
				GpTo.dGeoPtLon = GpFrom.dGeoPtLon;
				break;
			case Typedef.CoorType_GCJ02:
				Wgs2Gcj(GpFrom, GpTo);				
				break;
			case Typedef.CoorType_BD09:
				Wgs2Bd(GpFrom, GpTo);
				break;
			default:
				break;
			}
			break;
		case Typedef.CoorType_GCJ02:
			switch(GpTo.coorType) {
			case Typedef.CoorType_WGS84:
				Gcj2Wgs(GpFrom, GpTo);
				break;
			case Typedef.CoorType_GCJ02:
				GpTo.dGeoPtLat = GpFrom.dGeoPtLat;
				GpTo.dGeoPtLon = GpFrom.dGeoPtLon;
				break;
			case Typedef.CoorType_BD09:
				Gcj2Bd(GpFrom, GpTo);
				break;
			default:
				break;
			}
			break;
		case Typedef.CoorType_BD09:
			switch(GpTo.coorType) {
			case Typedef.CoorType_WGS84:
			{
				MyGeoPoint GpGcj = new MyGeoPoint(Typedef.CoorType_GCJ02);
				Bd2Gcj(GpFrom, GpGcj);
				Gcj2Wgs(GpGcj, GpTo);
			}
				break;
			case Typedef.CoorType_GCJ02:
				Bd2Gcj(GpFrom, GpTo);
				break;
			case Typedef.CoorType_BD09:
				GpTo.dGeoPtLat = GpFrom.dGeoPtLat;
				GpTo.dGeoPtLon = GpFrom.dGeoPtLon;
				break;
			default:
				break;
			}
			break;
		}
	}
	
	public static void Wgs2Gcj(MyGeoPoint GpWgs, MyGeoPoint GpGcj) {
		
		if(!MapUtil.isCoordValid(GpWgs.dGeoPtLat, GpWgs.dGeoPtLon)) {
			GpGcj.dGeoPtLat = 360.0;
			GpGcj.dGeoPtLon = 360.0;
			return;
		}
		
		
		// Points outside the outOfChina box are copied unchanged, e.g. longitude 139.7 is above
		// 137.8347.
		if (outOfChina(GpWgs.dGeoPtLat, GpWgs.dGeoPtLon)) {
			GpGcj.dGeoPtLat = GpWgs.dGeoPtLat;
			GpGcj.dGeoPtLon = GpWgs.dGeoPtLon;
		} else {
			
			// Both offsets are computed from the point's distance to longitude 105 and latitude
			// 35, with x as the longitude difference and y as the latitude difference.
			double dLat = transformLat(GpWgs.dGeoPtLon - 105.0, GpWgs.dGeoPtLat - 35.0);
			double dLon = transformLon(GpWgs.dGeoPtLon - 105.0, GpWgs.dGeoPtLat - 35.0);
			
			double radLat = GpWgs.dGeoPtLat / 180.0 * pi;
			double magic = Math.sin(radLat);
			magic = 1 - ee * magic * magic;
			double sqrtMagic = Math.sqrt(magic);
			// magic and sqrtMagic give the radii of curvature along the meridian and the parallel
			// at this latitude, which turn the two offsets into degree deltas.
			dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
			dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);	
			
			GpGcj.dGeoPtLat = GpWgs.dGeoPtLat + dLat;
			GpGcj.dGeoPtLon = GpWgs.dGeoPtLon + dLon;
		}
	}
	
	public static void Gcj2Wgs(MyGeoPoint GpGcj, MyGeoPoint GpWgs) {
		
		if(!MapUtil.isCoordValid(GpGcj.dGeoPtLat, GpGcj.dGeoPtLon)) {
			GpWgs.dGeoPtLat = 360.0;
			GpWgs.dGeoPtLon = 360.0;
			return;
		}
		
		// Approximates the inverse by running Wgs2Gcj on the GCJ02 point and subtracting that
		// shift once, giving 2*gcj minus shifted(gcj); outside the box the shift is zero and the
		// output equals the input.
		MyGeoPoint GpGcj2 = new MyGeoPoint(Typedef.CoorType_GCJ02); 
		Wgs2Gcj(GpGcj, GpGcj2);
		
		GpWgs.dGeoPtLat = GpGcj.dGeoPtLat + (GpGcj.dGeoPtLat - GpGcj2.dGeoPtLat);
		GpWgs.dGeoPtLon = GpGcj.dGeoPtLon + (GpGcj.dGeoPtLon - GpGcj2.dGeoPtLon);
		
		return;
	}

	/**
	 * Bounds are a latitude and longitude box; values exactly on an edge count as inside.
	 */
	private static boolean outOfChina(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347) {
			return true;
		}
		if (lat < 0.8293 || lat > 55.8271) {
			return true;
		}
		return false;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}
	
	public static void Wgs2Bd(MyGeoPoint GpWgs, MyGeoPoint GpBd) {
		// Wgs2Bd has no validity check of its own; Wgs2Gcj writes the 360.0 marker for invalid
		// input, and Gcj2Bd then checks that intermediate point.
		MyGeoPoint GpGcj = new MyGeoPoint(Typedef.CoorType_GCJ02);
		
		Wgs2Gcj(GpWgs, GpGcj);
		
		Gcj2Bd(GpGcj, GpBd);
	}
	
	public static void Gcj2Bd(MyGeoPoint GpGcj, MyGeoPoint GpBd) {
		
		if(!MapUtil.isCoordValid(GpGcj.dGeoPtLat, GpGcj.dGeoPtLon)) {
			GpBd.dGeoPtLat = 360.0;
			GpBd.dGeoPtLon = 360.0;
			return;
		}
		
		// x is longitude and y is latitude; the point is taken in polar form about 0,0, its radius
		// and angle are nudged, and the fixed 0.0065 and 0.006 offsets are added.
		double x = GpGcj.dGeoPtLon;
		double y = GpGcj.dGeoPtLat;
		
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
		
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
		
		GpBd.dGeoPtLon = z * Math.cos(theta) + 0.0065;
		GpBd.dGeoPtLat = z * Math.sin(theta) + 0.006;
		
		return;
	}

	public static void Bd2Gcj(MyGeoPoint GpBd, MyGeoPoint GpGcj) {
		
		if(!MapUtil.isCoordValid(GpBd.dGeoPtLat, GpBd.dGeoPtLon)) {
			GpGcj.dGeoPtLat = 360.0;
			GpGcj.dGeoPtLon = 360.0;
			return;
		}
		
		// Reverses Gcj2Bd: the fixed offsets come off first, then the opposite nudges, which are
		// computed from the shifted values, so a round trip is only approximate.
		double x = GpBd.dGeoPtLon - 0.0065;
		double y = GpBd.dGeoPtLat - 0.006;
		
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
		
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
		
		GpGcj.dGeoPtLon = z * Math.cos(theta);
		GpGcj.dGeoPtLat = z * Math.sin(theta);
		
		return;
	}
	
}
