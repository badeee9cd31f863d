package com.calretro.busquery.googleplace;

import java.io.Serializable;

// One place near a point: a Google place, a camera, a bike station, a bus...
public class NearbyInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public double lat;
	public double log;
	public String name;
	public String photoReference;
	public String placeId;
	public double rating;
	public String address;

	public NearbyInfo(double lat, double log, String name, String photoReference, String placeId, double rating, String address) {
		this.lat = lat;
		this.log = log;
		this.name = name;
		this.photoReference = photoReference;
		this.placeId = placeId;
		this.rating = rating;
		this.address = address;
	}
}
