package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import com.calretro.busquery.util.LocationInfo;

import org.json.JSONArray;
import org.json.JSONObject;

// Realtime bus data of the cities (TriMet for Portland here).
// Settings and the keys being downloaded store their values. Stand-in members, reached by no job: loadLowFloorBus and
// prepareCityData download and write nothing; downloadImageZipFile, getSingleStopSchedule, getStop2StopTravelTime
// and getRouteStops (no route shape feed: the callers take the stops of the city DB) return no data.
public class BusDataLoader2 {
	public static boolean forceDownload = false;
	// run by a tool, not the app
	public static boolean standaloneMode = false;

	// the vehicles of a city code or of a route: TriMet's feed for Portland ("ptl"); no other city has a feed here
	public static ArrayList<BusLocationInfo> getBusLocations(String routeCode) {
		ArrayList<BusLocationInfo> buses = new ArrayList<BusLocationInfo>();
		if (!routeCode.startsWith("ptl"))
			return buses;
		BusDataLoader loader = new BusDataLoader();
		String json = loader.fetchJson(ApiEndpoints.getPrefix(0) + "developer.trimet.org/ws/v2/vehicles?appID=" + BusDataLoader.appId
				+ (routeCode.length() > 3 ? "&routes=" + routeCode.substring(3) : ""));
		if (json == null)
			return buses;
		JSONArray vehicles = new JSONObject(json).getJSONObject("resultSet").optJSONArray("vehicle");
		for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
			JSONObject vehicle = vehicles.getJSONObject(i);
			if (loader.isExpired(vehicle.getLong("expires")))
				continue;
			BusLocationInfo bus = new BusLocationInfo(vehicle.get("vehicleID").toString(), vehicle.getDouble("latitude"), vehicle.getDouble("longitude"),
					vehicle.getInt("direction"), "", vehicle.opt("bearing") == null ? "" : vehicle.get("bearing").toString());
			bus.routeId = "ptl" + vehicle.get("routeNumber");
			bus.bHasDirection = true;
			buses.add(bus);
		}
		return buses;
	}

	public static ArrayList<LocationInfo> getRouteStops(String routeId) {
		return null;
	}
	static HashSet downloadKeys = new HashSet();
	static HashMap<Integer, String> routeInfo = new HashMap<Integer, String>();

	public static synchronized void addDownloadKeys(HashSet keys) {
		downloadKeys.addAll(keys);
	}

	public static void setRouteInfo(String info, int i) {
		routeInfo.put(i, info);
	}

	public static ArrayList downloadImageZipFile(String folder, String uriName, String timestamp) {
		return null;
	}

	public static String getSingleStopSchedule(String city, String routeId, int source, String stopIds) {
		return null;
	}

	public static HashMap getStop2StopTravelTime(String routeId, HashSet stopIdSet) {
		return null;
	}

	public static void loadLowFloorBus(String dir, String fileName) {
	}

	public static void prepareCityData(String cityDbDir, String outDir) {
	}
}
