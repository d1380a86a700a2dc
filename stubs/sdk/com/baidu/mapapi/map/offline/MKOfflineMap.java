// Stand-in for the Baidu map SDK (not served here): offers the cities of the stand-in place list and "downloads" them in timed steps on the main looper.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.StubPlaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	private static final int TYPE_DOWNLOAD_UPDATE = 0;
	private static final int DOWNLOADING = 1, SUSPENDED = 3, FINISHED = 4;
	private static final int STEP_RATIO = 20, STEP_MS = 200;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener mListener;
	private final ArrayList<MKOLSearchRecord> mCities = new ArrayList<MKOLSearchRecord>();
	private final ArrayList<MKOLSearchRecord> mTopRecords = new ArrayList<MKOLSearchRecord>();
	private final Map<Integer, MKOLUpdateElement> mElements = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private int mNextID = 100;

	/** One record per city of the place list; cities of a province (read from the address) go under it. */
	public MKOfflineMap() {
		Map<String, MKOLSearchRecord> provinces = new LinkedHashMap<String, MKOLSearchRecord>();
		for (StubPlaces.Place place : StubPlaces.PLACES) {
			if (FindCity(place.city) != null) {
				continue;
			}
			MKOLSearchRecord city = NewRecord(place.city, 2);
			mCities.add(city);
			int iProvince = place.address.indexOf("省");
			if (iProvince < 0) {
				mTopRecords.add(city);
				continue;
			}
			String strProvince = place.address.substring(0, iProvince + 1);
			MKOLSearchRecord province = provinces.get(strProvince);
			if (province == null) {
				province = NewRecord(strProvince, 1);
				province.size = 0;
				province.childCities = new ArrayList<MKOLSearchRecord>();
				provinces.put(strProvince, province);
				mTopRecords.add(province);
			}
			province.childCities.add(city);
			province.size += city.size;
		}
	}

	private MKOLSearchRecord NewRecord(String name, int type) {
		MKOLSearchRecord record = new MKOLSearchRecord();
		record.cityID = mNextID++;
		record.cityName = name;
		record.cityType = type;
		record.size = 8 * 1024 * 1024;
		return record;
	}

	private MKOLSearchRecord FindCity(String name) {
		for (MKOLSearchRecord city : mCities) {
			if (city.cityName.equals(name)) {
				return city;
			}
		}
		return null;
	}

	public void init(MKOfflineMapListener listener) {
		mListener = listener;
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mListener = null;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		return new ArrayList<MKOLSearchRecord>(mTopRecords);
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		return new ArrayList<MKOLSearchRecord>(mCities);
	}

	/** Cities named like the given name, with or without its "市". */
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
		for (MKOLSearchRecord city : mCities) {
			if (name != null && !name.trim().isEmpty() && StubPlaces.SameCity(name, city.cityName)) {
				found.add(city);
			}
		}
		return found;
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return mElements.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(mElements.values());
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		return mElements.get(cityID);
	}

	/** Starts or resumes a city's download; false for an unknown or finished city. */
	public boolean start(int cityID) {
		MKOLSearchRecord city = null;
		for (MKOLSearchRecord c : mCities) {
			if (c.cityID == cityID) {
				city = c;
			}
		}
		if (city == null) {
			return false;
		}
		MKOLUpdateElement element = mElements.get(cityID);
		if (element == null) {
			element = new MKOLUpdateElement();
			element.cityID = cityID;
			element.cityName = city.cityName;
			element.geoPt = Center(city.cityName);
			element.level = 15;
			element.serversize = city.size;
			mElements.put(cityID, element);
		} else if (element.status == FINISHED || element.status == DOWNLOADING) {
			return element.status == DOWNLOADING;
		}
		element.status = DOWNLOADING;
		Step(element);
		return true;
	}

	public void pause(int cityID) {
		MKOLUpdateElement element = mElements.get(cityID);
		if (element != null && element.status == DOWNLOADING) {
			mHandler.removeCallbacksAndMessages(element);
			element.status = SUSPENDED;
			Report(cityID);
		}
	}

	public void remove(int cityID) {
		MKOLUpdateElement element = mElements.remove(cityID);
		if (element != null) {
			mHandler.removeCallbacksAndMessages(element);
		}
	}

	/** Adds STEP_RATIO percent every STEP_MS until the city is finished. */
	private void Step(final MKOLUpdateElement element) {
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				element.ratio = Math.min(100, element.ratio + STEP_RATIO);
				element.size = (int) ((long) element.serversize * element.ratio / 100);
				if (element.ratio == 100) {
					element.status = FINISHED;
				} else {
					Step(element);
				}
				Report(element.cityID);
			}
		}, element, SystemClock.uptimeMillis() + STEP_MS);
	}

	private void Report(int cityID) {
		if (mListener != null) {
			mListener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
		}
	}

	private static LatLng Center(String city) {
		double lat = 0, lon = 0;
		int n = 0;
		for (StubPlaces.Place place : StubPlaces.PLACES) {
			if (place.city.equals(city)) {
				lat += place.location.latitude;
				lon += place.location.longitude;
				n++;
			}
		}
		return new LatLng(lat / n, lon / n);
	}
}
