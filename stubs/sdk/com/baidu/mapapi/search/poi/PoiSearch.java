// Stand-in for the Baidu search SDK (not served here): searches the stand-in place list in a city and answers later on the main looper.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.StubPlaces;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener mListener;
	private boolean bDestroyed;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		mListener = listener;
	}

	/** Places of the option's city whose name contains its keyword. */
	public boolean searchInCity(PoiCitySearchOption option) {
		if (bDestroyed) {
			return false;
		}
		List<PoiInfo> pois = new ArrayList<PoiInfo>();
		for (StubPlaces.Place place : StubPlaces.Match(option.mCity, option.mKeyword)) {
			PoiInfo info = new PoiInfo();
			info.name = place.name;
			info.uid = Integer.toHexString(place.address.hashCode());
			info.address = place.address;
			info.city = place.city;
			info.type = PoiInfo.POITYPE.POINT;
			info.location = place.location;
			pois.add(info);
		}
		final PoiResult result = new PoiResult(pois.isEmpty() ? null : pois);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		bDestroyed = true;
		mListener = null;
	}
}
