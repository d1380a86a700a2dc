// Stand-in for the Baidu search SDK (not served here): a route is the straight line between its ends, timed at a fixed speed, answered later on the main looper; transit only within the city asked for.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.StubPlaces;
import com.baidu.mapapi.search.core.VehicleInfo;

import java.util.Locale;

public class RoutePlanSearch {
	// assumed speeds, metres per second
	private static final double WALKING_SPEED = 5 / 3.6, TRANSIT_SPEED = 20 / 3.6, DRIVING_SPEED = 40 / 3.6;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener mListener;
	private boolean bDestroyed;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		mListener = listener;
	}

	public boolean walkingSearch(WalkingRoutePlanOption option) {
		if (bDestroyed) {
			return false;
		}
		WalkingRouteLine line = null;
		RouteNode[] ends = Ends(option.mFrom, option.mTo);
		if (ends != null) {
			int distance = Distance(ends);
			line = new WalkingRouteLine(ends[0], ends[1], distance, (int) Math.round(distance / WALKING_SPEED),
					new WalkingRouteLine.WalkingStep(ends[0], ends[1], distance, "步行" + FormatDistance(distance) + "到达终点"));
		}
		final WalkingRouteResult result = new WalkingRouteResult(line);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetWalkingRouteResult(result);
				}
			}
		});
		return true;
	}

	public boolean transitSearch(TransitRoutePlanOption option) {
		if (bDestroyed) {
			return false;
		}
		TransitRouteLine line = null;
		RouteNode[] ends = Ends(option.mFrom, option.mTo);
		if (ends != null && InCity(option.mCity, ends)) {
			int distance = Distance(ends);
			line = new TransitRouteLine(ends[0], ends[1], distance, (int) Math.round(distance / TRANSIT_SPEED),
					new TransitRouteLine.TransitStep(ends[0], ends[1], distance, "乘坐直达公交，行驶" + FormatDistance(distance) + "到达终点",
							TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE, new VehicleInfo("直达公交")));
		}
		final TransitRouteResult result = new TransitRouteResult(line);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetTransitRouteResult(result);
				}
			}
		});
		return true;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		if (bDestroyed) {
			return false;
		}
		DrivingRouteLine line = null;
		RouteNode[] ends = Ends(option.mFrom, option.mTo);
		if (ends != null) {
			int distance = Distance(ends);
			line = new DrivingRouteLine(ends[0], ends[1], distance, (int) Math.round(distance / DRIVING_SPEED),
					new DrivingRouteLine.DrivingStep(ends[0], ends[1], distance, "驾车行驶" + FormatDistance(distance) + "到达终点"));
		}
		final DrivingRouteResult result = new DrivingRouteResult(line);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		bDestroyed = true;
		mListener = null;
	}

	/** Start and end, or null when one is invalid or unknown, or both are the same point. */
	private static RouteNode[] Ends(PlanNode from, PlanNode to) {
		LatLng start = from == null ? null : from.Resolve();
		LatLng end = to == null ? null : to.Resolve();
		if (start == null || end == null || StubPlaces.Distance(start, end) < 1) {
			return null;
		}
		return new RouteNode[] { new RouteNode(start), new RouteNode(end) };
	}

	/** Transit runs within the given city: both ends must lie there (by their nearest stand-in place). */
	private static boolean InCity(String city, RouteNode[] ends) {
		return city != null && !city.trim().isEmpty()
				&& StubPlaces.SameCity(city, StubPlaces.Nearest(ends[0].getLocation()).city)
				&& StubPlaces.SameCity(city, StubPlaces.Nearest(ends[1].getLocation()).city);
	}

	private static int Distance(RouteNode[] ends) {
		return (int) Math.round(StubPlaces.Distance(ends[0].getLocation(), ends[1].getLocation()));
	}

	private static String FormatDistance(int metres) {
		return metres < 1000 ? metres + "米" : String.format(Locale.ROOT, "%.1f公里", metres / 1000.0);
	}
}
