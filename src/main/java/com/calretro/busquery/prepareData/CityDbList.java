package com.calretro.busquery.prepareData;

// The city DB folders under citydb/ and the ones the data tools check
public class CityDbList {
	public static String[] cityDbNames = { "busdb", "busintercity", "bushongkongbus", "bushongkonggmb", "buslosangel",
			"busportland", "bustoronto", "bussfmuni", "bussepta", "bushsinchutechpark" };
	public static int[] enabledCityIndexes = { 0 };
}
