package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// Sydney open data (keys, traffic cameras).
// Keys and timeouts store their values. Stand-in member, reached by no job: writeTrafficImages writes no file.
public class SydKeyStore {
	static ArrayList<String> keys = new ArrayList<String>();
	static int connectTimeout = 10000;
	static int readTimeout = 10000;

	public static void appendKey(String key) {
		keys.add(key);
	}

	public static void setTimeout(int connect, int read) {
		connectTimeout = connect;
		readTimeout = read;
	}

	public void writeTrafficImages(String csvFile) {
	}
}
