package com.calretro.busquery.prepareData;

// The route information file the app's server gives.
// Stand-in member, reached by no job: readRouteInfoFile reads nothing.
public class RouteInfoFile {
	public static String readRouteInfoFile() {
		return null;
	}
}
