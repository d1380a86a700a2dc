// Stand-in for the Baidu map SDK (not served here): the download state of one city's offline map.
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	public LatLng geoPt;
	public int level;
	public int ratio;
	public int serversize;
	public int size;
	public int status;
	public boolean update;
}
