package com.calretro.busquerysystemman;

import android.content.Context;
import android.graphics.Color;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

import org.json.JSONObject;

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
	// true: the banner is kept off the route maps too
	public static boolean limittedAds = false;
	// the app's serial number, sent with the place detail queries
	public static String mSerialNo = "";
	public static boolean enableWalkPathPlanBike = true;
	// Singapore's route maps show every stop's arrival time
	public static boolean bAllowSGShowAllRouteStops = false;
	// the cities whose route map offers the stop timetable: "*" all, else city codes; "!<city>" excludes one
	public static String supportedStopScheduleOnMap = "";
	// the pictures of the hints, by hint name; none ship with the app
	public static JSONObject notificationHintPicture = null;

	// the colour of the screens' title bars
	public static int getTitleColor(Context context) {
		return Color.parseColor("#2874a6");
	}

	// no screen is kept free of the banner: each shows it as R.string.showads and SHOWADS allow
	public static boolean isShowADS(int page) {
		return true;
	}

	// the links to nearby things: 0 the nearby shops, 1 the street view
	public static boolean bEnableNearbyAttraction(int kind) {
		return true;
	}

	// the app ships no named map style: the map keeps its own
	public static void setGMapStyleTry(GoogleMap map, String styleName) {
	}

	public static String getNotificationHintPicture(String name) {
		return notificationHintPicture == null ? null : notificationHintPicture.optString(name, null);
	}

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
