/*
 * Checks how ShowDetailInfo.convertEstimateTime turns seconds into English and Chinese text; the
 * After method sets the static Translation.language back to Zh_tw.
 */
package com.calretro.busquerysystemman;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ShowDetailInfoTest {
	@After
	public void chinese() {
		Translation.language = "Zh_tw";
	}

	static String text(int seconds) {
		return ShowDetailInfo.convertEstimateTime(seconds, "ptl100");
	}

	@Test
	public void estimatesInMinutesArrivingAndTheirStatuses() {
		Translation.language = "En";
		// Minutes are rounded down: 359 s gives 5 and 60 gives 1, while anything under 60, 59
		// here, reads Arriving.
		assertEquals("5 min", text(359));
		assertEquals("1 min", text(60));
		assertEquals("Arriving", text(59));
		// Negative values are status codes, not times: -1, -3 and -99 each map to their own text.
		assertEquals("Not departed", text(-1));
		assertEquals("No more service", text(-3));
		// not downloaded yet
		assertEquals("", text(-99));
		Translation.language = "Zh_tw";
		assertEquals("5分", text(300));
		assertEquals("即將進站", text(0));
		assertEquals("尚未發車", text(-1));
		assertEquals("末班已過", text(-3));
	}
}
