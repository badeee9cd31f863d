package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// Chicago (CTA) bus and bike data.
// Keys store their values. Stand-in members, reached by no job: writeBikeStations writes no file, getRouteEvent
// returns no event.
public class CtaBusDataBuilder {
	static ArrayList<String> keys = new ArrayList<String>();
	static String skipDefaultAppKey = null;

	public static void setSkipDefaultAppKey(String key) {
		skipDefaultAppKey = key;
	}

	public static void appendKey(String key) {
		keys.add(key);
	}

	public String getRouteEvent(String routeId) {
		return "";
	}

	public static void writeBikeStations(String file) {
	}
}
