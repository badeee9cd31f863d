package com.calretro.busquerysystemman;

import java.util.HashMap;

// The text of the app's language: "En" (or any English language) takes the English text, the others the Chinese
public class Translation {
	public static String language = "Zh_tw";
	private static HashMap<String, String> english = new HashMap<String, String>();

	static {
		english.put("目前位置", "Current Location");
		english.put("附近的", "Nearby");
	}

	public static String translation(String lang, String zh, String en) {
		return lang != null && lang.toLowerCase().contains("en") ? en : zh;
	}

	// a Chinese text in the app's language
	public static String translation(String zh) {
		return translation(language, zh, english.getOrDefault(zh, zh));
	}
}
