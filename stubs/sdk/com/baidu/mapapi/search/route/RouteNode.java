// Stand-in for the Baidu search SDK (not served here): a point on a route.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class RouteNode {
	private final LatLng mLocation;

	RouteNode(LatLng location) {
		mLocation = location;
	}

	public LatLng getLocation() {
		return mLocation;
	}
}
