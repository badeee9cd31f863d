package com.calretro.busquerysystemman;

import com.google.android.gms.ads.AdRequest;

// The app's settings and shared state
public class Config {
	// the folder of the settings files (recentinfo), the app's files folder once the app has started
	public static String rootPath = null;
	// false once the ads are paid off; the banner shows only while this and R.string.showads ("1") allow it
	public static boolean SHOWADS = true;

	public static AdRequest getAdquest() {
		return new AdRequest();
	}
}
