/*
 * Opens BusScheduleActivity for one stop, passing its route, stop, direction, names and language
 * as extras. The two public flags are read on each call, so callers set them before
 * viewStopSchedule.
 */
package com.calretro.busquerysystemman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calretro.busquery.dbinfo.StopInfo;

// The timetable of a route at a stop, on the timetable screen
public class OnStopSchedule {
	public boolean bShowMapButton = true;
	public boolean bShowBusSchedule = false;
	private final Activity activity;
	private final String language;

	public OnStopSchedule(Activity activity, Context context, String language) {
		this.activity = activity;
		this.language = language;
	}

	public void viewStopSchedule(StopInfo stop) {
		// The extra keys are the contract with the screen that reads them. A renamed key here must
		// be renamed there as well.
		Intent intent = new Intent(activity, BusScheduleActivity.class);
		intent.putExtra("ROUTEID", stop.routeId);
		intent.putExtra("StopID", stop.stopId);
		// goBack is the direction flag, where "1" elsewhere means the way back.
		intent.putExtra("GoBack", stop.goBack);
		intent.putExtra("RouteName", stop.routeName());
		intent.putExtra("address", stop.name());
		intent.putExtra("Language", language);
		intent.putExtra("ShowMapButton", bShowMapButton);
		intent.putExtra("ShowBusSchedule", bShowBusSchedule);
		activity.startActivity(intent);
	}
}
