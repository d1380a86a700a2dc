// Stand-in for the Baidu map SDK (not served here): the stand-in map has no controls or gestures to switch.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions zoomGesturesEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions scrollGesturesEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions overlookingGesturesEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions compassEnabled(boolean enabled) {
		return this;
	}
}
