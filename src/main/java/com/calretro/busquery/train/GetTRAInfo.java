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
		load(stations, "StationID", "StationName", key, allStation, stationIdName);
		load(classes, "TrainClassificationID", "TrainClassificationName", key, trainClassName, trainClassIdName);
		return true;
	}

	private static void load(JSONArray records, String idKey, String nameKey, String lang, ArrayList<String> names, HashMap<String, String> namesById) {
		names.clear();
		namesById.clear();
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			String name = record.getJSONObject(nameKey).getString(lang);
			names.add(name);
			namesById.put(record.getString(idKey), name);
		}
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
