package com.calretro.busquery.googleplace;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.prepareData.BusPositionService;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Setting;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Places near a point, by type: Google Places for place types and keywords, the city's own data sets for the others
// (NearbyQueryThread picks the source). The data sets are cached for all queries.
public class NearbyAPI {
	// the tourism information groups of Taiwan, each shipped as its own CSV
	public static String[] nearbyTourismGroup = { "TOURSCENICSPOT", "TOURACTIVITY", "TOURRESTAURANT", "TOURHOTEL" };
	// the city codes of Taiwan
	static List<String> taiwanCities = Arrays.asList("tpe", "ntp", "kee", "tao", "hsn", "hsc", "mia", "tch", "chc", "nan", "yun", "cyi", "cyc",
			"tan", "ksn", "pin", "yil", "hua", "tai", "pen", "kin", "len", "int", "twn", "any");
	public static boolean DEBUG = false;
	// false: the Google Places queries answer nothing
	public static boolean apiEnableFlag = true;
	public static ArrayList<NearbyInfo> speedCameraCache = null;
	public static ArrayList<NearbyInfo> toiletCache = null;
	public static ArrayList<NearbyInfo> taxiStandCache = null;
	public static ArrayList<NearbyInfo> parkingLotCache = null;
	public static ArrayList<NearbyInfo> bikeCache = null;
	public static Date bikeCacheTime = null;
	public static String bikeCacheCity = null;
	public static boolean bGetRealtimeMOTCBike = true;
	public static ArrayList<NearbyInfo> busPositionCache = null;
	public static Date busPositionCacheTime = null;
	// seconds a download of the bus positions stays fresh
	public static int busLocationUpdateInterval = 5;
	public static final Object busPositionLock = new Object();

	public String language;
	public String cityCode;
	/**
	 * Read once the query thread has ended. Two queries at once on the same instance would share
	 * this field.
	 */
	public NearbyQueryInfo nearbyQueryInfo = null;
	public JSONObject placeDetail = null;

	public NearbyAPI(String language, String cityCode) {
		this.language = language;
		this.cityCode = cityCode;
	}

	/**
	 * The CSV name is the group in lower case, e.g. TOURHOTEL gives tourhotel.
	 */
	public static String getNearbyTourismCsv(String group) {
		return group.toLowerCase();
	}

	// a tourism group, or the id of one of its places ("<group>:<n>")
	public static boolean isTourismGroup(String typeOrPlaceId) {
		for (String group : nearbyTourismGroup) {
			// The ":" keeps a longer name from matching: "TOURHOTEL:12" matches, "TOURHOTELX" does
			// not.
			if (typeOrPlaceId != null && (typeOrPlaceId.equals(group) || typeOrPlaceId.startsWith(group + ":")))
				return true;
		}
		return false;
	}

	public static boolean isTaiwanCity(String cityOrRouteId) {
		// Only the first three letters count, so "tpe" and "tpe0012" are both Taiwan; null or a
		// shorter text is not.
		return cityOrRouteId != null && cityOrRouteId.length() >= 3 && taiwanCities.contains(cityOrRouteId.substring(0, 3));
	}

	// the places of the type around the point, from the source NearbyQueryThread picks; null when it has none
	public NearbyQueryInfo queryNearbyInfo(double lat, double lon, String type, double radius, String pageToken, int resultLimit, String rawData) {
		return runAndWait(new NearbyQueryThread(this, language, lat, lon, type, radius, pageToken, resultLimit, rawData)) ? nearbyQueryInfo : null;
	}

	// the Google Places details of a place, or null
	public JSONObject queryPlaceDetail(String placeId) {
		return runAndWait(new PlaceDetailThread(this, placeId, language)) ? placeDetail : null;
	}

