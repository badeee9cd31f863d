package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

// Realtime bus data of the Taiwan cities.
// Settings and the keys being downloaded store their values. Stand-in members, reached by no job: loadLowFloorBus and
// prepareCityData download and write nothing; downloadImageZipFile, getSingleStopSchedule and getStop2StopTravelTime
// return no data.
public class BusDataLoader2 {
	public static boolean forceDownload = false;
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
