package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

// Washington DC's speed cameras.
// Stand-in member, reached by no job: no format of this data set is shown by the program, so parseSpeedCameras
// returns no places.
public class WashingtonSpeedCameraParser {
	public NearbyQueryInfo parseSpeedCameras(String rawData) {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}
}
