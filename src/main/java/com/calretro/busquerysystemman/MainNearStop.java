/*
 * resetNearStop hands over the stops, and startDownloadNearStop turns each StopInfo into one text
 * row of the ListView. setTrainStopId stores the train type, station and direction, and labels the
 * panel with the station name, or with the raw id when no name is found. The remaining setters
 * only store their values.
 */
package com.calretro.busquerysystemman;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.train.GetTRAInfo;

import java.util.ArrayList;

// A stop panel's list: the trains leaving a station in one direction, a row each "<time> <train no> <class> To <end>"
public class MainNearStop {
	private final Context context;
	private final String language;
	private final ListView listView;
	private final TextView stopName;
	/**
	 * Starts empty, so listing before any reset shows an empty list rather than failing.
	 */
	private ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
	String trainType, stopId;
	int direction, sortingType, showType, arrivalTimeType;

	public MainNearStop(Context context, Activity activity, String language, Object owner, ListView listView, LinearLayout panel, TextView stopName,
			TextView stopNameHead, Object filter, Object listener) {
		this.context = context;
		this.language = language;
		this.listView = listView;
		this.stopName = stopName;
	}

	public void setTrainStopId(String trainType, String stopId, int direction) {
		this.trainType = trainType;
		this.stopId = stopId;
		this.direction = direction;
		String name = GetTRAInfo.getStationIdName(stopId);
		stopName.setText(name == null ? stopId : name);
	}

	public void setSortingType(int type) {
		sortingType = type;
	}

	public void setShowType(int type) {
		showType = type;
	}

	public void setArrivalTimeType(int type) {
		arrivalTimeType = type;
	}

	// the stops to list; null keeps those listed
	public void resetNearStop(ArrayList<StopInfo> list) {
		// A null list keeps the previous stops, so a refresh with nothing new redraws the same
		// rows.
		if (list != null)
			stops = list;
	}

	public void startDownloadNearStop(double lat, double lon, Object options) {
		ArrayList<String> rows = new ArrayList<String>();
		for (StopInfo stop : stops)
			rows.add(stop.platform + " " + stop.routeId.substring(3) + " " + (stop.extraInfo == null ? "" : stop.extraInfo));
		// A new adapter replaces the old one on every call, so the list is rebuilt from scratch.
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
	}

	// the timetable is listed once: nothing to stop
	public void stopDownloadNearStop() {
	}
}
