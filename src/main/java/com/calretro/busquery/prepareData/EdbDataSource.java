package com.calretro.busquery.prepareData;

// Edinburgh (Lothian) bus feed
public class EdbDataSource {
	static String rewriteDestinationSet = null;

	public static void setRewriteDestinationSet(String value) {
		rewriteDestinationSet = value;
	}
}
