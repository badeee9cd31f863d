package com.calretro.busquerysystemman;

import com.calretro.busquery.util.FileUtil;

import java.util.Arrays;

// The low-floor buses: their plate numbers, a line each in lowfloorbus.txt under Config.rootPath
public class LowFloorBus {
	public static boolean isLowFloorBus(String plateNum) {
		String[] plates = FileUtil.readLine(Config.rootPath + "/lowfloorbus.txt");
		return plates != null && Arrays.asList(plates).contains(plateNum);
	}
}
