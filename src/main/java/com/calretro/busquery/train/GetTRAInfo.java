package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.prepareData.BusDataClient;

import com.calretro.busquery.dbinfo.StopInfo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Taiwan railway (TRA) stations, train classes, timetables and live positions, from the backend
public class GetTRAInfo {
	/**
	 * Both lists are empty until getBasicTrainInfo succeeds, and they keep the backend's record
	 * order.
	 */
	public static ArrayList<String> allStation = new ArrayList<String>();
	public static ArrayList<String> trainClassName = new ArrayList<String>();
	private static HashMap<String, String> stationIdName = new HashMap<String, String>();
	private static HashMap<String, String> trainClassIdName = new HashMap<String, String>();

	/**
	 * Every call without its own query asks for "type=tra".
	 */
	private static JSONArray download(String function) {
		return download(function, "type=tra");
	}

	/**
	 * The query goes in as given, with no encoding, so callers must pass ready parameters.
	 */
	private static JSONArray download(String function, String query) {
		return TrainDataDownloader.downloadJson(BusDataClient.resolveUrl(ApiEndpoints.getSvr()) + BusDataClient.getServicePath()
				+ "/" + function + BusDataClient.getPathSuffix() + "?" + query + BusDataClient.getAuthParam(), "json");
	}

	// Loads the station and train class names in the language ("Zh_tw" or "En")
	public static synchronized boolean getBasicTrainInfo(String lang) {
		JSONArray stations = download("getTRAStation");
		JSONArray classes = download("getTRATrainClass");
		// If either download fails, the names loaded earlier are kept as they were.
		if (stations == null || classes == null)
			return false;
		// Any language other than "En" reads the "Zh_tw" names.
		String key = lang.equals("En") ? "En" : "Zh_tw";
		load(stations, "StationID", "StationName", key, allStation, stationIdName);
		load(classes, "TrainClassificationID", "TrainClassificationName", key, trainClassName, trainClassIdName);
		return true;
	}

	private static void load(JSONArray records, String idKey, String nameKey, String lang, ArrayList<String> names, HashMap<String, String> namesById) {
		// Clearing first makes a reload replace the names instead of appending. A record missing a
		// key throws JSONException and leaves the lists partly filled.
		names.clear();
		namesById.clear();
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			String name = record.getJSONObject(nameKey).getString(lang);
			names.add(name);
			// When an id repeats, the map keeps the last name but the list keeps both.
			namesById.put(record.getString(idKey), name);
		}
	}

	/**
	 * Returns null for an unknown id, or before the names are loaded.
	 */
	public static String getStationIdName(String stationId) {
		return stationIdName.get(stationId);
	}

	public static String getTrainClassName(String classId) {
		return trainClassIdName.get(classId);
	}

	// The stops of a train, dayIndex days from today
	public static JSONArray queryTrainArray(String trainNo, int dayIndex) {
		// The date is taken in Taipei time, so the day turns at Taiwan midnight whatever the
		// device zone. LocalDate.toString gives yyyy-MM-dd.
		return new TrainDataDownloader().getTrainSchedule(trainNo, LocalDate.now(ZoneId.of("Asia/Taipei")).plusDays(dayIndex).toString(), "TRA");
	}

	// where a train is: {"StationID", "DelayTime" (minutes), "UpdateTime"}; empty when the railway reports nothing
	public static JSONObject getTrainPosition(String trainNo) {
		JSONArray board = download("getTrainLiveBoard", "type=tra&trainno=" + trainNo);
		// Only the first entry of the board is used.
		return board == null || board.length() == 0 ? new JSONObject() : board.getJSONObject(0);
	}

	// a station of the railway ("tra", "ths"): {"StationID", "StationName", "StationPosition": {"PositionLat", "PositionLon"}}
	public static JSONObject getTrainStationInfo(String type, String stationId) {
		JSONArray stations = download("getTRAStation", "type=" + type);
		for (int i = 0; stations != null && i < stations.length(); i++) {
			if (stations.getJSONObject(i).getString("StationID").equals(stationId))
				return stations.getJSONObject(i);
		}
		// Also returns null when the download fails.
		return null;
	}

	// the next trains leaving the station today, at most maxNext a direction (after the last one, the first ones
	// again): a StopInfo each with the train ("<type><train no>"), its direction, the departure time as the platform
	// (estimateTime -98) and "<class> To <last station>" as the extra information
	public static void getStationCurrentTimeTable(String lang, String trainType, String stationId, int maxNext, ArrayList<StopInfo> direction0,
			ArrayList<StopInfo> direction1) {
		// The result is ignored, so the timetable is still built when the names can't be loaded.
		if (allStation.isEmpty())
			getBasicTrainInfo(lang);
		LocalDateTime now = LocalDateTime.now(ZoneId.of("Asia/Taipei"));
		JSONArray trains = new TrainDataDownloader().getStationSchedule(stationId, now.toLocalDate().toString(), trainType);
		ArrayList<JSONObject> order = new ArrayList<JSONObject>();
		for (int i = 0; trains != null && i < trains.length(); i++)
			order.add(trains.getJSONObject(i));
		// "D" is sorted as text, which gives time order only for zero-padded "HH:MM" values.
		order.sort((a, b) -> a.getString("D").compareTo(b.getString("D")));
		// 7:05 in the morning gives "07:05".
		String time = String.format("%02d:%02d", now.getHour(), now.getMinute());
		int first = 0;
		// first is the first train at or after the current minute, so a train in this minute still
		// counts as upcoming. If every train has left, first equals size and the modulo below
		// starts again at 0.
		while (first < order.size() && order.get(first).getString("D").compareTo(time) < 0)
			first++;
		for (int k = 0; k < order.size(); k++) {
			// This wraps past the end. With trains at 06:00, 08:00 and 22:00 and the time 21:00,
			// the order is 22:00, 06:00, 08:00.
			JSONObject train = order.get((first + k) % order.size());
			// Any "Dir" other than "0" goes to direction1.
			ArrayList<StopInfo> list = train.getString("Dir").equals("0") ? direction0 : direction1;
			// continue, not break, so that the other direction can still fill up.
			if (list.size() >= maxNext)
				continue;
			// trainType needs at least three characters: "TRA" and train "123" give "tra123". The
			// sequence number is 1-based, the train's place in its list.
			StopInfo stop = new StopInfo(trainType.toLowerCase().substring(0, 3) + train.getString("TN"), stationId, "", train.getString("Dir"),
					list.size() + 1, -98, train.getString("D"), "");
			// The class name is always the Chinese one, and it is empty when missing. Only "To
			// "/"往" follows lang.
			stop.extraInfo = train.getJSONObject("TC").optString("Zh_tw", "") + " " + (lang.equals("En") ? "To " : "往") + train.getString("Ed");
			list.add(stop);
		}
	}

	// the railway's alerts for the station, "^^" between two
	public static String getStationAlert(String stationId) {
		JSONArray alerts = download("getStationAlert", "type=tra&station=" + stationId);
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; alerts != null && i < alerts.length(); i++)
			texts.add(alerts.getString(i));
		// Returns an empty string when there are no alerts or the download fails.
		return String.join("^^", texts);
	}
}
