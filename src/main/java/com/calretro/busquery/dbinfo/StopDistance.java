/*
 * Holds a stop location index paired with a distance value.
 */
package com.calretro.busquery.dbinfo;

public class StopDistance {
	public int stopLocationIndex;
	public double distance;
	
	public StopDistance(int inpStopLocationIndex, double inpDistance) {
		stopLocationIndex = inpStopLocationIndex;
		distance = inpDistance;
	}
}