	// the query's network work, off the caller's thread; the caller waits for it
	private static boolean runAndWait(Thread query) {
		// join waits without limit.
		query.start();
		try {
			query.join();
			return true;
		} catch (InterruptedException ex) {
			// An interrupt gives null and restores the flag, but leaves the query thread running.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private static String placesUrl(String service, String lang) {
		// Any language containing "en" gets English; null and all others get zh-TW. A missing key
		// setting sends an empty key.
		return ApiEndpoints.getPrefix(1) + "maps.googleapis.com/maps/api/place/" + service + "/json?language="
				+ (lang != null && lang.toLowerCase().contains("en") ? "en" : "zh-TW") + "&key=" + Setting.get("GOOGLE_PLACES_KEY", "");
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	// a Google Places nearby search of the type, or of the keyword of "KEYWORD:<words>"; only the places' ids and
	// locations, their details are asked for when a place is chosen
	public String nearbyPlaceQuery(String lang, double lat, double lon, String type, double radius, String pageToken, int resultLimit) {
		// "KEYWORD:" is 8 characters, so "KEYWORD:bus stop" searches the keyword "bus stop".
		String what = type.startsWith("KEYWORD:") ? "&keyword=" + encode(type.substring(8)) : "&type=" + encode(type);
		// The radius is sent in whole meters: 499.6 goes out as 500.
		return placesUrl("nearbysearch", lang) + "&location=" + lat + "," + lon + "&radius=" + Math.round(radius) + what
				+ "&fields=place_id,geometry" + (pageToken == null ? "" : "&pagetoken=" + encode(pageToken));
	}

	public String placeDetailQuery(String placeId, String lang) {
		return placesUrl("details", lang) + "&place_id=" + encode(placeId) + "&fields=name,geometry,rating,photos,place_id,formatted_address";
	}

	public String fetchJson(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + con.getResponseCode() + " from " + url);
		}
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String photo(JSONObject place, int i) {
		JSONArray photos = place.optJSONArray("photos");
		// Returns an empty string, never null, when the place has no photo at index i.
		return photos == null || photos.length() <= i ? "" : photos.getJSONObject(i).optString("photo_reference", "");
	}

	// a nearby search's places and the token of its next page
	public NearbyQueryInfo parseNearbyJson(String json) {
		JSONObject answer = new JSONObject(json);
		JSONArray results = answer.optJSONArray("results");
		ArrayList<NearbyInfo> places = new ArrayList<NearbyInfo>();
		// A reply without results gives an empty list. A result lacking geometry or place_id
		// throws.
		for (int i = 0; results != null && i < results.length(); i++) {
			JSONObject place = results.getJSONObject(i);
			JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
			places.add(new NearbyInfo(location.getDouble("lat"), location.getDouble("lng"), place.optString("name", ""), photo(place, 0),
					place.getString("place_id"), place.optDouble("rating", 0), place.optString("vicinity", "")));
		}
		String next = answer.optString("next_page_token", "");
		// An empty token marks the last page and is passed on as null.
		return new NearbyQueryInfo(next.isEmpty() ? null : next, places);
	}

	// a place's details; the city and the app's serial number name who asked
	public NearbyDetailInfo parseNearbyDetailInfo(String cityId, JSONObject detail, String serialNo) {
		// A reply with no "result" object gives null.
		JSONObject place = detail.optJSONObject("result");
		if (place == null)
			return null;
		NearbyDetailInfo info = new NearbyDetailInfo();
		JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
		info.name = place.optString("name", "");
		info.lat = location.getDouble("lat");
		info.log = location.getDouble("lng");
		// Photos are taken up to the first missing or empty reference.
		for (int i = 0; !photo(place, i).isEmpty(); i++)
			info.photoReference.add(photo(place, i));
		info.placeId = place.optString("place_id", "");
		info.rating = place.optDouble("rating", 0);
		info.address = place.optString("formatted_address", "");
		return info;
	}

	// speed cameras, a CSV line each: address,name,lat,lon
	public NearbyQueryInfo parseSpeedCameraData(String csv) {
		if (csv == null)
			return null;
		ArrayList<NearbyInfo> cameras = new ArrayList<NearbyInfo>();
		String[] lines = csv.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] fields = lines[i].trim().split(",");
			// Lines with another field count, such as blank lines, are skipped. A non-numeric
			// coordinate throws. The id is the 1-based line number, skipped lines included, so the
			// third line becomes speedcamera:3.
			if (fields.length == 4)
				cameras.add(new NearbyInfo(Double.parseDouble(fields[2]), Double.parseDouble(fields[3]), fields[1], "", "speedcamera:" + (i + 1), 0, fields[0]));
		}
		return new NearbyQueryInfo(null, cameras);
	}

	// Stand-in: no toilet data set has a format the program shows, so there are no toilets
	public NearbyQueryInfo parseToiletData(String rawData) {
		return new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	}

	// the codes of the n cities of the loaded DB nearest to the point, by their nearest stop
	public ArrayList<String> getNearestCity(double lat, double lon, int n) {
		LinkedHashMap<String, Double> nearest = new LinkedHashMap<String, Double>();
		for (Object item : new ArrayList(ReadBusInfoDB.stopLocationList)) {
			StopLocation stop = (StopLocation) item;
			double distance = GPSDistance.GetDistance(lat, lon, stop.lat, stop.lon);
			// A city's distance is that of its nearest stop. The city is the first three letters
			// of the location id, so every id needs at least three.
			nearest.merge(stop.locationId.substring(0, 3), distance, Math::min);
		}
		ArrayList<String> cities = new ArrayList<String>(nearest.keySet());
		cities.sort((a, b) -> Double.compare(nearest.get(a), nearest.get(b)));
		// If n is larger than the number of cities, all of them are returned; an n of zero returns
		// an empty list.
		return new ArrayList<String>(cities.subList(0, Math.min(n, cities.size())));
	}

	// the places of the routes asked for (all when none is), nearest to the point first
	public static ArrayList<NearbyInfo> filterNearbyInfoByNear(ArrayList<NearbyInfo> places, HashSet<String> routeIds, double lat, double lon) {
		ArrayList<NearbyInfo> kept = new ArrayList<NearbyInfo>();
		for (NearbyInfo place : places) {
			// An id "<type>:<route>" is kept when its route was asked for. Ids without ":" are
			// kept only when no route was asked for.
			String[] parts = place.placeId.split(":");
			if (routeIds.isEmpty() || (parts.length > 1 && routeIds.contains(parts[1])))
				kept.add(place);
		}
		kept.sort((a, b) -> Double.compare(GPSDistance.GetDistance(lat, lon, a.lat, a.log), GPSDistance.GetDistance(lat, lon, b.lat, b.log)));
		return kept;
	}

	// of two pictures of a vehicle, the one facing its heading: the first for a westward heading (180 to 360 degrees)
	public static int getDrawable(String azimuth, int[] drawableIds) {
		try {
			double heading = Double.parseDouble(azimuth);
			// For example, 270 gives the first picture, while 90 or 360 gives the second. A null
			// or unparseable azimuth also gives the second.
			return heading >= 180 && heading < 360 ? drawableIds[0] : drawableIds[1];
		} catch (Exception ex) {
			return drawableIds[1];
		}
	}

	// the paths of the routes: their stops in order, each direction after the other
	public static HashMap<String, ArrayList<LocationInfo>> downloadRoutePath(HashSet<String> routeIds) {
		return new BusPositionService().getRouteStopLocations(new ArrayList<String>(routeIds));
	}
}
