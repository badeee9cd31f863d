package com.calretro.busquery.util;

// A setting of this machine: the system property of that name, else the environment variable, else the default
public class Setting {
	public static String get(String name, String defaultValue) {
		String value = System.getProperty(name, System.getenv(name));
		return value == null || value.isEmpty() ? defaultValue : value;
	}
}
