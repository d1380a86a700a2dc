// Stand-in for the Baidu location SDK (not served here): one fix; the stand-in gives no address parts.
package com.baidu.location;

public class BDLocation {
	/** The type of a fix from the network provider. */
	static final int TYPE_NETWORK = 161;

	int mLocType;
	double mLatitude, mLongitude, mAltitude;
	float mRadius, mSpeed, mDirection;

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return mRadius;
	}

	/** km/h */
	public float getSpeed() {
		return mSpeed;
	}

	public float getDirection() {
		return mDirection;
	}

	public int getSatelliteNumber() {
		return 0;
	}

	public String getAddrStr() {
		return null;
	}

	public String getProvince() {
		return null;
	}

	public String getCity() {
		return null;
	}

	public String getCityCode() {
		return null;
	}

	public String getDistrict() {
		return null;
	}

	public String getStreet() {
		return null;
	}

	public String getStreetNumber() {
		return null;
	}

	public String getFloor() {
		return null;
	}
}
