/*
 * Holds one bus position report (plate, coordinates, direction, speed, azimuth, trip) as a
 * serializable value; both constructors leave routeId empty and the stop and direction-flag fields
 * null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.io.Serializable;

public class BusLocationInfo implements Serializable
{
    public String plateNum;
    public String routeId;
    public double lat;
    public double log;
    public String azimuth;
    public int direction;
    public String speed;
    public String tripId;
	public StopInfo stopInfo;
	public String stopId;
	/**
	 * A Boolean object rather than a primitive, so null stays distinct from false.
	 */
	public Boolean bHasDirection;
	private static final long serialVersionUID = 1L;

	public BusLocationInfo(String plateNum, double lat, double log, int direction, String speed, String azimuth)
	{
		this.plateNum = plateNum;
		this.lat = lat;
		this.log = log;
		this.direction = direction;
        this.speed=speed;
		this.azimuth = azimuth;
		tripId = "";
		routeId = "";
		stopInfo = null;
		stopId = null;
		bHasDirection = null;
	}

	/**
	 * Same as the first constructor, except that tripId is taken from the caller instead of being
	 * set to "".
	 */
	public BusLocationInfo(String plateNum, double lat, double log, int direction, String speed, String azimuth, String tripId)
	{
		this.plateNum = plateNum;
		this.lat = lat;
		this.log = log;
		this.direction = direction;
        this.speed=speed;
        this.azimuth=azimuth;
		this.tripId = tripId;
		routeId = "";
		stopInfo = null;
		stopId = null;
		bHasDirection = null;
	}
    
	@Override
	public String toString() {
		// Commas separate the first four values and spaces the rest, e.g. "AB1,25.0,121.5,1 30 90
		// T1"; routeId and the stop fields are omitted.
		return this.plateNum + "," + this.lat + "," + this.log + "," + this.direction + " " + this.speed + " " + this.azimuth + " " + this.tripId;
	}
    
}
