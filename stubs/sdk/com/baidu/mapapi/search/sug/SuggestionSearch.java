// Stand-in for the Baidu search SDK (not served here): suggests stand-in place names containing the keyword, the option's city first, answering later on the main looper.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.StubPlaces;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetSuggestionResultListener mListener;
	private boolean bDestroyed;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		mListener = listener;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		if (bDestroyed) {
			return false;
		}
		List<SuggestionResult.SuggestionInfo> inCity = new ArrayList<SuggestionResult.SuggestionInfo>();
		List<SuggestionResult.SuggestionInfo> others = new ArrayList<SuggestionResult.SuggestionInfo>();
		for (StubPlaces.Place place : StubPlaces.Match(null, option.mKeyword)) {
			SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
			info.key = place.name;
			info.city = place.city;
			info.district = place.district;
			(StubPlaces.SameCity(option.mCity, place.city) ? inCity : others).add(info);
		}
		inCity.addAll(others);
		final SuggestionResult result = new SuggestionResult(inCity.isEmpty() ? null : inCity);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetSuggestionResult(result);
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
