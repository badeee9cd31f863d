/*
 * Checks that ReadBusInfoDB and ReadStopInfo load a city data folder, or a base folder followed by
 * a diff folder joined with ";", and then answer route, stop, name and company queries from it.
 * Both readers keep static state, so each test clears them first. Data comes from citydb/busdb or
 * from temporary folders built by Run.folder. initialize reports success as a boolean, and a
 * failed load leaves the files after the broken one unread.
 */
package com.calretro.busquery.dbinfo;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;

public class ReadBusInfoDBTest {
	/**
	 * Both readers keep their data in static fields shared by every test in the run, so clearing
	 * them before each test stops one test's load from leaking into the next.
	 */
	@Before
	public void empty() {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
	}

	@Test
	public void loadsAFolderAndAnswersRouteAndStopQueries() {
		// "Zh_tw" selects the Chinese names; the test below loads the same folder with "En" and
		// gets the English ones.
		assertTrue(ReadBusInfoDB.initialize("citydb/busdb", "Zh_tw"));
		RouteInfo route = ReadBusInfoDB.getRouteInfo("tpe10001");
		assertEquals("307", route.name);
		assertEquals("臺北客運", route.companyName);
		assertEquals("tp", route.agencyId);
		assertEquals(4, route.routeSchedule.size());
		assertEquals(Arrays.asList("tpe10002"), ReadBusInfoDB.getRouteId("藍5"));
		// A route name with no route answers null, not an empty list.
		assertNull(ReadBusInfoDB.getRouteId("999"));

		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("tpe10001");
		assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), stops.stream().map(s -> s.stopId).toList());
		// Index 1 is the second stop in route order, id 1002, which carries the estimate, name and
		// latitude checked here.
		assertEquals(120, stops.get(1).estimateTime);
		assertEquals("市政府", stops.get(1).name());
		assertEquals(25.0410, stops.get(1).lat(), 1e-9);
		assertTrue(ReadStopInfo.isTwoDirectionRoute("tpe10001"));
		assertFalse(ReadStopInfo.isTwoDirectionRoute("tpe10003"));

		ArrayList<StopInfo> atHall = ReadStopInfo.getStopInfoByStopName("市政府");
		// A stop name matches stops on several routes; sets are compared because the order of the
		// answer is not checked.
		assertEquals(new HashSet<>(Arrays.asList("1002", "1003", "2001", "2004")), new HashSet<>(atHall.stream().map(s -> s.stopId).toList()));
		assertEquals(new HashSet<>(Arrays.asList("台北車站")), ReadBusInfoDB.getPossibleStopName("tpe", "台北", new HashSet()));
	}

	@Test
	public void englishNamesAndIdSearchForIdCities() {
		assertTrue(ReadBusInfoDB.initialize("citydb/busdb", "En"));
		assertEquals("Taipei Zoo", ReadBusInfoDB.getRouteInfo("tpe10002").destination);
		assertEquals("BL5", ReadBusInfoDB.getRouteName("tpe10002"));
		// "ptl" searches stop ids too and answers "name #id@@prefix"
		assertEquals(new HashSet<>(Arrays.asList("Nangang #50004@@tpe")), ReadBusInfoDB.getPossibleStopName("ptl", "50004", new HashSet()));
	}

	@Test
	public void loadsABaseFolderWithItsDiff() throws Exception {
		String diff = Run.folder("route", "動物園,南港,棕6,tpe10004,BR6,Taipei Zoo,Nangang,棕6\n-1^^0\n-1-\n",
				"stop", "$000001" + "3\n0,2,tpe10004,4002,tpe50003\n-6-7-\n");
		// Folders joined with ";" are read in order, with the diff applied over the base: tpe10002
		// is gone, tpe10004 is added, and a stop of tpe10001 gets a new sequence number.
		assertTrue(ReadBusInfoDB.initialize("citydb/busdb;" + diff, "Zh_tw"));
		assertNull(ReadBusInfoDB.getRouteInfo("tpe10002"));
		assertEquals("棕6", ReadBusInfoDB.getRouteName("tpe10004"));
		assertEquals(3, ((StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10001").get(1)).sequenceNo);
		assertEquals(1, ReadStopInfo.getStopInfoByRouteId("tpe10004").size());
		assertEquals(2, ReadStopInfo.getStopInfoByRouteId("tpe10002").size());
	}

	@Test
	public void aBrokenLineFailsTheLoad() throws Exception {
		String base = Run.folder("route", "動物園,市政府,藍5,tpe10002,BL5,Taipei Zoo,Taipei City Hall,藍5\n",
				"stop", "0,1,tpe10002,2001,tpe50002\n0,2,tpe10002\n", "stoplocation", "tpe50002,121.5645,市政府,25.0410,Taipei City Hall@_,信義區\n");
		// The second stop line has only three fields, so the whole load reports false.
		assertFalse(ReadBusInfoDB.initialize(base, "Zh_tw"));
		// the stop locations after the broken file are never read
		assertEquals("", ReadBusInfoDB.getStopLocationIdName("tpe50002"));
	}

	// the district buses' companies are one company
	@Test
	public void districtBusCompaniesAreListedOnce() throws Exception {
		// Two routes carry a number (16230, 16240) where the company goes, and one carries a named
		// company.
		String base = Run.folder("route", "A,B,1##16230,tpe20001,1,A,B,1\nA,B,2##16240,tpe20002,2,A,B,2\nA,B,3##臺北客運,tpe20003,3,A,B,3\n",
				"stop", "0,1,tpe20001,2001,tpe50002\n", "stoplocation", "tpe50002,121.5645,市政府,25.0410,Taipei City Hall@_,信義區\n");
		assertTrue(ReadBusInfoDB.initialize(base, "Zh_tw"));
		// Both numbered companies are reported under the one name DistrictBus, so the list has two
		// entries rather than three.
		assertEquals(new HashSet<>(Arrays.asList("DistrictBus", "臺北客運")), new HashSet<>(ReadBusInfoDB.getCompanyNameList()));
		assertEquals(2, ReadBusInfoDB.getCompanyNameList().size());
	}
}
