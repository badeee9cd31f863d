package com.calretro.busquery.prepareData;

// Honolulu (TheBus) feed
public class HonRouteSource {
	static String appKey = null;

	public void setAppKey(String key) {
		appKey = key;
	}
}
