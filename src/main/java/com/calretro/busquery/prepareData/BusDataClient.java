package com.calretro.busquery.prepareData;

import java.util.HashSet;

// Client of the program's own backend.
// Stand-in members, reached by no job: getValidRouteIds returns no list (no route filter).
public class BusDataClient {
	public static HashSet getValidRouteIds(String routeId) {
		return null;
	}
}
