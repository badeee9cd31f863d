package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

// Parking lots of the Taiwan cities.
// Stand-in members, reached by no job: getTpeParkingLot writes no file; parseParkingLotTpe, parseTaoParkingLot and
// parseKsnParkingLot (no format of the cities' parking data is shown by the program) return no places.
public class GetParkingLot {
	public NearbyQueryInfo parseParkingLotTpe(String rawData) {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public NearbyQueryInfo parseTaoParkingLot() {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public NearbyQueryInfo parseKsnParkingLot() {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	public void getTpeParkingLot(String tmpDir, String outCsv) {
	}
}
