package com.calretro.busquery.prepareData;

// City groups that share a feed: callers pass a city code or a route id, whose first three letters are its city code
public class CityGroup {
	// Los Angeles Metro (MetroDataLoader)
	public static boolean isLOSGroupCity(String cityOrRouteId) {
		// A prefix test, so a route id such as "los123" counts like the city "los".
		return cityOrRouteId != null && (cityOrRouteId.startsWith("los") || cityOrRouteId.startsWith("lam"));
	}

	public static boolean isNYCGroupCity(String cityOrRouteId) {
		return cityOrRouteId != null && cityOrRouteId.startsWith("nyc");
	}
}
