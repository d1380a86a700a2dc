// Stand-in for the Baidu map SDK's overlay helpers (not served here): one marker per place of a search answer.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends OverlayManager {
	private PoiResult mPoiResult;

	public PoiOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(PoiResult poiResult) {
		mPoiResult = poiResult;
	}

	public PoiResult getPoiResult() {
		return mPoiResult;
	}

	@Override
	List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		if (mPoiResult != null && mPoiResult.getAllPoi() != null) {
			for (PoiInfo info : mPoiResult.getAllPoi()) {
				options.add(new MarkerOptions().position(info.location).title(info.name));
			}
		}
		return options;
	}

	/** Called with the index in getAllPoi() of the place whose marker was tapped. */
	public boolean onPoiClick(int index) {
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		int index = mOverlays.indexOf(marker);
		return index >= 0 && onPoiClick(index);
	}
}
