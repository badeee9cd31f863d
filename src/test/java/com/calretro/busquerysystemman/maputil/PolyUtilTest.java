/*
 * Tests PolyUtil's decoding of the encoded polyline format and its simplify, which drops points
 * lying within a tolerance in metres of the line between their neighbours.
 */
package com.calretro.busquerysystemman.maputil;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import org.junit.Test;

public class PolyUtilTest {
	@Test
	public void decodesSignedDeltasOfSeveralChunks() {
		// the format's own example: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453)
		assertEquals(List.of(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)), PolyUtil.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@"));
		// Empty input decodes to an empty list, not null.
		assertEquals(List.of(), PolyUtil.decode(""));
	}

	@Test
	public void simplifyDropsThePointsWithinTheToleranceOfTheLineAndKeepsTheEnds() {
		LatLng start = new LatLng(25.0000, 121.5000), end = new LatLng(25.0000, 121.5100);
		// 3 m and 100 m off the line between the ends (about 1 km long)
		LatLng near = new LatLng(25.00003, 121.5030), far = new LatLng(25.0009, 121.5050);
		// The point 3 m off is dropped at tolerance 10 and kept at 2, and the point 100 m off is
		// kept at 10; in each case both ends stay.
		assertEquals(List.of(start, end), PolyUtil.simplify(List.of(start, near, end), 10));
		assertEquals(List.of(start, near, end), PolyUtil.simplify(List.of(start, near, end), 2));
		assertEquals(List.of(start, far, end), PolyUtil.simplify(List.of(start, far, end), 10));
	}
}
