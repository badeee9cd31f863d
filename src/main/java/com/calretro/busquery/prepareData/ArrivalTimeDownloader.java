package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

// Arrival times of a vehicle's stops from the cities' realtime feeds, and the pieces of the backend's addresses.
// Stand-in members, reached by no job (no format of these feeds is shown by the program): downloadTrafficCongestion,
// getEDBVehicleTripArrivalTime, downloadLonStopArrivalTime, downloadCTAStopArrivalTime, downloadNYCStopIdArrivalTime
// and downloadGTFSRTStopIdPlateNumArrivalTime return no data, downloadCTAVehicleStopInfo no stop,
// isSupportGTFSRTTripTravelTime no feed.
public class ArrivalTimeDownloader {
	// the access token query of a backend request
	public static String getTK() {
		// Empty until a token is set.
		return BusDataClient.getAuthParam();
	}

	// the path of the backend's functions, before "zz*<function>"
	public static String getServicePath(String option) {
		// option is ignored, because every backend function shares one path and one suffix.
		return BusDataClient.getServicePath();
	}

	// the suffix of the backend's functions, after "zz*<function>"
	public static String getPathSuffix(String option) {
		return BusDataClient.getPathSuffix();
	}

	/**
	 * Returns an empty list, not null.
	 */
	public static ArrayList<ArrayList<LocationInfo>> downloadTrafficCongestion() {
		return new ArrayList<ArrayList<LocationInfo>>();
	}

	public static StopInfo downloadCTAVehicleStopInfo(String routeId, String plateNum) {
		// Callers must allow for null.
		return null;
	}

	public static HashMap<String, Integer> getEDBVehicleTripArrivalTime(String routeId, String plateNum, HashMap<String, Integer> stopTravelTime,
			ArrayList<BusLocationInfo> vehicles) {
		return new HashMap<String, Integer>();
	}

	public static HashMap<String, Integer> downloadLonStopArrivalTime(String routeId, String plateNum, ArrayList<BusLocationInfo> vehicles) {
		return new HashMap<String, Integer>();
	}

	public static HashMap<String, Integer> downloadCTAStopArrivalTime(String routeId, String plateNum, ArrayList<BusLocationInfo> vehicles) {
		return new HashMap<String, Integer>();
	}

	public static HashMap<String, Integer> downloadNYCStopIdArrivalTime(String routeId, HashSet<String> tripIds, Object options) {
		return new HashMap<String, Integer>();
	}

	public static boolean isSupportGTFSRTTripTravelTime(String routeId) {
		return false;
	}

	public static HashMap<String, Integer> downloadGTFSRTStopIdPlateNumArrivalTime(String routeId, String plateNum) {
		return new HashMap<String, Integer>();
	}
}
