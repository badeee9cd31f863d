package com.calretro.busquery.prepareData;

// Chinese names of the city codes.
// Stand-in member, reached by no job: getCityNameZh knows no name.
public class CityNameTable {
	public static String getCityNameZh(String cityCode) {
		return null;
	}
}
