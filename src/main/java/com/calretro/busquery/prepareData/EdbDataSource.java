package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;

// Edinburgh (Lothian) bus feed.
// Stand-in member, reached by no job: getBusLocations (no format of the feed is shown by the program) returns no buses.
public class EdbDataSource {
	public static ArrayList<BusLocationInfo> getBusLocations(String routeId, HashMap stopTravelTime) {
		return new ArrayList<BusLocationInfo>();
	}

	static String rewriteDestinationSet = null;

	public static void setRewriteDestinationSet(String value) {
		rewriteDestinationSet = value;
	}
}
