package com.calretro.busquery.time;

// One time expression, normalised as "yyyy-MM-dd HH:mm" with "xx" for an hour and minute not said
public class TimeUnit {
	public String Time_Norm;

	public TimeUnit(String timeNorm) {
		Time_Norm = timeNorm;
	}
}
