package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

// Chicago (CTA) bus and bike data.
// Keys store their values. Stand-in members, reached by no job: writeBikeStations writes no file, getRouteEvent
// returns no event, getCameras and getNearbyRoutes (no format of the CTA feeds is shown by the program) no places
// and no buses.
public class CtaBusDataBuilder {
	public NearbyQueryInfo getCameras(String rawData) {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public ArrayList<BusLocationInfo> getNearbyRoutes(double lat, double lon) {
		return new ArrayList<BusLocationInfo>();
	}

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
