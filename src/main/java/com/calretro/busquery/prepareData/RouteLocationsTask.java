package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class RouteLocationsTask implements Callable {
	final BusPositionService positionService;
	public RouteLocationsTask(  BusPositionService self, String routeCode) {
	  positionService = self;
	  this.routeCode = routeCode;
	}
	
	public ArrayList fetchLocations() {
        ArrayList<BusLocationInfo> locations = null;
        if(  routeCode.startsWith("cta") ) {
        	CtaBusDataBuilder pi = new CtaBusDataBuilder();
        	String locs[] = routeCode.split(",");
        	locations = pi.getNearbyRoutes(   Double.parseDouble(locs[1]), Double.parseDouble(locs[2]) );
        }else if( routeCode.startsWith("edb") ){
        	locations = EdbDataSource.getBusLocations((String) null, (HashMap) null);
        }else if( routeCode.startsWith("hon")) {
        	HonRouteSource pi = new HonRouteSource();
        	locations =   pi.getBusLocations(routeCode, null);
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
