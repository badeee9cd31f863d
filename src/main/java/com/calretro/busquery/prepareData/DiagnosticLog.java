package com.calretro.busquery.prepareData;

// Settings of the MOTC requests' diagnostics: time hashes, update times, the key of encoded JSON
public class DiagnosticLog {
	public static boolean useTimeHash = false;
	public static boolean noUpdateTime = false;
	static String decodeJsonKey = null;

	public static void setDecodeJsonKey(String key) {
		decodeJsonKey = key;
	}
}
