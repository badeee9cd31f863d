package com.calretro.busquery.prepareData;

import org.json.JSONObject;

// Hong Kong bus data export.
// Stand-in member, reached by no job: export passes the routes, route stops and stops on to nothing.
public class HkBusExporter {
	public void export(JSONObject routes, JSONObject routeStops, JSONObject stops) {
	}
}
