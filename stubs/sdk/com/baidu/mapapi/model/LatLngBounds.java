// Stand-in for the Baidu map SDK (not served here): the box around some points; an empty one sits at 0,0.
package com.baidu.mapapi.model;

public class LatLngBounds {
	public final LatLng northeast;
	public final LatLng southwest;

	LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public LatLng getCenter() {
		return new LatLng((northeast.latitude + southwest.latitude) / 2, (northeast.longitude + southwest.longitude) / 2);
	}

	public static class Builder {
		private double mNorth = -90, mSouth = 90, mEast = -180, mWest = 180;
		private boolean bEmpty = true;

		public Builder include(LatLng point) {
			mNorth = Math.max(mNorth, point.latitude);
			mSouth = Math.min(mSouth, point.latitude);
			mEast = Math.max(mEast, point.longitude);
			mWest = Math.min(mWest, point.longitude);
			bEmpty = false;
			return this;
		}

		public LatLngBounds build() {
			if (bEmpty) {
				return new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
			}
			return new LatLngBounds(new LatLng(mNorth, mEast), new LatLng(mSouth, mWest));
		}
	}
}
