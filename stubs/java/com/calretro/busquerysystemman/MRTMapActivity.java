package com.calretro.busquerysystemman;

/** Stand-in for the app's metro map screen (it shows the extras it was given); removeChinese is the app's own rule. */
public class MRTMapActivity extends StandInActivity {
	// a metro route id without its Chinese characters
	public static String removeChinese(String routeId) {
		return routeId.replaceAll("[\\u3400-\\u9fff\\uf900-\\ufaff]", "");
	}
}
