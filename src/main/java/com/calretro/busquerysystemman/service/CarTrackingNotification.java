/*
 * Holds the one shared alarm player and builds the route-map launch that follows a single vehicle.
 * stopMusic is synchronized, releases the player and clears the field, so a second call finds
 * nothing to do. startPlateNumMap turns a "route:plate" key into a one-vehicle list placed at the
 * chosen stop, gathers the route's stops running in that stop's direction, and hands them to
 * BasicMapDemoActivity as parallel arrays.
 */
package com.calretro.busquerysystemman.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquerysystemman.BasicMapDemoActivity;

import java.util.ArrayList;

// The tracking of a vehicle: its trip on the route map, and the alarm of its arrival
public class CarTrackingNotification {
	// the arrival alarm, while it sounds
	public static MediaPlayer alarm = null;
	/**
	 * the language passed on to the map screen
	 */
	public String mLanguage = "Zh_tw";

	public static synchronized void stopMusic() {
		if (alarm != null) {
			alarm.stop();
			alarm.release();
			alarm = null;
		}
	}

	// the route map following the vehicle of "<route id>:<plate>", with the stops of the route in the stop's direction
	public void startPlateNumMap(Context context, StopInfo stop, String routeIdPlate) {
		// splits at the last colon, so the route id may hold colons; "R1:AB-123" gives route "R1"
		// and plate "AB-123"
		String routeId = routeIdPlate.substring(0, routeIdPlate.lastIndexOf(':'));
		String plate = routeIdPlate.substring(routeIdPlate.lastIndexOf(':') + 1);
		// the vehicle is drawn at the stop itself; goBack must be numeric or parseInt throws
		BusLocationInfo bus = new BusLocationInfo(plate, stop.lat(), stop.log(), Integer.parseInt(stop.goBack), "", "REALTIME");
		bus.routeId = routeId;
		ArrayList<BusLocationInfo> buses = new ArrayList<BusLocationInfo>();
		buses.add(bus);
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		for (Object item : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			if (((StopInfo) item).goBack.equals(stop.goBack))
				stops.add((StopInfo) item);
		}
		String[] names = new String[stops.size()], stopIds = new String[stops.size()];
		double[] lats = new double[stops.size()], lons = new double[stops.size()];
		for (int i = 0; i < stops.size(); i++) {
			// numbered from 1 in the route's order, such as "[3] " before the third stop's name
			names[i] = "[" + (i + 1) + "] " + stops.get(i).name();
			stopIds[i] = stops.get(i).stopId;
			lats[i] = stops.get(i).lat();
			lons[i] = stops.get(i).log();
		}
		Intent intent = new Intent(context, BasicMapDemoActivity.class);
		intent.putExtra("Title", ReadBusInfoDB.getRouteName(routeId) + " " + plate);
		intent.putExtra("RouteID", routeId);
		intent.putExtra("BusLocation", buses);
		intent.putExtra("StopName", names);
		intent.putExtra("StopID", stopIds);
		intent.putExtra("Lagitude", lats);
		intent.putExtra("Logitude", lons);
		intent.putExtra("ShowRoutePath", "1");
		intent.putExtra("Language", mLanguage);
		context.startActivity(intent);
	}
}
