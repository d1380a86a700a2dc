// Stand-in for the Baidu location SDK (not served here): how a LocationClient locates.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Battery_Saving
	}

	String mCoorType = "gcj02";
	int mScanSpan;

	public void setLocationMode(LocationMode mode) {
	}

	/** "bd09ll" gives BD-09 degrees, anything else GCJ-02. */
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	/** Below 1000 ms the client locates once per start or request. */
	public void setScanSpan(int scanSpanMs) {
		mScanSpan = scanSpanMs;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setNeedDeviceDirect(boolean isNeedDeviceDirect) {
	}
}
