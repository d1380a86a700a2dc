// Stand-in for the Baidu search SDK (not served here): the driving routes found; none gives a null list and an error.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteResult extends SearchResult {
	private final List<DrivingRouteLine> mLines;

	DrivingRouteResult(DrivingRouteLine line) {
		mLines = line == null ? null : new ArrayList<DrivingRouteLine>();
		if (line == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
		} else {
			mLines.add(line);
		}
	}

	public List<DrivingRouteLine> getRouteLines() {
		return mLines;
	}
}
