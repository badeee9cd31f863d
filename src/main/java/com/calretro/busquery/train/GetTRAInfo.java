package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.prepareData.BusDataClient;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Taiwan railway (TRA) stations and train classes, from the backend
public class GetTRAInfo {
	public static ArrayList<String> allStation = new ArrayList<String>();
	public static ArrayList<String> trainClassName = new ArrayList<String>();
	private static HashMap<String, String> stationIdName = new HashMap<String, String>();
	private static HashMap<String, String> trainClassIdName = new HashMap<String, String>();

	private static JSONArray download(String function) {
		return TrainDataDownloader.downloadJson(BusDataClient.resolveUrl(ApiEndpoints.getSvr()) + BusDataClient.getServicePath()
				+ "/" + function + BusDataClient.getPathSuffix() + "?type=tra" + BusDataClient.getAuthParam(), "json");
	}

	// Loads the station and train class names in the language ("Zh_tw" or "En")
	public static synchronized boolean getBasicTrainInfo(String lang) {
		JSONArray stations = download("getTRAStation");
		JSONArray classes = download("getTRATrainClass");
		if (stations == null || classes == null)
			return false;
		String key = lang.equals("En") ? "En" : "Zh_tw";
		allStation.clear();
		stationIdName.clear();
		for (int i = 0; i < stations.length(); i++) {
			JSONObject station = stations.getJSONObject(i);
			String name = station.getJSONObject("StationName").getString(key);
			allStation.add(name);
			stationIdName.put(station.getString("StationID"), name);
		}
		trainClassName.clear();
		trainClassIdName.clear();
		for (int i = 0; i < classes.length(); i++) {
			JSONObject trainClass = classes.getJSONObject(i);
			String name = trainClass.getJSONObject("TrainClassificationName").getString(key);
			trainClassName.add(name);
			trainClassIdName.put(trainClass.getString("TrainClassificationID"), name);
		}
		return true;
	}

	public static String getStationIdName(String stationId) {
		return stationIdName.get(stationId);
	}

	public static String getTrainClassName(String classId) {
		return trainClassIdName.get(classId);
	}

	// The stops of a train, dayIndex days from today
	public static JSONArray queryTrainArray(String trainNo, int dayIndex) {
		return new TrainDataDownloader().getTrainSchedule(trainNo, LocalDate.now().plusDays(dayIndex).toString(), "TRA");
	}
}
