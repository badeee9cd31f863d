package com.calretro.busquery.util;

import java.util.HashMap;

// Data versions and request counts of the MOTC (Taiwan transport ministry) data served through the backend
public class MotcAuth {
	public static String traVersion = "";
	public static String extraPath = "";
	private static HashMap<String, Integer> requestCount = new HashMap<String, Integer>();

	public static synchronized void reset() {
		requestCount.clear();
	}

	public static synchronized void incrementCount(String key) {
		requestCount.merge(key, 1, Integer::sum);
	}
}
