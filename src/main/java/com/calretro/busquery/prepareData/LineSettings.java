package com.calretro.busquery.prepareData;

// The line settings the app's server gives
public class LineSettings {
	static String line = null;

	public static void setLine(String value) {
		line = value;
	}
}
