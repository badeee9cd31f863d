/*
 * Groups nearby bus positions. A cluster starts from one bus, whose position is the first
 * centroid, and each added bus appends its location and recomputes the centroid over every stored
 * location.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;

public class BusCluster {
    final BusPositionService positionService;
	LocationInfo centroid;
	ArrayList locations;
	ArrayList buses;
	
	public BusCluster(  BusPositionService positionService, BusLocationInfo busInfo) {
      this.positionService = positionService;
      centroid = new LocationInfo( busInfo.lat, busInfo.log);
      locations = new ArrayList();
      locations.add( centroid );
      buses = new ArrayList();
      buses.add(busInfo);
	}
	
	public void addBus(BusLocationInfo busInfo) {
		locations.add(   new LocationInfo( busInfo.lat, busInfo.log)  );
		// GPSDistance.GetCentralGeoCoordinate runs over the whole list each time, so the cost of
		// adding a bus grows with the size of the cluster.
		centroid = GPSDistance.GetCentralGeoCoordinate(locations);
		buses.add(busInfo);
	}
}
