/*
 * Stores one value per slot, each in its own one-line file; slot 2 uses
 * recentfilternearstophint2.txt under Config.rootPath.
 */
package com.calretro.busquerysystemman.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemman.Config;

// The hints' settings (shown, counters), a file each slot under Config.rootPath
public class RecentFilterNearStopHint {
	public static String fileOf(int slot) {
		return Config.rootPath + "/recentfilternearstophint" + slot + ".txt";
	}

	public static String readRecentMode(int slot) {
		String[] lines = FileUtil.readLine(fileOf(slot));
		// null when the file gives no lines; only the first line counts
		return lines != null && lines.length > 0 ? lines[0] : null;
	}

	public static void writeRecentMode(String value, int slot) {
		FileUtil.writeLine(fileOf(slot), new String[] { value });
	}
}
