package com.calretro.busquery.prepareData;

// Traffic camera lists of the Taiwan cities and highways (MOTC).
// Stand-in members, reached by no job: exportTrafficCsv and exportAllCsv write no files.
public class TrafficCsvExporter {
	public static void exportTrafficCsv(String cityCodes, String outFile) {
	}

	public static void exportAllCsv(String saveDir) {
	}
}
