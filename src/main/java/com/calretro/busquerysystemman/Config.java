package com.calretro.busquerysystemman;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

// The app's settings and shared state
public class Config {
	// the folder of the settings files (recentinfo), the app's files folder once the app has started
	public static String rootPath = null;
	// false once the ads are paid off; the banner shows only while this and R.string.showads ("1") allow it
	public static boolean SHOWADS = true;
	// index 0: the code of the city whose DB is loaded (DBResource.readConfig)
	public static ArrayList<String> cityId = new ArrayList<String>();
	// seconds between two refreshes of the arrival times; the backend's config may change it
	public static int RefreshTime = 20;
	// the app's one background download of arrival times
	public static DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
	// false while a service, not a screen, runs the app
	public static boolean bEnableAPI = true;

	public static AdRequest getAdquest() {
		return new AdRequest();
	}

	public static void enableAPI(boolean enable) {
		bEnableAPI = enable;
	}

	// a download pass of the queued arrival times has finished
	public static boolean getDownloadComplete() {
		return downloadEstimateTime.bDownloadComplete;
	}

	// the arrival times of these stops' routes have been downloaded
	public static boolean getDownloadComplete(ArrayList<StopInfo> stops) {
		for (StopInfo stop : stops) {
			if (!downloadEstimateTime.downloadedKeys.contains(stop.routeId))
				return false;
		}
		return true;
	}
}
