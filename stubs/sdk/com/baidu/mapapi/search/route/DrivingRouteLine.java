// Stand-in for the Baidu search SDK (not served here): a driving route.
package com.baidu.mapapi.search.route;

public class DrivingRouteLine extends RouteLine<DrivingRouteLine.DrivingStep> {
	DrivingRouteLine(RouteNode starting, RouteNode terminal, int distance, int duration, DrivingStep step) {
		super(starting, terminal, distance, duration, step);
	}

	public static class DrivingStep extends RouteStep {
		DrivingStep(RouteNode entrance, RouteNode exit, int distance, String instructions) {
			super(entrance, exit, distance, instructions);
		}
	}
}
