package com.calretro.busquery.prepareData;

// GTFS-realtime feeds: their address, key and timeout.
// Stand-in member, reached by no job: isSupportVehiclePosition knows no feed with vehicle positions.
public class RealtimeFeedFetcher {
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
