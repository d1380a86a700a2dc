// Stand-in for the Baidu search SDK (not served here): the walking routes found; none gives a null list and an error.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class WalkingRouteResult extends SearchResult {
	private final List<WalkingRouteLine> mLines;

	WalkingRouteResult(WalkingRouteLine line) {
		mLines = line == null ? null : new ArrayList<WalkingRouteLine>();
		if (line == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
		} else {
			mLines.add(line);
		}
	}

	public List<WalkingRouteLine> getRouteLines() {
		return mLines;
	}
}
