/*
 * Gathers live bus positions and route stop coordinates by giving each route code its own task in
 * a small thread pool, then merging the Future results in submission order. getNearbyBusInfo turns
 * positions into NearbyInfo entries. The last non-empty fetch is kept in a static cache shared by
 * all instances, so a failed or empty refresh falls back to older positions. clusterBusLocations
 * groups positions greedily with BusCluster through addToCluster.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BusPositionService {
	/**
	 * Shared by every instance and replaced only by a non-empty fetch result; no lock guards it.
	 */
	private static ArrayList cachedBusLocations = null;
	
	
	/**
	 * Console demo that switches BusDataLoader2 to standalone mode and opens the intercity
	 * database before any lookup, because the stop fallback reads ReadStopInfo and the nearby list
	 * reads ReadBusInfoDB.
	 */
	public static void printBusPositionSample(  String[] args) {
		BusDataLoader2.standaloneMode = true;
		BusPositionService s = new BusPositionService();
		ArrayList routeCodes = new ArrayList( Arrays.asList( new String[]{"int53500" , "ntp16474"} ) );	
		String lang_code = "Zh_tw";
		ReadBusInfoDB.initialize("citydb/busintercity", lang_code);
		HashMap<String, ArrayList<LocationInfo>> routeLines= s.getRouteStopLocations(routeCodes);
		Iterator<String> iter = routeLines.keySet().iterator();
		while( iter.hasNext() ) {
			String routeCode = iter.next();
			ArrayList<LocationInfo> stopLocations = routeLines.get(routeCode);
			for(int k=0; k<stopLocations.size(); k++) {
				System.out.println(routeCode + " "+stopLocations.get(k).latitude + " "+stopLocations.get(k).longitude);
			}
		}
		
		 // Passes no reload, so a later call in the same process would reuse the cached positions.
		 NearbyQueryInfo queryInfo = s.getNearbyBusInfo(new ArrayList( Arrays.asList( new String[]{"cta" , "cta12", "cta55", "tpe", "ntp", "kee", "int"} ) ) , false);
		 ArrayList<NearbyInfo> locations = queryInfo.nearbyInfoList;
		 for(NearbyInfo info : locations) {
		      System.out.println(info.name + " "+ info.lat + " "+ info.log);
		 }
	}

	/**
	 * Submits one RouteLocationsTask per route code to a pool of 4 threads. Results are awaited in
	 * submission order, so the merged list keeps route order. A task that throws is logged and
	 * adds nothing, and so does an empty result.
	 */
	private ArrayList fetchAllBusLocations( ArrayList routeCodes ) {
		int nMaxThreads = 4;
		
		ExecutorService executor = Executors.newFixedThreadPool(nMaxThreads);
		
		ArrayList taskList = new ArrayList();
		for(int i=0; i<routeCodes.size(); i++) {
			RouteLocationsTask t = new RouteLocationsTask(this, (String) routeCodes.get(i));
		    Future<ArrayList> task = executor.submit( t );
		    taskList.add(task);
		}
		ArrayList allLocations = new ArrayList();
		try{
			for(int i=0; i<taskList.size(); i++) {
				ArrayList locations = null;
				try {
					locations = ((Future<ArrayList>)taskList.get(i)).get();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			    if(locations!=null && locations.size()>0) {
			        allLocations.addAll(   locations );
			    }
			} 	
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		// Shutdown comes after every get has returned, so no task is still running when the list
		// is handed back.
		executor.shutdown();
		
		return allLocations;
	}
	
	/**
	 * Greedy first fit: the bus joins the first cluster whose centroid is closer than distance,
	 * not the nearest cluster, and otherwise starts a new one. The result therefore depends on
	 * input order.
	 */
	public void addToCluster(ArrayList clusters, BusLocationInfo busInfo, double distance) {
		int nAdded = 0;
	    for(int j=0; j<clusters.size(); j++) {
	    	BusCluster bc = (BusCluster)   clusters.get(j);
	    	// A distance under 20 stops the scan before any comparison, so every bus becomes its
	    	// own cluster; for example, distance 15 with 3 buses gives 3 clusters.
	    	if(distance<20) {
	    	    break;
	    	}
	    	if(GPSDistance.GetDistance(bc.centroid.latitude, bc.centroid.longitude, busInfo.lat, busInfo.log)<distance) {
	    		bc.addBus(  busInfo  );
	    		nAdded = 1;
	    		break;
	    	}
	    }
	    if(nAdded==0) {
	        BusCluster busCluster = new BusCluster(this, busInfo);
    	    clusters.add(  busCluster  );	    	
	    }
	}
	
	/**
	 * Runs addToCluster on each position in list order and prints the elapsed milliseconds; an
	 * empty list yields no clusters.
	 */
	public ArrayList  clusterBusLocations(ArrayList locations, double distance) {
		long t0 = System.currentTimeMillis();
		ArrayList clusters = new ArrayList();
	    for(int i=0; i<locations.size(); i++) {
	        BusLocationInfo busInfo = (BusLocationInfo) locations.get(i);
	        addToCluster(clusters, busInfo, distance);
	    }
	    long t1 = System.currentTimeMillis();
	    System.out.println("Clustering taking ..." + (t1-t0));
	    return clusters;
	}
	
	/**
	 * Same fan-out as fetchAllBusLocations but with 3 threads. Each Future's result is paired with
	 * the route code at the same index, so taskList and routeCodes must stay aligned.
	 */
	private HashMap fetchRouteStops(ArrayList routeCodes) {
		int nMaxThreads = 3;
		
		ExecutorService executor = Executors.newFixedThreadPool(nMaxThreads);
		
		ArrayList taskList = new ArrayList();
		for(int i=0; i<routeCodes.size(); i++) {
			RouteStopsTask t = new RouteStopsTask(this, (String) routeCodes.get(i));
		    Future<ArrayList> task = executor.submit( t );
		    taskList.add(task);
		}
		HashMap routeLineMap = new HashMap();
		try{
			for(int i=0; i<taskList.size(); i++) {
				String routeCode = (String) routeCodes.get(i);
				ArrayList<LocationInfo> locations = null;
				try {
					locations = ((Future<ArrayList<LocationInfo>>)taskList.get(i)).get();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			    // Fallback for a failed or empty task. The stops from ReadStopInfo are copied
			    // before sorting, so the list it returned is not reordered, and then sorted by
			    // goBack and sequence with StopSequenceComparator2.
			    if(locations==null || locations.size()==0) {
			    	ArrayList<StopInfo> stopList2 = ReadStopInfo.getStopInfoByRouteId((String) routeCodes.get(i));
			    	if(stopList2!=null && stopList2.size()>0) {
				    	ArrayList<StopInfo> stopList = new ArrayList();
				    	stopList.addAll(  stopList2  );
				    	Collections.sort(stopList, new StopSequenceComparator2(this));
				    	locations = new ArrayList();
				    	for(StopInfo sn : stopList) {
				    		LocationInfo oneLoc = new LocationInfo(   sn.lat(),  sn.log() );
				    		locations.add(oneLoc);
				    	}
				    	routeCode = (String) routeCodes.get(i);
				    	
			    	} else {
			    		// no stops known for this route: leave it out of the map
			    		continue;
			    	}
			    }
			    
		    	routeLineMap.put(    routeCode, locations );
			} 	
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		executor.shutdown();
		
		return routeLineMap;
	}
	
	public HashMap getRouteStopLocations(ArrayList routeCodes) {
	    return fetchRouteStops( routeCodes);
	}

	public NearbyQueryInfo getNearbyBusInfo( ArrayList routeCodes, boolean reload) {
		ArrayList<NearbyInfo> nearbyPlaces=  new ArrayList();
		try {
		ArrayList locations = null;
		// A fetch happens only on reload or on first use, and only a non-empty result refreshes
		// the cache.
		if( reload || cachedBusLocations==null) {
            locations = fetchAllBusLocations(routeCodes);
            if(locations!=null && locations.size()>0) {
    	        cachedBusLocations = locations;
            }
		}
	    // When the fetch was skipped or came back empty, the cached positions are used instead.
	    if( locations==null || locations.size()==0) {
	    	if(cachedBusLocations!=null && cachedBusLocations.size()>0) {
                locations = cachedBusLocations;
	    	}
	    }
	    
	    // If neither the fetch nor the cache produced positions, locations is still null here. The
	    // catch below absorbs the resulting exception, and an empty place list is returned.
	    for(int i=0; i<locations.size(); i++) {
	        BusLocationInfo oneBus = (BusLocationInfo) locations.get(i);
	        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(oneBus.routeId);
	        String nearbyName = null;
	        if(routeInfo!=null) {
	            // The label is the route name and plate on two lines when the route is known,
	            // otherwise just the plate.
	            nearbyName = routeInfo.name + "\n" + oneBus.plateNum;
	        }else {
	        	nearbyName = oneBus.plateNum;
	        }
	        	
	        // Example: plate P1, route R7 and direction 1 give "BusPositionP1:R7:1". A bus whose
	        // bHasDirection is false and whose trip is T3 becomes "BusPositionP1:R7:1:T3".
	        String nearbyId = "BusPosition" + oneBus.plateNum +":"+oneBus.routeId+":"+oneBus.direction;
	        if( oneBus.bHasDirection!=null && !oneBus.bHasDirection) {
	        	if( oneBus.tripId !=null && !oneBus.tripId.isEmpty()) {
	            	nearbyId = nearbyId + ":" + oneBus.tripId;
	        	}
	        }	        
	        NearbyInfo busNearby = new NearbyInfo(oneBus.lat, oneBus.log, nearbyName, "",  nearbyId, 5.0, oneBus.azimuth);
	        nearbyPlaces.add(busNearby);
	    }			
		} catch(Exception ce){
			
		}
	    
	    // Wraps the places with a null first argument.
	    return new NearbyQueryInfo(null, nearbyPlaces);
	}

}
