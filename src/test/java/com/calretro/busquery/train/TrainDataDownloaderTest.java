/*
 * Checks TrainDataDownloader's station, two-station and train schedules and its seat counts
 * against data served by the Run.standIn server, and that it gives up on endless redirects.
 * GetTRAInfo loads station data once for the class. The download suffixes are static, one per
 * comma-separated entry, and are reset to CSV after each test because one test switches the first
 * entry to JSON.
 */
package com.calretro.busquery.train;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import java.net.HttpURLConnection;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrainDataDownloaderTest {
	@BeforeClass
	public static void standIn() throws Exception {
		Run.standIn();
		// The station data must load before any schedule is asked for, so a failed load stops the
		// whole class here.
		assertTrue(GetTRAInfo.getBasicTrainInfo("Zh_tw"));
	}

	@After
	public void csv() {
		// The suffixes are static, so they are reset to CSV after each test.
		TrainDataDownloader.setSuffixes("&newformat=csv,&newformat=csv,&newformat=csv");
	}

	@Test
	public void stationScheduleNamesStationsAndClasses() {
		// a Saturday: the Mon-Fri local train 1237 does not run
		JSONArray trains = new TrainDataDownloader().getStationSchedule("1000", "2026-12-12", "TRA");
		// Three trains on the weekend day; the weekday asked below has four, the extra one being
		// 1237.
		assertEquals(3, trains.length());
		JSONObject first = trains.getJSONObject(0);
		assertEquals("212", first.getString("TN"));
		assertEquals("臺北", first.getString("St"));
		assertEquals("福隆", first.getString("Ed"));
		assertEquals("普悠瑪", first.getJSONObject("TC").getString("Zh_tw"));
		assertEquals(4, new TrainDataDownloader().getStationSchedule("1000", "2026-12-10", "TRA").length());
	}

	@Test
	public void twoStationScheduleResolvesTheSplitSetInCsvAndJson() {
		// Runs once with CSV and once with JSON as the first suffix; both must give the same
		// train, and the suffix is used as the assertion message.
		for (String suffix : new String[] { "&newformat=csv", "&newformat=json" }) {
			TrainDataDownloader.setSuffixes(suffix + ",&newformat=csv,&newformat=csv");
			JSONArray trains = new TrainDataDownloader().getTwoStationSchedule("0990", "1020", "2026-12-10", "TRA", null);
			assertEquals(suffix, 1, trains.length());
			JSONObject train = trains.getJSONObject(0);
			assertEquals("松山", train.getJSONObject("OS").getJSONObject("SN").getString("Zh_tw"));
			assertEquals("07:36", train.getJSONObject("OS").getString("D"));
			assertEquals("1237", train.getJSONObject("DT").getString("TN"));
			JSONObject note = train.getJSONObject("DT").getJSONObject("N");
			assertEquals(suffix, "週一至週五行駛", note.getString("Zh_tw"));
			assertEquals(suffix, "Mon-Fri", note.getString("En"));
		}
	}

	@Test
	public void trainScheduleAndSeats() {
		JSONArray stops = new TrainDataDownloader().getTrainSchedule("651", "2026-12-10", "TRA").getJSONObject(0).getJSONArray("StopTimes");
		assertEquals(4, stops.length());
		assertEquals("臺南", stops.getJSONObject(3).getJSONObject("SN").getString("Zh_tw"));
		// Seats for one day between stations 1000 and 4220.
		JSONArray seats = new TrainDataDownloader().getTrainSeats("2026-12-10", "1000", "4220");
		assertEquals(1, seats.length());
		assertEquals(30, seats.getJSONObject(0).getInt("Seats"));
		// an unknown train has no stops
		assertEquals(0, new TrainDataDownloader().getTrainSchedule("9999", "2026-12-10", "TRA").getJSONObject(0).getJSONArray("StopTimes").length());
	}

	// a server that keeps redirecting (as between http and https, which the connection leaves to the caller) is
	// given up after the tries
	@Test(timeout = 20000)
	public void endlessRedirectsAreGivenUp() throws Exception {
		// /schedule redirects to /again, which redirects to itself, so no body is ever reached.
		String base = Run.serve(Map.of("/schedule", "Location: /again", "/again", "Location: /again"));
		HttpURLConnection.setFollowRedirects(false);
		try {
			// downloadJson returns null once its tries are used up; the 20-second timeout fails
			// the test if it keeps trying.
			assertNull(TrainDataDownloader.downloadJson(base + "/schedule", "json"));
		} finally {
			HttpURLConnection.setFollowRedirects(true);
		}
	}
}
