package com.calretro.busquerysystemman.nearby;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.Translation;

import java.util.ArrayList;
import java.util.Arrays;

// The kinds of things a nearby search finds: Google place types, and the data sets of the cities that have them
public class NearbyTypes {
	// the kind the route map looks for near a stop, and whether it shows it on the map (else a web search)
	public static String nearbySightKeyword = "tourist_attraction";
	public static boolean nearbySightShowOnMap = true;
	// the type, its Chinese and English names, its icon, the cities that have it ("*": all, "tw": Taiwan's)
	static final Object[][] TYPES = {
			{ "restaurant", "餐廳", "Restaurants", R.drawable.gps32, "*" },
			{ "cafe", "咖啡廳", "Cafes", R.drawable.gps32, "*" },
			{ "convenience_store", "便利商店", "Convenience Stores", R.drawable.gps32, "*" },
			{ "gas_station", "加油站", "Gas Stations", R.drawable.car32, "*" },
			{ "tourist_attraction", "景點", "Sights", R.drawable.marker48, "*" },
			{ "BusPosition", "公車位置", "Bus Positions", R.drawable.bus48, "ptl" },
			{ "bike", "自行車租借站", "Bike Stations", R.drawable.bike32, "tw" },
			{ "trafficcamera", "路況攝影機", "Traffic Cameras", R.drawable.street48, "tw" },
			{ "highwaycamera", "國道省道攝影機", "Highway Cameras", R.drawable.street48, "tw" } };

	private static Object[] find(String type) {
		for (Object[] entry : TYPES) {
			if (entry[0].equals(type))
				return entry;
		}
		return null;
	}

	// the name in the app's language; null for a type not listed (a keyword)
	public static String getName(String type) {
		Object[] entry = find(type);
		return entry == null ? null : Translation.translation(Translation.language, (String) entry[1], (String) entry[2]);
	}

	public static int getTypeIcon(String type) {
		Object[] entry = find(type);
		return entry == null ? -1 : (Integer) entry[3];
	}

	// the types the city has
	public static ArrayList<String> getTypes(String city) {
		ArrayList<String> types = new ArrayList<String>();
		for (Object[] entry : TYPES) {
			String cities = (String) entry[4];
			if (cities.equals("*") || (cities.equals("tw") && NearbyAPI.isTaiwanCity(city)) || Arrays.asList(cities.split(",")).contains(city))
				types.add((String) entry[0]);
		}
		return types;
	}
}
