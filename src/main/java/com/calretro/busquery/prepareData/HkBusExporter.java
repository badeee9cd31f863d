package com.calretro.busquery.prepareData;

import org.json.JSONObject;

// Hong Kong bus data export.
// Settings store their values. Stand-in member, reached by no job: export passes the routes, route stops and
// stops on to nothing.
public class HkBusExporter {
	public static int cacheTimeOut = 0;
	static String networkTimeout = null;

	public static void setNetworkTimeout(String timeout) {
		networkTimeout = timeout;
	}

	public void export(JSONObject routes, JSONObject routeStops, JSONObject stops) {
	}
}
