/*
 * Tests the stop lookups of Util against the Portland bus DB. Before each test, portland clears
 * both static readers and initialises the English DB, so no test sees stops cached by another.
 */
package com.calretro.busquery.util;

import static org.junit.Assert.*;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class UtilTest {
	@Before
	public void portland() {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize("citydb/busportland", "En");
	}

	/**
	 * Keys each stop as routeId:stopId and keeps the list's order, so the checks can test ranking
	 * by position.
	 */
	static List<String> ids(ArrayList<StopInfo> stops) {
		ArrayList<String> ids = new ArrayList<String>();
		for (StopInfo stop : stops)
			ids.add(stop.routeId + ":" + stop.stopId);
		return ids;
	}

	// Pioneer Square's stops; Providence Park's, about 330 m away, only in the wider radius and after them
	@Test
	public void transferStopsWithinTheRadiusNearestFirst() {
		List<String> near = ids(Util.getTransferStopInfo(45.5184, -122.6790, 250));
		assertEquals(4, near.size());
		assertTrue(near.containsAll(List.of("ptl100:9969_0", "ptl100:9969_1", "ptl90:9969_0", "ptl90:9969_1")));
		List<String> wider = ids(Util.getTransferStopInfo(45.5184, -122.6790, 400));
		// subList(4, ...) keeps only what comes after the first four, so this check shows the
		// farther stop is ranked behind every nearer one.
		assertEquals(List.of("ptl100:10120_1"), wider.subList(4, wider.size()));
		// A point far from every stop gives an empty list, not null.
		assertTrue(Util.getTransferStopInfo(45.5000, -122.6000, 250).isEmpty());
	}

	@Test
	public void nearestStopsByNameNearestNameFirst() {
		HashMap<String, ArrayList<StopInfo>> nearest = Util.getNearestStop(45.5190, -122.6795);
		// The key order is compared against a list, so the map Util returns must iterate nearest
		// name first.
		assertEquals(List.of("Pioneer Square South MAX Station", "Providence Park MAX Station"), new ArrayList<String>(nearest.keySet()));
		assertEquals(4, nearest.get("Pioneer Square South MAX Station").size());
	}
}
