package com.calretro.busquery.prepareData;

// Realtime bus data of the Taiwan cities.
// Stand-in members, reached by no job: loadLowFloorBus and prepareCityData download and write nothing.
public class BusDataLoader2 {
	public static boolean forceDownload = false;

	public static void loadLowFloorBus(String dir, String fileName) {
	}

	public static void prepareCityData(String cityDbDir, String outDir) {
	}
}
