package com.calretro.busquery.googleplace;

import java.util.ArrayList;

// The places of one nearby query, and the token of its next page
public class NearbyQueryInfo {
	public String nextToken;
	public ArrayList<NearbyInfo> nearbyInfoList;

	public NearbyQueryInfo(String nextToken, ArrayList<NearbyInfo> nearbyInfoList) {
		this.nextToken = nextToken;
		this.nearbyInfoList = nearbyInfoList;
	}
}
