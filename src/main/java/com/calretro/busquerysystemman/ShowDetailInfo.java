package com.calretro.busquerysystemman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.MRTRoute;
import com.calretro.busquerysystemman.nearby.NearbyActivity;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;

// Texts of the stops and routes, in the app's language (Translation.language), and the screens and views they lead to
public class ShowDetailInfo {
	// minutes a live train position stays current
	public static final int UPDATE_TIME_MINUTES = 10;

	// an estimate in seconds, or its status: -1 not departed, -3 no more service; "" for no estimate
	public static String convertEstimateTime(int estimateTime, String routeId) {
		String language = Translation.language;
		if (estimateTime >= 60)
			return Translation.translation(language, (estimateTime / 60) + "分", (estimateTime / 60) + " min");
		if (estimateTime >= 0)
			return Translation.translation(language, "即將進站", "Arriving");
		if (estimateTime == -1)
			return Translation.translation(language, "尚未發車", "Not departed");
		if (estimateTime == -3)
			return Translation.translation(language, "末班已過", "No more service");
		return "";
	}

	// where the stop's bus goes: the route's destination, or its departure on the way back
	public static String getRouteDestinationFinal(StopInfo stopInfo) {
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
		if (routeInfo == null)
			return "";
		return Translation.translation(Translation.language, "往 ", "To ") + ("1".equals(stopInfo.goBack) ? routeInfo.departure : routeInfo.destination);
	}

	public static boolean isMRTRoute(String routeId) {
		return routeId != null && MRTRoute.isMRTRoute(routeId);
	}

	// the stops of the route in the direction
	public static int getDirectionStops(String routeId, String goBack) {
		int count = 0;
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		for (int i = 0; stops != null && i < stops.size(); i++) {
			if (stops.get(i).goBack.equals(goBack))
				count++;
		}
		return count;
	}

	// a live position stamped ("2024-05-01T10:20:30+08:00") within UPDATE_TIME_MINUTES of now
	public static boolean checkUpdateTime(String updateTime) {
		try {
			return Math.abs(Duration.between(OffsetDateTime.parse(updateTime), OffsetDateTime.now()).toMinutes()) <= UPDATE_TIME_MINUTES;
		} catch (Exception ex) {
			return false;
		}
	}

	public static Boolean checkNetworkStatus(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	// the view blinks that there is no network
	public static void showAnimateNoNetwork(String language, TextView view) {
		view.setText(Translation.translation(language, "無網路連線", "No network"));
		Animation blink = new AlphaAnimation(0, 1);
		blink.setDuration(500);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		view.startAnimation(blink);
	}

	public static int toPixel(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	// the banner's place: as high as the banner (50 dp)
	public static void adjustLayoutHeightForAds(Context context, Activity activity, LinearLayout adArea) {
		adArea.getLayoutParams().height = toPixel(context, 50);
		adArea.requestLayout();
	}

	// the street view at the point, in the maps app
	public static void showGoogleStreetView(Context context, String language, double lat, double lon) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=" + lat + "," + lon)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	// the transit directions between the points ("USELATLOG": given by latitude and longitude), in the maps app
	public static void showLocationRoute(Context context, String language, String mode, Double fromLat, Double fromLon, Double toLat, Double toLon) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + fromLat + "," + fromLon
				+ "&destination=" + toLat + "," + toLon + "&travelmode=transit")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	// the bike stations near the stop, on the nearby map
	public static void showNearbyBikeInfo(Context context, String language, String stopName, double lat, double lon) {
		context.startActivity(NearbyActivity.mapIntent(context, stopName, lat, lon, language, "bike"));
	}

	public static void showWebView(WebView webView, String path) {
		webView.loadUrl(path);
	}
}
