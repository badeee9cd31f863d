package com.calretro.busquery.prepareData;

// Reader of the city bus operators' data.
// The route code setting stores its value. Stand-in members, reached by no job: writeOperatorInfo writes no file,
// getCityBusInfo returns no information.
public class CityBusReader {
	static String routeCode = null;

	public static void setRouteCode(String code) {
		routeCode = code;
	}

	public String getCityBusInfo(int serverIndex) {
		return null;
	}

	public void writeOperatorInfo(String file) {
	}
}
