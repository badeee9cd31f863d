package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// GTFS-realtime feeds: their address, key and timeout.
// Stand-in members, reached by no job: isSupportVehiclePosition and isSeattleAgency know no feed with vehicle
// positions, getRouteBusLocations returns no buses.
public class RealtimeFeedFetcher {
	public static boolean isSeattleAgency(String cityCode) {
		return false;
	}

	public static ArrayList<BusLocationInfo> getRouteBusLocations(String cityCode) {
		return new ArrayList<BusLocationInfo>();
	}

	static int downloadTimeOut = 10000;
	static String url = null;
	static String apiKey = null;

	public static void setDownloadTimeOut(int timeOut) {
		downloadTimeOut = timeOut;
	}

	public static void setUrl(String value) {
		url = value;
	}

	public static void setApiKey(String key) {
		apiKey = key;
	}

	public static boolean isSupportVehiclePosition(String routeId) {
		return false;
	}
}
