// Stand-in for the Baidu map SDK's overlay helpers (not served here): shows a driving route.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.List;

public class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine mRouteLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine line) {
		mRouteLine = line;
	}

	@Override
	List<OverlayOptions> getOverlayOptions() {
		return RouteOptions(mRouteLine);
	}
}
