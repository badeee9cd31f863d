package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// The API keys of Ottawa's (OC Transpo) feed
public class OttawaBusClient {
	static ArrayList<String> keys = new ArrayList<String>();

	public static void appendKey(String key) {
		keys.add(key);
	}
}
