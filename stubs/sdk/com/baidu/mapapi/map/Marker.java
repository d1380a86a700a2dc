// Stand-in for the Baidu map SDK (not served here): a marker keeps the position, title and icon it was given.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private LatLng mPosition;
	private String mTitle;
	private final BitmapDescriptor mIcon;

	Marker(LatLng position, String title, BitmapDescriptor icon) {
		mPosition = position;
		mTitle = title;
		mIcon = icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
