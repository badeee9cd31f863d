/*
 * Callable that fetches the stop locations of one route from BusDataLoader2, so BusPositionService
 * can load several routes in parallel.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class RouteStopsTask implements Callable {
	final BusPositionService positionService;
	public RouteStopsTask(  BusPositionService positionService, String routeId) {
	  this.positionService = positionService;
	  this.routeId = routeId;
	}
	
	public ArrayList fetchStops() {
		return BusDataLoader2.getRouteStops( routeId  );
	}
	
	public Object call() {
		return fetchStops();
	}

	String routeId;

}
