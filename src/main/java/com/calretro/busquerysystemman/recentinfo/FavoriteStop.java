/*
 * Keeps the favourites in one text file that is read and rewritten as a whole. add and remove load
 * every line into a map, change one key and write them all back, so the line order follows HashMap
 * iteration, not insertion.
 */
package com.calretro.busquerysystemman.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemman.Config;

import java.util.ArrayList;
import java.util.HashMap;

// The favourite stops, a "key=value" line each: "stopId:routeId" keys (the value: the folder) and the other keys
// the screens keep
public class FavoriteStop {
	/**
	 * fixed when the class loads; resetfile recomputes it after Config.rootPath changes
	 */
	public static String favoriteStopFile = Config.rootPath + "/favoritestop.txt";

	public static void resetfile() {
		favoriteStopFile = Config.rootPath + "/favoritestop.txt";
	}

	public static HashMap<String, String> readFavoriteStop() {
		HashMap<String, String> favorites = new HashMap<String, String>();
		String[] lines = FileUtil.readLine(favoriteStopFile);
		// a missing file gives an empty map
		if (lines != null) {
			for (String line : lines) {
				// splits at the first '=', so a value may hold '='; lines without one or starting
				// with it are skipped, and a later duplicate key wins
				int eq = line.indexOf('=');
				if (eq > 0)
					favorites.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		return favorites;
	}

	public static void add(String key, String value) {
		HashMap<String, String> favorites = readFavoriteStop();
		favorites.put(key, value);
		write(favorites);
	}

	public static void remove(String key) {
		HashMap<String, String> favorites = readFavoriteStop();
		favorites.remove(key);
		write(favorites);
	}

	private static void write(HashMap<String, String> favorites) {
		ArrayList<String> lines = new ArrayList<String>();
		for (String key : favorites.keySet())
			lines.add(key + "=" + favorites.get(key));
		FileUtil.writeLine(favoriteStopFile, lines.toArray(new String[0]));
	}
}
