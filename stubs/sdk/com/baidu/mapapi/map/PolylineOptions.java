// Stand-in for the Baidu map SDK (not served here): describes a line to add.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions width(int width) {
		return this;
	}

	public PolylineOptions points(List<LatLng> points) {
		return this;
	}

	@Override
	Overlay Create() {
		return new Polyline();
	}
}
