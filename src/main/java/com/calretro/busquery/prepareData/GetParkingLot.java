package com.calretro.busquery.prepareData;

// Parking lots of the Taiwan cities.
// Stand-in member, reached by no job: getTpeParkingLot writes no file.
public class GetParkingLot {
	public void getTpeParkingLot(String tmpDir, String outCsv) {
	}
}
