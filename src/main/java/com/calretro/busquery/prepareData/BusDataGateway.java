package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Route shapes, vehicles and statements of the backend, and the city groups of the data sources.
// Stand-in members, reached by no job: getTripDirection, getRouteShape (New York's GTFS shapes) and
// getNotificationHintPicPath (no hint pictures are served) return no data.
public class BusDataGateway {
	// GTFS cities whose stop search also matches the stop id (read through the city's idmap)
	private static List<String> showStopLocationIdGTFSCities = Arrays.asList("las", "rta", "mar", "hon", "kic", "com", "sea",
			"pho", "pt2", "rom", "amb", "wd2", "vcv", "edb");

	public static boolean isShowStopLocationIdGTFSCity(String cityId) {
		return cityId != null && cityId.length() >= 3 && showStopLocationIdGTFSCities.contains(cityId.substring(0, 3));
	}

	// Hong Kong's buses with realtime arrivals, which come a stop at a time, not for the whole route
	public static boolean isHKRealtimeRoute(String routeId) {
		return routeId != null && routeId.startsWith("hkb");
	}

	public static boolean isHKRealtimeWholeRoute(String routeId) {
		return false;
	}

	private static String backend(String function, String query) {
		return BusDataClient.downloadHostMonsterInfo(ApiEndpoints.getSvr() + BusDataClient.getServicePath() + "/" + function
				+ BusDataClient.getPathSuffix() + "?" + query + BusDataClient.getAuthParam());
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	// the backend's shapes of a route in a direction ("*" all): encoded polylines, or "LATLON" and "lat,lon,..." points;
	// for a railway ("tra", "thsr") pairs of a line name and its encoded polyline. null when unreachable
	public static String[] downloadRouteEncodedShape(String routeId, String direction) {
		String body = backend("getRouteShape", "routeid=" + encode(routeId) + "&dir=" + (direction == null ? "*" : direction));
		if (body == null)
			return null;
		JSONArray shapes = new JSONArray(body);
		String[] paths = new String[shapes.length()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = shapes.getString(i);
		return paths;
	}

	public static ArrayList<String> getRouteShape(String routeId, String direction) {
		return new ArrayList<String>();
	}

	public static String getTripDirection(String routeId, String tripId) {
		return null;
	}

	// the vehicles of a route
	public static ArrayList<BusLocationInfo> getBusLocation(String routeId) {
		ArrayList<BusLocationInfo> buses = new ArrayList<BusLocationInfo>();
		for (BusLocationInfo bus : BusDataLoader2.getBusLocations(routeId)) {
			if (bus.routeId.equals(routeId))
				buses.add(bus);
		}
		return buses;
	}

	// the arrival estimates (seconds by stop id) at the stops of the vehicle's direction, downloaded first when asked
	public static void mergeAccurateStopIdToBusLocation(String routeId, String plateNum, ArrayList<BusLocationInfo> buses,
			HashMap<String, Integer> estimateTime, boolean download) {
		if (download)
			new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "", false);
		String direction = null;
		for (BusLocationInfo bus : buses) {
			if (bus.plateNum.equals(plateNum))
				direction = "" + bus.direction;
		}
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (stops == null || direction == null)
			return;
		Util.refreshArrivalTime(stops);
		for (StopInfo stop : stops) {
			if (stop.goBack.equals(direction) && stop.estimateTime >= 0
					&& (stop.plateNum == null || stop.plateNum.isEmpty() || stop.plateNum.equals(plateNum)))
				estimateTime.put(stop.stopId, stop.estimateTime);
		}
	}

	// the rows of a statement the backend runs on its tables: {"result": [header, {"data": [...]}, ...]}
	public static JSONObject getStatementJSON(String statement) {
		String body = backend("getStatement", "s=" + encode(statement));
		return body == null ? null : new JSONObject(body);
	}

	public static String getNotificationHintPicPath(String path, String language) {
		return null;
	}
}
