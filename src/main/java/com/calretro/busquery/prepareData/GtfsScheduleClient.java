package com.calretro.busquery.prepareData;

// Timetables of the GTFS cities from the app's server.
// Stand-in member, reached by no job: getStopSchedule returns no timetable.
public class GtfsScheduleClient {
	public static boolean showNext2BusInfo = false;

	public String getStopSchedule(String server, String routeId, String stopOrDirectionId, int limit, int type, int timeRange, String sid) {
		return null;
	}
}
