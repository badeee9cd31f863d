package com.calretro.busquery.prepareData;

// Timetables of a route at a stop.
// Stand-in member, reached by no job: getBusSchedule returns no timetable.
public class BusScheduleReader {
	public static String getBusSchedule(String server, String routeId, String stopId) {
		return null;
	}
}
