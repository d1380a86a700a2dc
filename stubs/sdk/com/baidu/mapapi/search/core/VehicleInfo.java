// Stand-in for the Baidu search SDK (not served here): the bus or train of a transit step.
package com.baidu.mapapi.search.core;

public class VehicleInfo {
	private final String mTitle;

	public VehicleInfo(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}
}
