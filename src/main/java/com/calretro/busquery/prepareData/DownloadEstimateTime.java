package com.calretro.busquery.prepareData;

public class DownloadEstimateTime {
	// Callers pass a city code or a route id, whose first three letters are its city code
	public static boolean isCTAGroupCity(String cityOrRouteId) {
		return cityOrRouteId != null && cityOrRouteId.startsWith("cta");
	}

	public static boolean isOCTGroupCity(String cityOrRouteId) {
		return cityOrRouteId != null && cityOrRouteId.startsWith("oct");
	}
}
