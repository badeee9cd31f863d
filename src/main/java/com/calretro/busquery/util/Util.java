package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Util {
	// copies the downloaded estimates into the stops: the seconds (or a status code), the time or text of the estimate
	// as the platform, the vehicle. A loader keys a stop by its stop id, or by the city code and the stop id.
	public static void refreshArrivalTime(ArrayList<StopInfo> stops) {
		for (StopInfo stop : stops) {
			ArrayList<EstimateTimeInfo> estimates = EstimateTimeInfo.get(stop.routeId, stop.stopId);
			if (estimates == null)
				estimates = EstimateTimeInfo.get(stop.routeId, stop.routeId.substring(0, 3) + stop.stopId);
			if (estimates == null)
				continue;
			EstimateTimeInfo first = estimates.get(0);
			stop.estimateTime = first.seconds;
			stop.platform = first.arrivalTime;
			stop.plateNum = first.plateNum;
		}
	}

	// metres around a point in which its nearest stops are
	public static final double NEAREST_STOP_RADIUS = 500;

	// the stops of every route within the radius of the point, the nearest first
	public static ArrayList<StopInfo> getTransferStopInfo(double lat, double lon, double radius) {
		ArrayList<StopLocation> near = new ArrayList<StopLocation>();
		for (Object item : new ArrayList(ReadBusInfoDB.stopLocationList)) {
			StopLocation location = (StopLocation) item;
			if (GPSDistance.GetDistance(lat, lon, location.lat, location.lon) <= radius)
				near.add(location);
		}
		near.sort((a, b) -> Double.compare(GPSDistance.GetDistance(lat, lon, a.lat, a.lon), GPSDistance.GetDistance(lat, lon, b.lat, b.lon)));
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		for (StopLocation location : near) {
			ArrayList found = ReadStopInfo.getStopInfoByStopLocationId(location.locationId);
			if (found != null)
				stops.addAll(found);
		}
		return stops;
	}

	// the stops near the point (NEAREST_STOP_RADIUS) by stop name, the nearest name first
	public static HashMap<String, ArrayList<StopInfo>> getNearestStop(double lat, double lon) {
		LinkedHashMap<String, ArrayList<StopInfo>> byName = new LinkedHashMap<String, ArrayList<StopInfo>>();
		for (StopInfo stop : getTransferStopInfo(lat, lon, NEAREST_STOP_RADIUS))
			byName.computeIfAbsent(stop.name(), name -> new ArrayList<StopInfo>()).add(stop);
		return byName;
	}

	// the same, whatever the flag
	public static HashMap<String, ArrayList<StopInfo>> getNearestStop(double lat, double lon, boolean byName) {
		return getNearestStop(lat, lon);
	}
}
