package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

// London's traffic (TfL JamCams) and speed cameras.
// Stand-in members, reached by no job: no format of these feeds is shown by the program, so parseTrafficCameras
// and parseSpeedCameras return no places.
public class LondonCameraParser {
	public NearbyQueryInfo parseTrafficCameras(double lat, double lon, String rawData, String pageToken) {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public NearbyQueryInfo parseSpeedCameras(String rawData) {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}
}
