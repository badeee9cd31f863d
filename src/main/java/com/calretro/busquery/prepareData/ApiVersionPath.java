package com.calretro.busquery.prepareData;

// Version parts of the API addresses; the current version adds nothing to paths and parameter names
public class ApiVersionPath {
	public static String suffix() {
		return "";
	}

	public static String getParamSuffix() {
		return "";
	}
}
