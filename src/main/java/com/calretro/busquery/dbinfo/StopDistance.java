package com.calretro.busquery.dbinfo;

public class StopDistance {
	public int stopLocationIndex;
	public double distance;
	
	public StopDistance(int inp1, double inp2) {
		stopLocationIndex = inp1;
		distance = inp2;
	}
}
