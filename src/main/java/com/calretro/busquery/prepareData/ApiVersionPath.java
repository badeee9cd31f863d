package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// Version parts of the API addresses, and the text forms of the open data they return.
// Stand-in member, reached by no job: getStopSchedule (London stop timetables) returns no timetable.
public class ApiVersionPath {
	static String countDownUrl = null;

	public static void setCountDownUrl(String url) {
		countDownUrl = url;
	}

	public static String getStopSchedule(String routeId, String stopId, String directionId, int scheduleRange) {
		return null;
	}

	// the current version adds nothing to paths and parameter names
	public static String suffix() {
		return "";
	}

	public static String getParamSuffix() {
		return "";
	}

	// the fields of a CSV line whose quoted fields may hold commas, without the quotes
	public static String[] splitFields(String csvLine) {
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (char c : csvLine.toCharArray()) {
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else
				field.append(c);
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}

	// "KWUN TONG (YUE MAN SQUARE)" -> "Kwun Tong (Yue Man Square)", with no commas
	public static String normalizeName(String name) {
		StringBuilder result = new StringBuilder();
		boolean wordStart = true;
		for (char c : name.replace(",", " ").trim().toCharArray()) {
			result.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
			wordStart = !Character.isLetterOrDigit(c) && c != '\'';
		}
		return result.toString().replaceAll(" +", " ");
	}
}
