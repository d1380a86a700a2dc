// Stand-in for the Baidu search SDK (not served here): detail searches are never made, so none is produced.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	private PoiDetailResult() {
	}
}
