/*
 * Checks the console output of the realtime tools BusDataLoader, BusDataPreparer2 and
 * RouteDataFetcher, and some of their steps called directly, against feeds served locally. Each
 * test points BUSQUERY_SERVER at the server from Run.standIn and clears the static city readers.
 * Arrival results are read back by capturing EstimateTimeInfo.printEstimateTime. Clock times are
 * matched as \d\d:\d\d, and alternatives such as 5(39|40) allow the seconds to differ by one
 * between runs.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class RealtimeToolsTest {
	/**
	 * Runs before each test rather than once, because the readers must be cleared every time;
	 * Run.standIn starts its server only on the first call.
	 */
	@Before
	public void standIn() throws Exception {
		Run.standIn();
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
	}

	private static void assertLine(String out, String regex) {
		// (?s) lets .* span lines, so the pattern matches a whole line anywhere in the output,
		// provided a newline follows it.
		assertTrue(out, out.matches("(?s).*" + regex + "\n.*"));
	}

	@Test
	public void busDataLoaderPrintsVehiclesAndArrivals() throws Exception {
		// Clears arrivals already stored for ptl100 so the printed lines come only from this run.
		EstimateTimeInfo.clear("ptl100");
		String out = Run.stdout(() -> BusDataLoader.main(new String[0]));
		// vehicle 103 has expired
		assertTrue(out, out.contains("{ptl8343_1=[104], ptl9969_0=[101, 102]}\n"));
		// 9969 is served both ways: the arrival of direction 0; 10120 only one way: its arrival whatever the direction
		assertLine(out, "ptl100 ptl9969_0: 5(39|40) s at \\d\\d:\\d\\d");
		assertLine(out, "ptl100 ptl10120_0: (899|900) s at \\d\\d:\\d\\d");
	}

	@Test
	public void anArrivalAnHourAwayOrMoreIsNoCountdown() throws Exception {
		ReadBusInfoDB.initialize("citydb/busportland", "En");
		// The route and stop ids are joined with "&".
		new BusDataLoader().updateArrivals("ptl100&ptl8343&ptl8343_0", new HashMap(), new Object());
		// An arrival an hour or more away is printed as -98 instead of a count of seconds.
		assertLine(Run.stdout(EstimateTimeInfo::printEstimateTime), "ptl100 ptl8343_0: -98 s at \\d\\d:\\d\\d");
	}

	/**
	 * Expected lines for four stops of the outbound N route in stop order, shared by the two tests
	 * below so that both ways of getting predictions must print the same.
	 */
	static final String SF_MUNI = "sfmN____O_N00 5417_1@@N: 120 s at \\d\\d:\\d\\d vehicle 1510<>1511@9@@1512@15\n"
			+ "sfmN____O_N00 5418_1@@N: 240 s at \\d\\d:\\d\\d vehicle <>1511@11\n"
			+ "sfmN____O_N00 5419_1@@N: 780 s at \\d\\d:\\d\\d vehicle 1511\n"
			+ "sfmN____O_N00 5420_1@@N: 45 s at \\d\\d:\\d\\d";

	@Test
	public void busDataPreparer2PrintsVehiclesAndPredictions() throws Exception {
		String out = Run.stdout(() -> BusDataPreparer2.main(new String[0]));
		// only predictable vehicles of direction 41_0_41A
		assertTrue(out, out.contains("[8101,43.6655,-79.4641,0  180 , 8104,43.6903,-79.4671,0  185 ]\n"));
		// at most 3 outbound predictions a stop; a vehicle already shown is not shown again
		assertLine(out, SF_MUNI);
	}

	@Test
	public void predictionsAreTakenInTheOrderOfTheStops() throws Exception {
		ReadBusInfoDB.initialize("citydb/bussfmuni", "En");
		HashMap locations = new HashMap();
		for (String stop : new String[] { "5417", "5418", "5419", "5420" })
			locations.put("sfm" + stop, stop + "_1@@N");
		// The URL asks for the stops in reverse order, 5420 down to 5417, yet the expected lines
		// follow route order.
		new BusDataPreparer2().fetchLondonPredictions("sfmN____O_N00", BusDataPreparer2.baseUrl
				+ "/service/publicXMLFeed?command=predictionsForMultiStops&a=sf-muni&stops=N%7C5420&stops=N%7C5419&stops=N%7C5418&stops=N%7C5417",
				ReadStopInfo.getStopInfoByRouteId("sfmN____O_N00"), locations);
		assertLine(Run.stdout(EstimateTimeInfo::printEstimateTime), SF_MUNI);
	}

	// a route whose config can't be fetched is skipped and the next exported; a prediction id that is no
	// "stop&agency&..." triple is no prediction
	@Test
	public void whatTheFeedCannotServeIsSkipped() throws Exception {
		// Only route 41 has a routeConfig answer, so the request for route 10 gets 404; the
		// predictions answer has no elements.
		String feed = Run.serve(Map.of("/service/publicXMLFeed?command=routeList&a=ttc",
				"<body><route tag=\"10\" title=\"10-Van Horne\"/><route tag=\"41\" title=\"41-Keele\"/></body>",
				"/service/publicXMLFeed?command=routeConfig&terse&a=ttc&r=41", "<body><route tag=\"41\" title=\"41-Keele\"><stop tag=\"1\" title=\"Keele Station\" lat=\"43.66\" lon=\"-79.46\"/>"
						+ "<stop tag=\"2\" title=\"Dufferin Gate\" lat=\"43.67\" lon=\"-79.47\"/><direction tag=\"41_0_41A\" title=\"North - 41a Keele towards Steeles\">"
						+ "<stop tag=\"1\"/><stop tag=\"2\"/></direction></route></body>",
				"/service/publicXMLFeed?command=predictions&a=ttc&r=41", "<body/>"));
		// baseUrl is static, so the test saves it and restores it in the finally block for the
		// other tests.
		String standIn = BusDataPreparer2.baseUrl;
		BusDataPreparer2.baseUrl = feed;
		try {
			JSONObject directions = new JSONObject();
			new BusDataPreparer2().exportRoutesForAgency(Run.folder(), new JSONObject(), new JSONObject(), directions, "ttc");
			// Route 10 is skipped, leaving the one direction of route 41.
			assertEquals(1, directions.getJSONArray("result").length());
			assertEquals("41_0_41A", directions.getJSONArray("result").getJSONObject(0).getString("routeId"));

			BusDataPreparer2 preparer = new BusDataPreparer2();
			preparer.fetchPredictions("ttc41", "41", feed + "/service/publicXMLFeed?command=predictions&a=ttc&r=41", "ttc");
			// fetchSucceeded is an instance field read after the call; here it stays false.
			assertFalse(preparer.fetchSucceeded);
		} finally {
			BusDataPreparer2.baseUrl = standIn;
		}
	}

	@Test
	public void routeDataFetcherPrintsTimetableAndRunTimes() throws Exception {
		String out = Run.stdout(() -> RouteDataFetcher.main(new String[0]));
		assertTrue(out, out.contains("\n/Upload/Files/綠能線時刻表.pdf\n"));
		// each direction's own stop link
		assertTrue(out, out.contains("\"stoplink0\":\"/PAGE/Map/stop?rd=133\""));
		assertTrue(out, out.contains("{0=[07:10, 07:40, 08:10, 17:10], 1=[07:30, 08:00, 17:30]}\n"));
		assertTrue(out, out.contains("htp1009|0|綠能線@0x133@1x134 htp101_0: 15 s\nhtp1009|0|綠能線@0x133@1x134 htp102_0: 300 s\n"
				+ "htp1009|0|綠能線@0x133@1x134 htp103_0: 720 s\nhtp1009|0|綠能線@0x133@1x134 htp103_1: -1 s\n"));
		// The second stop is reported as -98 with the text 末班已過 in place of a clock time.
		assertTrue(out, out.contains("htp1010|0|園區線@0x135 htp201_0: -3 s\nhtp1010|0|園區線@0x135 htp202_0: -98 s at 末班已過\n"));
	}
}
