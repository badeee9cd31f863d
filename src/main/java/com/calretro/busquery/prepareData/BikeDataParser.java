package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Bike-sharing stations of Taiwan (MOTC) and trip data.
// Stand-in members, reached by no job: writeTaiwanTrip and writeMotcBike write no file.
public class BikeDataParser {
	public void writeTaiwanTrip(String file) {
	}

	public void writeMotcBike(String file) {
	}

	// the stations of the data set (a CSV line each: name,id,lat,lon,capacity), their address "name@@capacity";
	// with realtime, the stations of the cities the backend reports take "name@@id@@bikes@@docks@@status" (status 0:
	// out of service). null without a data set.
	public NearbyQueryInfo parseBikeData(String rawData, boolean realtime, ArrayList<String> cityCodes) {
		if (rawData == null)
			return null;
		ArrayList<NearbyInfo> stations = new ArrayList<NearbyInfo>();
		HashMap<String, NearbyInfo> byId = new HashMap<String, NearbyInfo>();
		for (String line : rawData.split("\n")) {
			String[] fields = line.trim().split(",");
			if (fields.length != 5)
				continue;
			NearbyInfo station = new NearbyInfo(Double.parseDouble(fields[2]), Double.parseDouble(fields[3]), fields[0], "", "bike:" + fields[1], 0,
					fields[0] + "@@" + fields[4]);
			stations.add(station);
			byId.put(fields[1], station);
		}
		for (String city : realtime ? cityCodes : new ArrayList<String>()) {
			String body = BusDataClient.downloadHostMonsterInfo(ApiEndpoints.getSvr() + BusDataClient.getServicePath() + "/getBikeAvailability"
					+ BusDataClient.getPathSuffix() + "?city=" + city + BusDataClient.getAuthParam());
			JSONArray availability = body == null ? new JSONArray() : new JSONArray(body);
			for (int i = 0; i < availability.length(); i++) {
				JSONObject record = availability.getJSONObject(i);
				NearbyInfo station = byId.get(record.getString("StationID"));
				if (station != null)
					station.address = station.name + "@@" + record.getString("StationID") + "@@" + record.getInt("AvailableRentBikes") + "@@"
							+ record.getInt("AvailableReturnBikes") + "@@" + (record.getInt("ServiceStatus") == 1 ? "1" : "0");
			}
		}
		return new NearbyQueryInfo(null, stations);
	}
}
