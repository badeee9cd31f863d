package com.calretro.busquery.prepareData;

// Bike-sharing stations of Taiwan (MOTC) and trip data.
// Stand-in members, reached by no job: writeTaiwanTrip and writeMotcBike write no file.
public class BikeDataParser {
	public void writeTaiwanTrip(String file) {
	}

	public void writeMotcBike(String file) {
	}
}
