package com.calretro.busquery.prepareData;

// Reader of the city bus operators' data.
// Stand-in member, reached by no job: writeOperatorInfo writes no file.
public class CityBusReader {
	public void writeOperatorInfo(String file) {
	}
}
