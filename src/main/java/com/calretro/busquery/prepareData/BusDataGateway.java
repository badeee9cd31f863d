package com.calretro.busquery.prepareData;

import java.util.Arrays;
import java.util.List;

public class BusDataGateway {
	// GTFS cities whose stop search also matches the stop id (read through the city's idmap)
	private static List<String> showStopLocationIdGTFSCities = Arrays.asList("las", "rta", "mar", "hon", "kic", "com", "sea",
			"pho", "pt2", "rom", "amb", "wd2", "vcv", "edb");

	public static boolean isShowStopLocationIdGTFSCity(String cityId) {
		return cityId != null && cityId.length() >= 3 && showStopLocationIdGTFSCities.contains(cityId.substring(0, 3));
	}
}
