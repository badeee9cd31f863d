/*
 * Fetches the current bus locations for one route code, choosing the data source by the code's
 * prefix. The checks run in order, so a code starting with "cta" never reaches the later sources,
 * and any code that matches none of them goes to BusDataLoader2.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class RouteLocationsTask implements Callable {
	final BusPositionService positionService;
	public RouteLocationsTask(  BusPositionService positionService, String routeCode) {
	  this.positionService = positionService;
	  this.routeCode = routeCode;
	}
	
	public ArrayList fetchLocations() {
        ArrayList<BusLocationInfo> locations = null;
        if(  routeCode.startsWith("cta") ) {
        	CtaBusDataBuilder builder = new CtaBusDataBuilder();
        	String locs[] = routeCode.split(",");
        	// A "cta" code carries coordinates after commas: "cta,41.9,-87.6" queries near
        	// latitude 41.9 and longitude -87.6. A code with fewer than three fields throws here,
        	// and the caller's Future reports it.
        	locations = builder.getNearbyRoutes(   Double.parseDouble(locs[1]), Double.parseDouble(locs[2]) );
        }else if( routeCode.startsWith("edb") ){
        	locations = EdbDataSource.getBusLocations(null, null);
        }else if( routeCode.startsWith("hon")) {
        	HonRouteSource source = new HonRouteSource();
        	locations =   source.getBusLocations(routeCode, null);
        }else if( RealtimeFeedFetcher.isSeattleAgency(routeCode)) {
        	locations =   RealtimeFeedFetcher.getRouteBusLocations(routeCode);
        }else {
         locations =   BusDataLoader2.getBusLocations( routeCode  );
        }
		return locations;
	}
	
	public Object call() {
		return fetchLocations();
	}

	String routeCode;
}
