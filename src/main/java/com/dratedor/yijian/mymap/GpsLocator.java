package com.dratedor.yijian.mymap;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GPS fixes from Android's LocationManager, handed on as MyLocation (type 61, WGS84, speed in
 * km/h). Updates arrive on the main looper, since start and Restart also run on timer threads.
 */
public class GpsLocator {
	private static final String TAG = "GpsLocator";

	private LocationManager mLocationManager = null;
	private GPSLocationListener mGPSLocationListener = null;
	private GpsListener mGpsListener = null;
	private MainApplication mApp = null;

	public GpsLocator(Context context) {
		mApp = (MainApplication) context.getApplicationContext();
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mGpsListener = new GpsListener();
	}

	public void setOnGPSLocationListener(GPSLocationListener gpsLocationListener) {
		mGPSLocationListener = gpsLocationListener;
	}

	public synchronized void start(long lMinTime, float fMinDistance) {
		requestLocationUpdates(lMinTime, fMinDistance);
		Log.i(TAG, "GPS locator start");
	}

	/**
	 * A new request with the same listener replaces the running one, so this also changes the
	 * interval of a started locator.
	 */
	public synchronized void requestLocationUpdates(long lMinTime, float fMinDistance) {
		if (mLocationManager == null) {
			return;
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, lMinTime, fMinDistance,
					mGpsListener, Looper.getMainLooper());
		} catch (Exception e) {
			// no GPS provider or no location permission
			if (mApp.mLogPrinter != null) {
				mApp.mLogPrinter.E(TAG, e);
			}
			e.printStackTrace();
		}
	}

	public synchronized void stop() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mGpsListener);
		}
		Log.i(TAG, "GPS locator stop");
	}

	public synchronized void Restart(long lMinTime, float fMinDistance) {
		stop();
		start(lMinTime, fMinDistance);
	}

	public interface GPSLocationListener {
		public void onReceiveGPSLoc(MyLocation location);
		public void onStatusChanged(String provider, int status, Bundle extras);
		public void onProviderEnabled(String provider);
		public void onProviderDisabled(String provider);
	}

	private class GpsListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (mGPSLocationListener != null) {
				mGPSLocationListener.onReceiveGPSLoc(ConvertFromLocation(location));
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (mGPSLocationListener != null) {
				mGPSLocationListener.onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (mGPSLocationListener != null) {
				mGPSLocationListener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (mGPSLocationListener != null) {
				mGPSLocationListener.onProviderDisabled(provider);
			}
		}
	}

	private MyLocation ConvertFromLocation(Location location) {
		if (location == null) {
			return null;
		}
		MyLocation mLocation = new MyLocation();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		Date dt = new Date();
		mLocation.id = (int) ((dt.getTime() / 1000) % 100000);
		mLocation.time = df.format(dt);
		mLocation.locType = 61;
		// coordinate type 1 = WGS84
		mLocation.WGSPt = new MyGeoPoint(location.getLatitude(), location.getLongitude(), Typedef.CoorType_WGS84, null);
		mLocation.coorType = Typedef.CoorType_WGS84;
		mLocation.altitude = location.getAltitude();
		mLocation.Radius = location.getAccuracy();
		mLocation.direction = location.getBearing();
		mLocation.speed = location.getSpeed() * 3.6f;
		if (location.getExtras() != null) {
			mLocation.satelliteNumber = location.getExtras().getInt("satellites");
		}
		return mLocation;
	}
}
