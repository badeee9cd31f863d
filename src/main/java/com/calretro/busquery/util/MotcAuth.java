package com.calretro.busquery.util;

import java.util.ArrayList;
import java.util.HashMap;

// Data versions, keys and request counts of the MOTC (Taiwan transport ministry) data served through the backend.
// Settings store their values. Stand-in member, reached by no job: resetTokenMap has no tokens to drop (none are kept).
public class MotcAuth {
	public static String traVersion = "";
	public static String extraPath = "";
	private static HashMap<String, Integer> requestCount = new HashMap<String, Integer>();
	static ArrayList<String> keys = new ArrayList<String>();
	static boolean getTokenFromHostServer = false;
	static boolean defaultNeedSignature = false;
	static String hostKey = null;
	static String skipDefaultAppKey = null;
	static String tdxTokenRoot = null;
	static String timeOutParam = null;
	static int tdxTokenCacheTime = 0;

	public static synchronized void reset() {
		requestCount.clear();
	}

	public static synchronized void incrementCount(String key) {
		requestCount.merge(key, 1, Integer::sum);
	}

	public static void appendKey(String key) {
		keys.add(key);
	}

	public static void setTRAVersion(String version) {
		traVersion = version;
	}

	public static void setGetTokenFromHostServer(boolean value) {
		getTokenFromHostServer = value;
	}

	public static void setHostKey(String key) {
		hostKey = key;
	}

	public static void setTdxTokenCacheTime(int seconds) {
		tdxTokenCacheTime = seconds;
	}

	public static void setSkipDefaultAppKey(String key) {
		skipDefaultAppKey = key;
	}

	public static void setDefaultNeedSignature(boolean value) {
		defaultNeedSignature = value;
	}

	public static void setTdxTokenRoot(String root) {
		tdxTokenRoot = root;
	}

	public static void setTimeOutParam(String params) {
		timeOutParam = params;
	}

	public static void resetTokenMap() {
	}
}
