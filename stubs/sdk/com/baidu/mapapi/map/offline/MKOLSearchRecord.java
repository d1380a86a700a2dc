// Stand-in for the Baidu map SDK (not served here): a city (type 2) or province (type 1, with child cities) offered for offline use.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int cityType;
	public int size;
	public ArrayList<MKOLSearchRecord> childCities;
}
