package com.calretro.busquery.prepareData;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DownloadEstimateTimeTest {
	/**
	 * Runs before each test because the estimate and stop tables are static.
	 */
	@Before
	public void standIn() throws Exception {
		Run.standIn();
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
	}

	/**
	 * Reads the route's stops back after refreshArrivalTime has applied the downloaded estimates.
	 */
	static StopInfo refreshed(String routeId, int index) {
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		Util.refreshArrivalTime(stops);
		return stops.get(index);
	}

	// each city through its own loader; the stops take the estimates whichever way the loader keys a stop
	@Test
	public void aRouteIsDownloadedByTheLoaderOfItsCity() {
		DownloadEstimateTime download = new DownloadEstimateTime();
		ReadBusInfoDB.initialize("citydb/bushsinchutechpark", "Zh_tw");
		String park = "htp1010|0|園區線@0x135";
		assertTrue(download.downloadArrivalTimeKernel(park, "", false));
		// keyed "htp<stop id>": no more service, then a text for a time
		assertEquals(-3, refreshed(park, 0).estimateTime);
		StopInfo last = refreshed(park, 1);
		assertEquals(-98, last.estimateTime);
		assertEquals("末班已過", last.platform);

		ReadBusInfoDB.initialize("citydb/bussfmuni", "En");
		assertTrue(download.downloadArrivalTimeKernel("sfmN____O_N00", "", false));
		// keyed by the stop id, with the vehicles
		StopInfo first = refreshed("sfmN____O_N00", 0);
		assertEquals(120, first.estimateTime);
		// "@@" separates the vehicles that follow, each as vehicle@minutes.
		assertEquals("1510<>1511@9@@1512@15", first.plateNum);

		ReadBusInfoDB.initialize("citydb/bushongkongbus", "En");
		// A failed download returns false, leaves the estimate at -99 and does not record the key.
		assertFalse(download.downloadArrivalTimeKernel("hkbD13", "", false));
		assertEquals(-99, refreshed("hkbD13", 0).estimateTime);
		assertFalse(download.downloadedKeys.contains("hkbD13"));
	}

	@Test
	public void aPausedQueueIsDownloadedOnceResumed() throws Exception {
		ReadBusInfoDB.initialize("citydb/busportland", "En");
		DownloadEstimateTime download = new DownloadEstimateTime();
		// The queue is paused before the route is added; the one-second sleep gives a worker time
		// to run if the pause failed.
		download.pauseDownload();
		download.addRouteIdToQueue(ReadStopInfo.getStopInfoByRouteId("ptl100"));
		Thread.sleep(1000);
		assertFalse(download.downloadedKeys.contains("ptl100"));
		download.resumeDownload();
		// Polls for up to 50 × 100 ms = 5 s.
		for (int t = 0; t < 50 && !download.downloadedKeys.contains("ptl100"); t++)
			Thread.sleep(100);
		assertTrue(download.downloadedKeys.contains("ptl100"));
		assertTrue(refreshed("ptl100", 1).estimateTime > 0);
	}

	// LA Metro: an agency or a route whose download fails is skipped, the rest are built
	@Test
	public void metroAgenciesAndRoutesThatFailAreSkipped() throws Exception {
		// The server has no routes for "bad" and no runs for route 1, so both get 404 and only
		// route 2 is built.
		String agencies = "/api.metro.net/agencies/";
		System.setProperty("BUSQUERY_SERVER", Run.serve(Map.of(agencies, "[{\"id\": \"bad\"}, {\"id\": \"lametro\"}]",
				agencies + "lametro/routes", "{\"items\": [{\"id\": \"1\", \"display_name\": \"1 - Hill St\"}, {\"id\": \"2\", \"display_name\": \"2 - Sunset Bl\"}]}",
				agencies + "lametro/routes/2/runs", "{\"items\": [{\"id\": \"2_1_var0\", \"display_name\": \"2 - Downtown\"}]}",
				agencies + "lametro/routes/2/runs/2_1_var0/stops",
				"{\"items\": [{\"id\": \"1001\", \"display_name\": \"Sunset / Vermont\", \"latitude\": 34.09, \"longitude\": -118.29}]}")));
		JSONObject routes = new JSONObject();
		new MetroDataLoader().buildAgencyData(Run.folder(), new JSONObject(), new JSONObject(), routes);
		assertEquals(1, routes.getJSONArray("result").length());
		assertEquals("2", routes.getJSONArray("result").getJSONObject(0).getString("routeId"));
	}

	// an LA Metro rail stop: the first prediction of the run asked for is the estimate, whatever runs come before it
	@Test
	public void theMetroEstimateIsTheFirstOfTheRun() throws Exception {
		System.setProperty("BUSQUERY_SERVER", Run.serve(Map.of("/api.metro.net/agencies/lametro-rail/routes/801/stops/80211/predictions",
				"{\"items\": [{\"run_id\": \"801_1_var0\", \"seconds\": 120}, {\"run_id\": \"801_0_var0\", \"seconds\": 300}]}")));
		// The server lists another run first, at 120 s, so 300 s shows that the run asked for was
		// chosen.
		assertTrue(new MetroDataLoader().fetchStopPredictions("los801&los80211&los80211_0@801_0_var0", null, null));
		assertEquals(300, EstimateTimeInfo.get("los801", "los80211_0@801_0_var0").get(0).seconds);
	}
}
