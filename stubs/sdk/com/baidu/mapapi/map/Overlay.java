// Stand-in for the Baidu map SDK (not served here): something added to a BaiduMap; removing it twice is harmless.
package com.baidu.mapapi.map;

public abstract class Overlay {
	BaiduMap mMap;

	public void remove() {
		if (mMap != null) {
			mMap.RemoveOverlay(this);
			mMap = null;
		}
	}
}
