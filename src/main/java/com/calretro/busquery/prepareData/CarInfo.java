/*
 * Holds one row of arrival data as public mutable fields: sequence, direction, stop and arrival
 * names, a color int, the StopInfo it refers to, a travel time and an alarm flag.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

public class CarInfo {
	public String seq;
	public String direction;
	public String stopName;
	public String arrivalName;
	public String travelTimeMin;
	public int color;
	public StopInfo stopInfo;
	public boolean bHasAlarm=false;
	public CarInfo(String seq, String direction, String stopName, String arrivalName,int color, StopInfo stopInfo) {
		this.seq = seq;
		this.direction = direction;
		this.stopName = stopName;
		this.arrivalName = arrivalName;
		this.color = color;
		// The constructor takes no travel time, so it starts as "-" until a caller assigns a
		// value.
		this.travelTimeMin = "-" ;
		this.stopInfo = stopInfo;
	}
}
