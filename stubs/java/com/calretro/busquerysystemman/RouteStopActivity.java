package com.calretro.busquerysystemman;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's route screen (the stops of a route with one shown): it shows the extras it was given.
 * isTaiwanCity and setTravelTime are the app's own rules.
 */
public class RouteStopActivity extends StandInActivity {
	public static boolean isTaiwanCity(String cityOrRouteId) {
		return NearbyAPI.isTaiwanCity(cityOrRouteId);
	}

	// the seconds from the start of the trip to each stop of the list, from the schedule ([{"StopID", "Sec"}])
	public static HashMap<String, Integer> setTravelTime(ArrayList<StopInfo> stops, JSONArray schedule, Object options) {
		HashMap<String, Integer> seconds = new HashMap<String, Integer>();
		for (int i = 0; schedule != null && i < schedule.length(); i++) {
			JSONObject entry = schedule.getJSONObject(i);
			for (StopInfo stop : stops) {
				if (stop.stopId.equals(entry.getString("StopID")))
					seconds.put(stop.stopId, entry.getInt("Sec"));
			}
		}
		return seconds;
	}
}
