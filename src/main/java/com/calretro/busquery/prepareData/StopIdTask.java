/*
 * Runs as a Callable, so stop lookups can be handed to an executor. The local map answers without
 * a request. A fetch is made only on a miss, and the caller gets null instead of an exception when
 * the response is unusable.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopLocation;

import java.util.concurrent.Callable;

import org.json.JSONObject;

// "lat@lon" of a green minibus stop: from the loaded stop locations, else from data.etagmb.gov.hk
class StopIdTask implements Callable<String> {
	final BusDataPreparer owner;
	private String stopId;

	StopIdTask(BusDataPreparer owner, String stopId) {
		this.owner = owner;
		this.stopId = stopId;
	}

	@Override
	public String call() {
		// Hong Kong stops are keyed with the "hkg" prefix, so stop id 123 is looked up as
		// "hkg123".
		StopLocation location = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get("hkg" + stopId);
		if (location != null)
			return location.lat + "@" + location.lon;
		String text = new NetClient().request(ApiEndpoints.getPrefix(1) + "data.etagmb.gov.hk/stop/" + stopId, "get", null, null, 3);
		try {
			// A missing data, coordinates or wgs84 key, or text that is not JSON, throws into the
			// catch below.
			JSONObject wgs84 = new JSONObject(text).getJSONObject("data").getJSONObject("coordinates").getJSONObject("wgs84");
			return wgs84.get("latitude") + "@" + wgs84.get("longitude");
		} catch (Exception ex) {
			return null;
		}
	}
}
