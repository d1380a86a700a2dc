// Stand-in for the Baidu map SDK's overlay helpers (not served here): shows a walking route.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.WalkingRouteLine;

import java.util.List;

public class WalkingRouteOverlay extends OverlayManager {
	private WalkingRouteLine mRouteLine;

	public WalkingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(WalkingRouteLine line) {
		mRouteLine = line;
	}

	@Override
	List<OverlayOptions> getOverlayOptions() {
		return RouteOptions(mRouteLine);
	}
}
