package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;

// Honolulu (TheBus) feed.
// Stand-in member, reached by no job: getBusLocations (no format of the feed is shown by the program) returns no buses.
public class HonRouteSource {
	public ArrayList<BusLocationInfo> getBusLocations(String routeCode, HashMap options) {
		return new ArrayList<BusLocationInfo>();
	}

	static String appKey = null;

	public void setAppKey(String key) {
		appKey = key;
	}
}
