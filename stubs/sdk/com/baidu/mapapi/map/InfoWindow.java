// Stand-in for the Baidu map SDK (not served here): a view shown over the map at a point.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
	final View mView;

	public InfoWindow(View view, LatLng position, int yOffset) {
		mView = view;
	}
}
