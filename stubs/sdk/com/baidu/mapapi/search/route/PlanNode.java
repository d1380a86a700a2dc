// Stand-in for the Baidu search SDK (not served here): a route end, by point or by a stand-in place name.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.StubPlaces;

import java.util.List;

public class PlanNode {
	private final LatLng mLocation;
	private final String mCity, mName;

	private PlanNode(LatLng location, String city, String name) {
		mLocation = location;
		mCity = city;
		mName = name;
	}

	public static PlanNode withLocation(LatLng location) {
		return new PlanNode(location, null, null);
	}

	public static PlanNode withCityNameAndPlaceName(String city, String name) {
		return new PlanNode(null, city, name);
	}

	/** The point, or null when it is invalid or no place has the name. */
	LatLng Resolve() {
		if (mName == null) {
			return StubPlaces.IsValid(mLocation) ? mLocation : null;
		}
		List<StubPlaces.Place> places = StubPlaces.Match(mCity, mName);
		return places.isEmpty() ? null : places.get(0).location;
	}
}
