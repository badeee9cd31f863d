/*
 * Wraps one route's vehicle location query as a Callable, so several routes can be submitted to an
 * executor.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class VehicleLocationTask implements Callable<ArrayList> {
	private String routeId;

	VehicleLocationTask(String routeId) {
		this.routeId = routeId;
	}

	@Override
	public ArrayList call() {
		return BusDataPreparer2.getVehicleLocationsByRoute(routeId);
	}
}
