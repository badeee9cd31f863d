/*
 * Checks GPSDistance two ways: the lines its main prints, each a name followed by two bearings,
 * then a distance and a centre latitude, and direct calls to the bearing helpers for fixed point
 * pairs.
 */
package com.calretro.busquery.util;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import org.junit.Test;

public class GPSDistanceTest {
	@Test
	public void mainPrintsBearingsDistanceAndCentre() throws Exception {
		String out = Run.stdout(() -> GPSDistance.main(new String[0]));
		assertTrue(out, out.startsWith("台北車站 W W\n三重 W W\n新北產業園區 SW W\n"));
		// return direction of an MRT route: the stored bearing of the mirrored stop, reversed
		assertTrue(out, out.contains("新北產業園區 NE E\n"));
		assertTrue(out, out.contains("\n194.0\n25.0382318520486"));
	}

	@Test
	public void bearingsAndReverse() {
		// Latitude and longitude both grow by 0.1, so the eight-way bearing is NE; for getBearing4
		// the point lies 0.1 south but only 0.01 east, so the southward step wins and the answer
		// is S.
		assertEquals("NE", GPSDistance.getBearing(25.0, 121.0, 25.1, 121.1));
		assertEquals("S", GPSDistance.getBearing4(25.0, 121.0, 24.9, 121.01));
		assertEquals("SW", GPSDistance.reverseBearing("NE"));
		// A string that is not a bearing comes back unchanged.
		assertEquals("_", GPSDistance.reverseBearing("_"));
	}
}
