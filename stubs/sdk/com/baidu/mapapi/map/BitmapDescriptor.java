// Stand-in for the Baidu map SDK (not served here): a marker image; the stand-in holds no pixels, so recycling is a no-op.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}

	public void recycle() {
	}
}
