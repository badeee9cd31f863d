package com.calretro.busquery.googleplace;

import java.util.ArrayList;
import java.util.List;

// The details of one place (Google Places details)
public class NearbyDetailInfo {
	public String name;
	public double lat;
	public double log;
	public List<String> photoReference = new ArrayList<String>();
	public String placeId;
	public double rating;
	public String address;
}
