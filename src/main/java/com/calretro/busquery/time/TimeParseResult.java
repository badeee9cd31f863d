/*
 * Pairs the sentence, with each time expression replaced by the tag, and the normalised units in
 * the order they were found.
 */
package com.calretro.busquery.time;

public class TimeParseResult {
	public String remaining;
	private TimeUnit[] timeUnits;

	public TimeParseResult(String remaining, TimeUnit[] timeUnits) {
		this.remaining = remaining;
		this.timeUnits = timeUnits;
	}

	public TimeUnit[] getTimeUnits() {
		return timeUnits;
	}
}
