package com.calretro.busquery.googleplace;

// Places near a point, by type
public class NearbyAPI {
	// the tourism information groups of Taiwan, each shipped as its own CSV
	public static String[] nearbyTourismGroup = { "TOURSCENICSPOT", "TOURACTIVITY", "TOURRESTAURANT", "TOURHOTEL" };

	public static String getNearbyTourismCsv(String group) {
		return group.toLowerCase();
	}
}
