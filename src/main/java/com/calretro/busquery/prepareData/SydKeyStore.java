package com.calretro.busquery.prepareData;

// Sydney open data (keys, traffic cameras).
// Stand-in member, reached by no job: writeTrafficImages writes no file.
public class SydKeyStore {
	public void writeTrafficImages(String csvFile) {
	}
}
