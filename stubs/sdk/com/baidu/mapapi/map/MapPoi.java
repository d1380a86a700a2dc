// Stand-in for the Baidu map SDK (not served here): a base-map label; the stand-in map has none to tap.
package com.baidu.mapapi.map;

public final class MapPoi {
	private MapPoi() {
	}
}
