// Stand-in for the Baidu search SDK (not served here): one leg of a route, from its entrance to its exit.
package com.baidu.mapapi.search.route;

public class RouteStep {
	private final RouteNode mEntrance, mExit;
	private final int mDistance;
	private final String mInstructions;

	RouteStep(RouteNode entrance, RouteNode exit, int distance, String instructions) {
		mEntrance = entrance;
		mExit = exit;
		mDistance = distance;
		mInstructions = instructions;
	}

	public RouteNode getEntrance() {
		return mEntrance;
	}

	public RouteNode getExit() {
		return mExit;
	}

	public int getDistance() {
		return mDistance;
	}

	public String getInstructions() {
		return mInstructions;
	}
}
