// Stand-in for the Baidu search SDK (not served here): one place in a search answer.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public enum POITYPE {
		POINT(0);

		private final int mInt;

		POITYPE(int i) {
			mInt = i;
		}

		public int getInt() {
			return mInt;
		}
	}

	public String name;
	public String uid;
	public String address;
	public String city;
	public String phoneNum;
	public String postCode;
	public POITYPE type;
	public LatLng location;
	public boolean hasCaterDetails;
}
