/*
 * Wraps the Baidu location SDK's LocationClient: the client is built and started lazily, each
 * BDLocation it delivers is turned into a MyLocation in BD09 coordinates, and the result goes to
 * one registered NetWorkLocationListener. initLocator must run before start or the first
 * requestLocation, since the scan span is read only when the client is built. start, stop and
 * requestLocation are synchronized on the instance, and stop discards the client so the next start
 * builds a fresh one with the current span.
 */
package com.dratedor.yijian.mymap;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaiduNetworkLocator {
	
	private static final String TAG = "NetworkLocator";

	private LocationClient mLocationClient = null;
	private NetLocListener myListener = null;
	private NetWorkLocationListener mNetWorkLocationListener = null;
	private MainApplication mApp = null;
	private Context mCtx = null;
	
	/**
	 * Passed to setScanSpan when the client is built; 0 unless initLocator sets it.
	 */
	private int mScanSpan = 0;
	
	public BaiduNetworkLocator(Context context) {
		this.mCtx = context;
		mApp = (MainApplication)this.mCtx.getApplicationContext();
		this.myListener = new NetLocListener();
	}
	
	public void initLocator(int nScanSpan) {
		this.mScanSpan = nScanSpan;
	}
	
	/**
	 * With no client yet, start builds and starts one before the request; the SDK's return code is
	 * passed back unchanged.
	 */
	public synchronized int requestLocation() {
		
		int nRet = 0;
		
		if(this.mLocationClient != null) {
			
			nRet = this.mLocationClient.requestLocation();
		}
		else {
			this.start();
			nRet = this.mLocationClient.requestLocation();
		}
		
		return nRet;
	}
	
	/**
	 * Not null-checked, so it throws NullPointerException before start or after stop, when the
	 * field is null.
	 */
	public boolean isStarted() {
		return mLocationClient.isStarted();
	}
	
	public synchronized void start() {
		if(mLocationClient == null) {
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			option.setCoorType("bd09ll");
			option.setScanSpan(this.mScanSpan);
			option.setIsNeedAddress(false);
			option.setNeedDeviceDirect(false);

			// The client is built on the application context, not the context given to the
			// constructor.
			this.mLocationClient = new LocationClient(mApp);

			this.mLocationClient.setLocOption(option);
			this.mLocationClient.registerLocationListener(myListener);
			// Requires mApp.mLogPrinter to be non-null, as do the log calls in stop.
			mApp.mLogPrinter.P(TAG, "Register network loc listener");
			
			this.mLocationClient.start();

			Log.i(TAG, "NetWork locator Start");
			mApp.mLogPrinter.P(TAG, "Network locator Start");
		}
	}
	
	public synchronized void stop() {
		if(this.mLocationClient != null) {
			// Unregistering and nulling the field lets a later start register the same listener on
			// a new client.
			this.mLocationClient.unRegisterLocationListener(myListener);
			mApp.mLogPrinter.P(TAG, "UnRegister network loc listener");
			this.mLocationClient.stop();
			this.mLocationClient = null;
				
			Log.i(TAG, "Network locator stop");
			mApp.mLogPrinter.P(TAG, "Network locator stop");
		}
	}
	
	public void setOnNetworkLocListener(NetWorkLocationListener networkLocListener) {
		this.mNetWorkLocationListener = networkLocListener;
	}
	
	/**
	 * Null locations are dropped, and results are discarded while no NetWorkLocationListener is
	 * set; onReceivePoi also copies the address string into poiStr.
	 */
	public class NetLocListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
	        if (location == null){
	            return;
	        }
	        
			MyLocation mLocation = ConvertFromBDLocation(location);
			
			if(mLocation != null) {
	            if(mNetWorkLocationListener != null) {
	            	mNetWorkLocationListener.onReceiveNetworkLoc(mLocation);
	            }	
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
	        if (poiLocation == null){
	            return ;
	        }
	        
	        MyLocation mPoiLocation = ConvertFromBDLocation(poiLocation);
	        
	        if(mPoiLocation != null) {
		        mPoiLocation.poiStr = poiLocation.getAddrStr();
		        
	            if(mNetWorkLocationListener != null) {
	            	mNetWorkLocationListener.onReceiveNetworkPoi(mPoiLocation);
	            }	        
	        }
		}	
	}
	
	public interface NetWorkLocationListener {
		public void onReceiveNetworkLoc(MyLocation mLocation);
		public void onReceiveNetworkPoi(MyLocation mLocation);
	}
	
	private MyLocation ConvertFromBDLocation(BDLocation location) {
		
		MyLocation mLocation = null;
		
		if(location != null) {
		
			mLocation = new MyLocation();
				
			// The time string includes milliseconds, e.g. a conversion at 10:15:30.250 gives "...
			// 10:15:30 250".
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
			Date dt = new Date();
			Log.i(TAG, "timeSec = " + (dt.getTime()/1000));
			// The id is the device clock in seconds modulo 100000: 1234567890 seconds gives id
			// 67890, so ids repeat every 100000 seconds and two fixes in the same second share
			// one.
			mLocation.id = (int)((dt.getTime()/1000) % 100000);
			Log.i(TAG, "locId = " + mLocation.id);
			// The time is the device clock at conversion, not a time taken from the SDK fix.
			mLocation.time = df.format(dt);
			mLocation.locType = location.getLocType();
			// coordinate type 4 = BD09
			mLocation.BDPt = new MyGeoPoint(location.getLatitude(), location.getLongitude(), Typedef.CoorType_BD09, null);
			mLocation.altitude = location.getAltitude();
			mLocation.Radius = location.getRadius();
			mLocation.addrStr = location.getAddrStr();
			mLocation.city = location.getCity();
			mLocation.cityCode = location.getCityCode();
			mLocation.direction = location.getDirection();
			mLocation.coorType = Typedef.CoorType_BD09;
			mLocation.floor = location.getFloor();
			
		    mLocation.province = location.getProvince();
			mLocation.satelliteNumber = location.getSatelliteNumber();
			mLocation.street = location.getStreet();
			mLocation.streetNumber = location.getStreetNumber();
			mLocation.speed = location.getSpeed();	
			mLocation.district = location.getDistrict();

		}
		return mLocation;
	}
}
