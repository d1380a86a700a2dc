// Stand-in for the Baidu location SDK (not served here): takes fixes from Android's network provider and hands them on as BDLocations.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager mLocationManager;
	private LocationClientOption mOption = new LocationClientOption();
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean bStarted;

	// separate listeners, as registering one listener again replaces its earlier request
	private final LocationListener mUpdatesListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Report(location);
		}
	};
	private final LocationListener mOnceListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Report(location);
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public boolean isStarted() {
		return bStarted;
	}

	/** With a scan span of 1000 ms or more fixes keep coming at that interval, else one comes. */
	@SuppressWarnings("MissingPermission")
	public void start() {
		if (bStarted) {
			return;
		}
		bStarted = true;
		if (mOption.mScanSpan >= 1000) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mOption.mScanSpan, 0, mUpdatesListener, Looper.getMainLooper());
		} else {
			requestLocation();
		}
	}

	public void stop() {
		bStarted = false;
		mLocationManager.removeUpdates(mUpdatesListener);
		mLocationManager.removeUpdates(mOnceListener);
	}

	/** Asks for one fix: 0 when asked, 1 when not started, 2 when nobody listens. */
	@SuppressWarnings({ "MissingPermission", "deprecation" })
	public int requestLocation() {
		if (!bStarted) {
			return 1;
		}
		if (mListeners.isEmpty()) {
			return 2;
		}
		mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mOnceListener, Looper.getMainLooper());
		return 0;
	}

	private void Report(Location location) {
		BDLocation bdLocation = new BDLocation();
		bdLocation.mLocType = BDLocation.TYPE_NETWORK;
		double[] pt = Convert(location.getLatitude(), location.getLongitude(), "bd09ll".equals(mOption.mCoorType));
		bdLocation.mLatitude = pt[0];
		bdLocation.mLongitude = pt[1];
		bdLocation.mAltitude = location.getAltitude();
		bdLocation.mRadius = location.getAccuracy();
		bdLocation.mSpeed = location.getSpeed() * 3.6f;
		bdLocation.mDirection = location.getBearing();
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}

	/** WGS-84 to GCJ-02 (inside China), then to BD-09 when asked: the published formulas. */
	private static double[] Convert(double lat, double lon, boolean bBd09) {
		if (lon >= 72.004 && lon <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
			final double a = 6378245.0, ee = 0.00669342162296594323;
			double x = lon - 105.0, y = lat - 35.0;
			double common = 20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI);
			double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
					+ common * 2.0 / 3.0
					+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
					+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
			double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
					+ common * 2.0 / 3.0
					+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
					+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
			double radLat = lat / 180.0 * Math.PI;
			double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
			double sqrtMagic = Math.sqrt(magic);
			lat += (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
			lon += (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		}
		if (bBd09) {
			double xPi = Math.PI * 3000.0 / 180.0;
			double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * xPi);
			double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * xPi);
			lon = z * Math.cos(theta) + 0.0065;
			lat = z * Math.sin(theta) + 0.006;
		}
		return new double[] { lat, lon };
	}
}
