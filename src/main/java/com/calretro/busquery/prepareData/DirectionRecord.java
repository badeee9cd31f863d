package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// A direction of a NextBus route configuration and its stops (StopRecord)
class DirectionRecord {
	final BusDataPreparer2 owner;
	String title;
	ArrayList stops;

	DirectionRecord(BusDataPreparer2 owner, String title, ArrayList stops) {
		this.owner = owner;
		this.title = title;
		this.stops = stops;
	}
}
