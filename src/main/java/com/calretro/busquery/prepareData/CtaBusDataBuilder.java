package com.calretro.busquery.prepareData;

// Chicago (CTA) bus and bike data.
// Stand-in member, reached by no job: writeBikeStations writes no file.
public class CtaBusDataBuilder {
	public static void writeBikeStations(String file) {
	}
}
