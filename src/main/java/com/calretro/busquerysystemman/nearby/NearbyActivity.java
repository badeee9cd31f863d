/*
 * Settles a point and a language from the starting intent, then either forwards at once to a map
 * or web-search screen or lists the nearby kinds the city has. onCreate loads the config and, when
 * needed, the bus database before anything reads ReadBusInfoDB, since cityCenter averages its stop
 * list. mTypes, the names shown and the click handler share one order, so a list position means
 * the same type in all three. The static helpers build the map intent and fetch a type's data set
 * from the backend, making the caller wait until the download ends.
 */
package com.calretro.busquerysystemman.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.DBResource;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.Translation;
import com.calretro.busquerysystemman.service.FavoriteStopService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

// The app's start: the kinds of things near a point (the one given, else the centre of the city's stops); a kind
// chosen opens the nearby map. Started with a "query", it opens that query at once: on the map with ShowOnMap "1",
// else as a web search.
public class NearbyActivity extends Activity {
	public static Collection<String> supportedBikeCity = Arrays.asList("tpe", "ntp", "kee", "tao", "hsn", "hsc", "mia", "tch", "chc", "cyi", "tan", "ksn", "pin");
	public static Collection<String> supportedLuggageCity = Arrays.asList();
	// metres around the point of a web search
	public static final int SEARCH_RADIUS = 500;
	/**
	 * mLat and mLog hold the point's latitude and longitude, read from the "lagitude" and
	 * "logitude" extras
	 */
	double mLat, mLog;
	String mTitle, mLanguage;
	List<String> mTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the config is read first, before the language is taken from it
		DBResource.readConfig(getApplicationContext(), false);
		Intent intent = getIntent();
		mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
		// a Language extra overrides the stored language
		if (intent.getStringExtra("Language") != null)
			mLanguage = intent.getStringExtra("Language");
		// loads the database when it was never loaded or holds no routes, which cityCenter needs
		// below
		if (!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0)
			DBResource.initialAll(getApplicationContext(), mLanguage);
		FavoriteStopService.startService(getApplicationContext());
		mTitle = intent.getStringExtra("Title");
		mLat = intent.getDoubleExtra("lagitude", 0);
		mLog = intent.getDoubleExtra("logitude", 0);
		// without a title, any position extras are replaced by the city centre
		if (mTitle == null) {
			LocationInfo center = cityCenter();
			mTitle = Translation.translation(mLanguage, "市中心", "City Centre");
			mLat = center.latitude;
			mLog = center.longitude;
		}
		// the query path finishes and returns before setContentView, so the list never shows; the
		// point is already settled, so the forwarded screen gets the centre when no title came
		String query = intent.getStringExtra("query");
		if (query != null) {
			startActivity("1".equals(intent.getStringExtra("ShowOnMap")) ? mapIntent(this, mTitle, mLat, mLog, mLanguage, query) : webSearchIntent(query));
			finish();
			return;
		}
		getActionBar().setTitle(mTitle + " - " + Translation.translation(mLanguage, "附近的", "Nearby"));
		setContentView(R.layout.activity_nearby);
		// only the first city id counts
		mTypes = NearbyTypes.getTypes(Config.cityId.get(0));
		ListView list = (ListView) findViewById(R.id.lvNearbyTypes);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names(mTypes)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// the icon comes from the same TYPES entry as the name; getTypes returns only
				// listed types, so the lookup finds it
				row.setCompoundDrawablesWithIntrinsicBounds(NearbyTypes.getTypeIcon(mTypes.get(position)), 0, 0, 0);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the position indexes mTypes, which has the same order as the names given to the
				// adapter
				startActivity(mapIntent(NearbyActivity.this, mTitle, mLat, mLog, mLanguage, mTypes.get(position)));
			}
		});
	}

	private static ArrayList<String> names(List<String> types) {
		ArrayList<String> names = new ArrayList<String>();
		for (String type : types)
			names.add(NearbyTypes.getName(type));
		return names;
	}

	private static String nameOf(String type) {
		String name = NearbyTypes.getName(type);
		// a keyword not in TYPES shows as itself, so "museum" stays "museum"
		return name == null ? type : name;
	}

	// the centre of the stops of the city's DB
	static LocationInfo cityCenter() {
		ArrayList<LocationInfo> stops = new ArrayList<LocationInfo>();
		for (Object item : ReadBusInfoDB.stopLocationList)
			stops.add(new LocationInfo(((StopLocation) item).lat, ((StopLocation) item).lon));
		// with no stops the point is (0, 0) rather than an average of nothing
		return stops.isEmpty() ? new LocationInfo(0, 0) : GPSDistance.GetCentralGeoCoordinate(stops);
	}

	// the nearby map of the type around the point, in the city
	public static Intent mapIntent(Context context, String title, double lat, double lon, String language, String type) {
		Intent intent = new Intent(context, MapSearchActivity.class);
		intent.putExtra("Title", title);
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", lon);
		// the city id travels under the "address" key
		intent.putExtra("address", Config.cityId.get(0));
		intent.putExtra("Language", language);
		intent.putExtra("querytype", type);
		// the display name, or the raw keyword for a type not listed
		intent.putExtra("ALTERNATIVE", nameOf(type));
		return intent;
	}

	Intent webSearchIntent(String query) {
		Intent intent = new Intent(this, NearbyGoogleMapActivity.class);
		intent.putExtra("Title", nameOf(query));
		intent.putExtra("Language", mLanguage);
		intent.putExtra("lagitude", mLat);
		intent.putExtra("logitude", mLog);
		intent.putExtra("RADIUS", SEARCH_RADIUS);
		return intent;
	}

	// the data set of the type for the city, downloaded from the backend into the app's files; null when it has none
	public static String getNearbySearchParameter(Context context, String cityCode, String type) {
		String zip = null;
		if (type == null || cityCode == null)
			return null;
		// the checks run in order and the first match wins; "bike" takes the MOTC file in a Taiwan
		// city, the CTA file for "cta", and null elsewhere
		if (NearbyAPI.isTourismGroup(type))
			zip = NearbyAPI.getNearbyTourismCsv(type) + ".zip";
		else if (type.equals("bike") && NearbyAPI.isTaiwanCity(cityCode))
			zip = GetTpeNtpTrafficImageData.MOTCBIKEZIPFILE;
		else if (type.equals("bike") && cityCode.equals("cta"))
			zip = GetTpeNtpTrafficImageData.CTABIKEZIPFILE;
		else if (type.equals("trafficcamera") || type.equals("highwaycamera"))
			zip = GetTpeNtpTrafficImageData.TRAFFICZIPFILE;
		else if (type.equals("speedcamera"))
			zip = cityCode.startsWith("hk") ? GetTpeNtpTrafficImageData.HKSPEEDCAMERAZIPFILE : GetTpeNtpTrafficImageData.SPEEDCAMERAZIPFILE;
		else if (type.equals("toilet"))
			zip = GetTpeNtpTrafficImageData.TOILETZIPFILE;
		else if (type.equals("parkinglot"))
			zip = GetTpeNtpTrafficImageData.PARKINGLOTZIPFILE;
		else if (type.equals("TAIWANOIL"))
			zip = GetTpeNtpTrafficImageData.TAIWANOILZIPFILE;
		if (zip == null)
			return null;
		// each zip gets its own path under the app's files, "nearby/<zip>"
		final String dir = new File(context.getFilesDir(), "nearby/" + zip).getPath();
		final String name = zip;
		// a one-element array lets the Runnable hand back its result, as captured locals must stay
		// effectively final
		final String[] csv = new String[1];
		// off the caller's (the screen's) thread
		Thread download = new Thread(new Runnable() {
			public void run() {
				csv[0] = GetTpeNtpTrafficImageData.downloadTrafficZipFile(dir, name);
			}
		});
		download.start();
		try {
			// join makes the caller wait until the download ends; if the wait is interrupted, the
			// value returned may still be null
			download.join();
		} catch (InterruptedException ex) {
		}
		return csv[0];
	}

	// the id a tourism place ("<group>:<n>") has on the backend
	public static String getPureNearbyAttractionId(String placeId) {
		// "museum:12" gives "12"; an id with no colon gives indexOf -1 and so comes back whole
		return placeId.substring(placeId.indexOf(':') + 1);
	}
}
