package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

// Singapore's open data (LTA DataMall): traffic cameras, speed cameras, taxi stands, car parks, bikes.
// Stand-in members, reached by no job: no format of these feeds is shown by the program, so getTrafficCameras,
// parseSpeedCameras, getTaxiStands and getParkingLots return no places and getBikeData no data.
public class SingaporeDataParser {
	public NearbyQueryInfo getTrafficCameras() {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public NearbyQueryInfo parseSpeedCameras(String rawData) {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public NearbyQueryInfo getTaxiStands() {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public NearbyQueryInfo getParkingLots() {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public static String getBikeData(double lat, double lon, double radiusKm) {
		return null;
	}
}
