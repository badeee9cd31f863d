package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

// The realtime arrival estimates downloaded, by route key and stop key.
// seconds: the time to arrival, or -1 not departed, -3 no more service, -98 only the text of arrivalTime.
public class EstimateTimeInfo {
	public String plateNum;
	public String arrivalTime;
	public String arrivalTime2;
	public int seconds;
	public String text;

	private static HashMap<String, LinkedHashMap<String, ArrayList<EstimateTimeInfo>>> estimates = new HashMap<String, LinkedHashMap<String, ArrayList<EstimateTimeInfo>>>();

	public EstimateTimeInfo(String plateNum, String arrivalTime, String arrivalTime2, int seconds, String text) {
		this.plateNum = plateNum;
		this.arrivalTime = arrivalTime;
		this.arrivalTime2 = arrivalTime2;
		this.seconds = seconds;
		this.text = text;
	}

	private static ArrayList<EstimateTimeInfo> stop(String routeKey, String stopKey) {
		return estimates.computeIfAbsent(routeKey, k -> new LinkedHashMap<String, ArrayList<EstimateTimeInfo>>())
				.computeIfAbsent(stopKey, k -> new ArrayList<EstimateTimeInfo>());
	}

	// one estimate a stop: the new one replaces the last
	public static synchronized void insertSingaporeEstimateTime(String routeKey, String stopKey, String plateNum, String arrivalTime, String arrivalTime2, int seconds, String text) {
		ArrayList<EstimateTimeInfo> list = stop(routeKey, stopKey);
		list.clear();
		list.add(new EstimateTimeInfo(plateNum, arrivalTime, arrivalTime2, seconds, text));
	}

	// one estimate a vehicle: each is added after those of the stop
	public static synchronized void insertLondonEstimateTime(String routeKey, String stopKey, String plateNum, String arrivalTime, String arrivalTime2, int seconds, String text) {
		stop(routeKey, stopKey).add(new EstimateTimeInfo(plateNum, arrivalTime, arrivalTime2, seconds, text));
	}

	// the estimates of a stop, the first the nearest; null when none has been downloaded
	public static synchronized ArrayList<EstimateTimeInfo> get(String routeKey, String stopKey) {
		LinkedHashMap<String, ArrayList<EstimateTimeInfo>> route = estimates.get(routeKey);
		ArrayList<EstimateTimeInfo> list = route == null ? null : route.get(stopKey);
		return list == null || list.isEmpty() ? null : new ArrayList<EstimateTimeInfo>(list);
	}

	public static synchronized void clear(String routeKey) {
		estimates.remove(routeKey);
	}

	public static synchronized void printEstimateTime() {
		for (Map.Entry<String, LinkedHashMap<String, ArrayList<EstimateTimeInfo>>> route : new TreeMap<String, LinkedHashMap<String, ArrayList<EstimateTimeInfo>>>(estimates).entrySet()) {
			for (Map.Entry<String, ArrayList<EstimateTimeInfo>> stop : route.getValue().entrySet()) {
				for (EstimateTimeInfo e : stop.getValue())
					System.out.println(route.getKey() + " " + stop.getKey() + ": " + e);
			}
		}
	}

	@Override
	public String toString() {
		return seconds + " s" + (arrivalTime == null ? "" : " at " + arrivalTime) + (plateNum == null || plateNum.isEmpty() ? "" : " vehicle " + plateNum)
				+ (text == null || text.isEmpty() ? "" : " " + text);
	}
}
