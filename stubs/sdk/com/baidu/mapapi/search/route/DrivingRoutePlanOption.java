// Stand-in for the Baidu search SDK (not served here): a driving route request.
package com.baidu.mapapi.search.route;

public class DrivingRoutePlanOption {
	PlanNode mFrom, mTo;

	public DrivingRoutePlanOption from(PlanNode from) {
		mFrom = from;
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		mTo = to;
		return this;
	}
}
