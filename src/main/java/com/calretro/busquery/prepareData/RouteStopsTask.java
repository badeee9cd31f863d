package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class RouteStopsTask implements Callable {
	final BusPositionService positionService;
	public RouteStopsTask(  BusPositionService self, String route) {
	  positionService = self;
	  routeId = route;
	}
	
	public ArrayList fetchStops() {
        ArrayList<LocationInfo> locations = null;
        locations =   BusDataLoader2.getRouteStops( routeId  );
		return locations;
	}
	
	public Object call() {
		return fetchStops();
	}

	String routeId;

}
