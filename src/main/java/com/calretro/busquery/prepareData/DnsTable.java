package com.calretro.busquery.prepareData;

// The host table the app's server gives for its mirrors ("host=address" entries)
public class DnsTable {
	static String table = null;

	public static void setTable(String value) {
		table = value;
	}
}
