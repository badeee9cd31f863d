package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// The API keys of the Toulouse open data
public class TouKeyStore {
	static ArrayList<String> keys = new ArrayList<String>();

	public static void appendKey(String key) {
		keys.add(key);
	}
}
