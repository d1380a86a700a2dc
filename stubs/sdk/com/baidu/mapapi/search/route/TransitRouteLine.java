// Stand-in for the Baidu search SDK (not served here): a transit route; its steps say how they are travelled.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.VehicleInfo;

public class TransitRouteLine extends RouteLine<TransitRouteLine.TransitStep> {
	TransitRouteLine(RouteNode starting, RouteNode terminal, int distance, int duration, TransitStep step) {
		super(starting, terminal, distance, duration, step);
	}

	public static class TransitStep extends RouteStep {
		public enum TransitRouteStepType {
			BUSLINE, SUBWAY, WAKLING
		}

		private final TransitRouteStepType mType;
		private final VehicleInfo mVehicle;

		TransitStep(RouteNode entrance, RouteNode exit, int distance, String instructions, TransitRouteStepType type, VehicleInfo vehicle) {
			super(entrance, exit, distance, instructions);
			mType = type;
			mVehicle = vehicle;
		}

		public TransitRouteStepType getStepType() {
			return mType;
		}

		/** Null for a walking step. */
		public VehicleInfo getVehicleInfo() {
			return mVehicle;
		}
	}
}
