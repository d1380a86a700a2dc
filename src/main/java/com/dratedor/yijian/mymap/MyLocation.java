package com.dratedor.yijian.mymap;

/**
 * One position fix: the point in each coordinate type, speed in km/h, accuracy radius in metres,
 * the fix time as text and the address parts the locator gives.
 */
public class MyLocation {
	public int id;
	public MyGeoPoint WGSPt;
	public MyGeoPoint GCJPt;
	public MyGeoPoint BDPt;
	public int coorType;
	public int locType;
	public float speed;
	public float Radius;
	public float direction;
	public double altitude;
	public int satelliteNumber;
	public String time;
	public long currentReqInterval;
	public long currentRecvLocInterval;
	public long distanceToLastPoint;
	public boolean isAddrUpdate;
	public String addrStr;
	public String addrWithRadiusStr;
	public String poiStr;
	public String province;
	public String city;
	public String cityCode;
	public String district;
	public String street;
	public String streetNumber;
	public String floor;
}
