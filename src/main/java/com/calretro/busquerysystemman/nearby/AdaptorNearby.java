package com.calretro.busquerysystemman.nearby;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.util.Setting;

// The pictures of the nearby places
public class AdaptorNearby {
	// a Google place's photo (Places photo service); the other places (cameras, toilets...) hold their picture's address
	public static String getImageUrl(NearbyInfo place) {
		if (place.photoReference.startsWith("http"))
			return place.photoReference;
		return ApiEndpoints.getPrefix(1) + "maps.googleapis.com/maps/api/place/photo?maxwidth=400&photo_reference=" + place.photoReference + "&key="
				+ Setting.get("GOOGLE_PLACES_KEY", "");
	}
}
