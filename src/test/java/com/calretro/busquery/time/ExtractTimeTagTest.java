/*
 * Checks that ExtractTimeTag, built for a fixed reference day, resolves Chinese time expressions
 * relative to that day and marks where each one stood in the sentence.
 */
package com.calretro.busquery.time;

import static org.junit.Assert.*;

import java.time.LocalDate;
import org.junit.Test;

public class ExtractTimeTagTest {
	// a Thursday
	private final ExtractTimeTag parser = new ExtractTimeTag(LocalDate.of(2026, 12, 10));

	/**
	 * Returns the first time unit's normalised form, "yyyy-MM-dd HH:mm", with xx for an hour and
	 * minute the sentence does not give.
	 */
	private String norm(String sentence) {
		return parser.parseSentence(sentence, "<TIME>").getTimeUnits()[0].Time_Norm;
	}

	@Test
	public void daysWeekdaysDatesAndHours() {
		assertEquals("2026-12-12 15:30", norm("後天下午3點半"));
		assertEquals("2026-12-13 xx:xx", norm("大後天"));
		assertEquals("2026-12-13 xx:xx", norm("這禮拜日"));
		assertEquals("2026-12-15 xx:xx", norm("下星期二"));
		assertEquals("2026-12-22 xx:xx", norm("下下週二"));
		assertEquals("2026-12-25 08:05", norm("12月25日早上8點5分"));
		// A bare 十二點 becomes 12:00, while 晚上 moves ten o'clock to 22:00.
		assertEquals("2026-12-10 12:00", norm("十二點"));
		assertEquals("2026-12-10 22:00", norm("晚上十點"));
	}

	@Test
	public void theExpressionIsTaggedInTheSentence() {
		TimeParseResult result = parser.parseSentence("我要搭明天<LOCATION>#1#到<LOCATION>#2#的車", "<TIME>");
		// The time phrase is replaced by the tag that was passed in, and the other tags are left
		// as they were.
		assertEquals("我要搭<TIME><LOCATION>#1#到<LOCATION>#2#的車", result.remaining);
		assertEquals(1, result.getTimeUnits().length);
		// A sentence with no time expression gives null, not an empty result.
		assertNull(parser.parseSentence("<LOCATION>#1#到<LOCATION>#2#", "<TIME>"));
	}
}
