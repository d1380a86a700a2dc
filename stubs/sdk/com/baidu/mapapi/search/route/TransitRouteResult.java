// Stand-in for the Baidu search SDK (not served here): the transit routes found; none gives a null list and an error.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class TransitRouteResult extends SearchResult {
	private final List<TransitRouteLine> mLines;

	TransitRouteResult(TransitRouteLine line) {
		mLines = line == null ? null : new ArrayList<TransitRouteLine>();
		if (line == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
		} else {
			mLines.add(line);
		}
	}

	public List<TransitRouteLine> getRouteLines() {
		return mLines;
	}
}
