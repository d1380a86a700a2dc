// Stand-in for the Baidu search SDK (not served here): geocodes over the stand-in place list, answering later on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.StubPlaces;

public class GeoCoder {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;
	private boolean bDestroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/** Found when a place of the city has the address, or a name, containing the given text. */
	public boolean geocode(GeoCodeOption option) {
		if (bDestroyed) {
			return false;
		}
		boolean bFound = false;
		for (StubPlaces.Place place : StubPlaces.PLACES) {
			if (option.mAddress != null && !option.mAddress.isEmpty() && StubPlaces.SameCity(option.mCity, place.city)
					&& (place.address.contains(option.mAddress) || place.name.contains(option.mAddress))) {
				bFound = true;
				break;
			}
		}
		final GeoCodeResult result = new GeoCodeResult(bFound);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	/** The asked point with the address of the nearest stand-in place. */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (bDestroyed) {
			return false;
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.mLocation,
				StubPlaces.IsValid(option.mLocation) ? StubPlaces.Nearest(option.mLocation).address : null);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetReverseGeoCodeResult(result);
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
