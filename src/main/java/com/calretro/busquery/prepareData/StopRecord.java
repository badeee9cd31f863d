/*
 * Holds one stop's title, tag, stop id and coordinates, kept as strings, with a reference back to
 * the BusDataPreparer2 that built it.
 */
package com.calretro.busquery.prepareData;

// A stop of a NextBus route configuration
class StopRecord {
	final BusDataPreparer2 owner;
	String title;
	String tag;
	String lat;
	String lon;
	String stopId;

	StopRecord(BusDataPreparer2 owner, String title, String tag, String lat, String lon, String stopId) {
		this.owner = owner;
		this.title = title;
		this.tag = tag;
		this.lat = lat;
		this.lon = lon;
		this.stopId = stopId;
	}
}
