// Stand-in for the Baidu search SDK (not served here): an address to geocode.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
	String mAddress;
	String mCity;

	public GeoCodeOption address(String address) {
		mAddress = address;
		return this;
	}

	public GeoCodeOption city(String city) {
		mCity = city;
		return this;
	}
}
