// Stand-in for the Baidu search SDK (not served here): a planned route, metres and seconds.
package com.baidu.mapapi.search.route;

import java.util.ArrayList;
import java.util.List;

public class RouteLine<T extends RouteStep> {
	private final RouteNode mStarting, mTerminal;
	private final int mDistance, mDuration;
	private final List<T> mSteps = new ArrayList<T>();

	RouteLine(RouteNode starting, RouteNode terminal, int distance, int duration, T step) {
		mStarting = starting;
		mTerminal = terminal;
		mDistance = distance;
		mDuration = duration;
		mSteps.add(step);
	}

	public RouteNode getStarting() {
		return mStarting;
	}

	public RouteNode getTerminal() {
		return mTerminal;
	}

	public int getDistance() {
		return mDistance;
	}

	public int getDuration() {
		return mDuration;
	}

	public List<T> getAllStep() {
		return mSteps;
	}
}
