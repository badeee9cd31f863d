package com.calretro.busquery.prepareData;

// Settings of the MOTC (Taiwan transport ministry) bus data reader
public class MotcBusReader {
	public static boolean checkUpdateTimePeriod = false;
	public static String autoCountDownCity = null;
}
