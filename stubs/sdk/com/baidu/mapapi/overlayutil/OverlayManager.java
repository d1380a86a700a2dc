// Stand-in for the Baidu map SDK's overlay helpers (not served here): a group of overlays added to and removed from a map together.
package com.baidu.mapapi.overlayutil;

import android.graphics.Color;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.RouteLine;
import com.baidu.mapapi.search.route.RouteStep;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	private final BaiduMap mBaiduMap;
	final List<Overlay> mOverlays = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	abstract List<OverlayOptions> getOverlayOptions();

	public final void addToMap() {
		removeFromMap();
		for (OverlayOptions options : getOverlayOptions()) {
			mOverlays.add(mBaiduMap.addOverlay(options));
		}
	}

	public final void removeFromMap() {
		for (Overlay overlay : mOverlays) {
			overlay.remove();
		}
		mOverlays.clear();
	}

	/** Moves the camera to fit this group's markers. */
	public void zoomToSpan() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean bAny = false;
		for (Overlay overlay : mOverlays) {
			if (overlay instanceof Marker) {
				builder.include(((Marker) overlay).getPosition());
				bAny = true;
			}
		}
		if (bAny) {
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
		}
	}

	/** Takes the taps on this group's own markers. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return mOverlays.contains(marker);
	}

	/** A start marker, an end marker and a line through the steps. */
	static List<OverlayOptions> RouteOptions(RouteLine<?> line) {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		if (line != null) {
			List<LatLng> points = new ArrayList<LatLng>();
			for (RouteStep step : line.getAllStep()) {
				points.add(step.getEntrance().getLocation());
				points.add(step.getExit().getLocation());
			}
			options.add(new PolylineOptions().color(Color.argb(178, 0, 78, 255)).width(10).points(points));
			options.add(new MarkerOptions().position(line.getStarting().getLocation()));
			options.add(new MarkerOptions().position(line.getTerminal().getLocation()));
		}
		return options;
	}
}
