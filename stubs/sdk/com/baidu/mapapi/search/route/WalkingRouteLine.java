// Stand-in for the Baidu search SDK (not served here): a walking route.
package com.baidu.mapapi.search.route;

public class WalkingRouteLine extends RouteLine<WalkingRouteLine.WalkingStep> {
	WalkingRouteLine(RouteNode starting, RouteNode terminal, int distance, int duration, WalkingStep step) {
		super(starting, terminal, distance, duration, step);
	}

	public static class WalkingStep extends RouteStep {
		WalkingStep(RouteNode entrance, RouteNode exit, int distance, String instructions) {
			super(entrance, exit, distance, instructions);
		}
	}
}
