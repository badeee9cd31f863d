/*
 * Drives BasicMapDemoActivity under Robolectric through each way the app opens it: a direction
 * plan, a route's stops, arrival times in both directions, a vehicle tracked by plate, a train and
 * its stations, the location and marker pickers, and a route the DB lacks. Each test builds the
 * Intent as a caller would, starts the screen with Screens.start, lets background work run with
 * idle, and reads the map through Screens.map to check markers, polylines and panels. standIn
 * loads the config and the Portland DB before each test, and settings restores the static Config
 * values tests change.
 */
package com.calretro.busquerysystemman;

import static com.calretro.busquerysystemman.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.calretro.busquery.Run;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquerysystemman.recentinfo.FavoriteStop;
import com.calretro.busquerysystemman.service.CarTrackingNotification;
import com.calretro.busquerysystemman.service.FavoriteStopService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BasicMapDemoActivityTest {
	/**
	 * Set in standIn; it is the Context of every Intent built here.
	 */
	Application app;

	// the app started: its settings, language and the Portland DB
	@Before
	public void standIn() throws Exception {
		Run.standIn();
		// city(null) clears BUSQUERY_CITY and resets ReadBusInfoDB.bInitialized, so initialAll
		// below reopens the Portland DB even if an earlier test opened another city.
		city(null);
		app = RuntimeEnvironment.getApplication();
		DBResource.readConfig(app, false);
		// initialAll is given the language that getLanguageAndSetTranslationEncoding returns for
		// the app.
		DBResource.initialAll(app, DBResource.getLanguageAndSetTranslationEncoding(app));
	}

	@After
	public void settings() {
		// Config fields are static and outlive the test, so the refresh period and the ads flag
		// some tests change are set back to 20 and true here.
		Config.RefreshTime = 20;
		Config.SHOWADS = true;
	}

	/**
	 * Keeps the stops of one route whose goBack string equals the one given, in the DB's order;
	 * "0" is the direction the tests start in.
	 */
	static ArrayList<StopInfo> stops(String routeId, String goBack) {
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		for (Object stop : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			if (((StopInfo) stop).goBack.equals(goBack))
				stops.add((StopInfo) stop);
		}
		return stops;
	}

	/**
	 * Returns the first marker with exactly this title, or null when none has it; calling equals
	 * on title means a marker with a null title does not throw.
	 */
	static Marker titled(GoogleMap map, String title) {
		for (Marker marker : map.markers) {
			if (title.equals(marker.getTitle()))
				return marker;
		}
		return null;
	}

	// a screen of the app that starts the map
	Activity caller() throws Exception {
		// A started RouteStopActivity is the Activity that static launchers such as
		// showDirectionMap and startPlateNumMap are called from; the map's Intent is then taken
		// with nextStarted.
		return start(RouteStopActivity.class, new Intent(app, RouteStopActivity.class));
	}

	/**
	 * Builds parallel arrays of names, latitudes and longitudes from one direction's stops, with
	 * each name prefixed by its 1-based index, e.g. "[2] Pioneer Square South MAX Station" for the
	 * second stop; the longitude comes from log().
	 */
	Intent routeStops(String routeId, String goBack) {
		ArrayList<StopInfo> stops = stops(routeId, goBack);
		String[] names = new String[stops.size()];
		double[] lats = new double[stops.size()], lons = new double[stops.size()];
		for (int i = 0; i < stops.size(); i++) {
			names[i] = "[" + (i + 1) + "] " + stops.get(i).name();
			lats[i] = stops.get(i).lat();
			lons[i] = stops.get(i).log();
		}
		return new Intent(app, BasicMapDemoActivity.class).putExtra("isShowBusRoute", "1").putExtra("RouteID", routeId).putExtra("GoBack", goBack)
				.putExtra("StopName", names).putExtra("Lagitude", lats).putExtra("Logitude", lons).putExtra("KeepSnippet", true)
				.putExtra("ShowRoutePath", "1").putExtra("Language", "En").putExtra("Title", "MAX Blue Line");
	}

	/**
	 * Arrival-time mode passes the StopInfo list itself for direction "0", while GoBack is put as
	 * the int 0, not the String that routeStops uses.
	 */
	Intent arrivalTimes(String routeId) {
		return new Intent(app, BasicMapDemoActivity.class).putExtra("ShowArrivalTimeStopInfo", stops(routeId, "0")).putExtra("RouteID", routeId)
				.putExtra("GoBack", 0).putExtra("Language", "En").putExtra("Title", "MAX Blue Line");
	}

	@Test
	public void directionPlanWalkBusMetro() throws Exception {
		// Each leg is a start and end pair, so consecutive legs repeat their shared point and
		// three legs give six points; line holds the four distinct points flattened as lat, lon
		// pairs.
		ArrayList<LatLng> steps = new ArrayList<LatLng>(List.of(new LatLng(45.5230, -122.6800), new LatLng(45.5211, -122.6806),
				new LatLng(45.5211, -122.6806), new LatLng(45.5184, -122.6790), new LatLng(45.5184, -122.6790), new LatLng(45.5310, -122.5614)));
		double[] line = { 45.5230, -122.6800, 45.5211, -122.6806, 45.5184, -122.6790, 45.5310, -122.5614 };
		BasicMapDemoActivity.showDirectionMap(caller(), steps, line, new ArrayList<String>(List.of("WALK", "BUS", "SUBWAY")),
				new ArrayList<String>(List.of("Walk to Providence Park", "Bus 15", "MAX Blue Line")), "En");
		BasicMapDemoActivity plan = start(BasicMapDemoActivity.class, nextStarted());
		GoogleMap map = map(plan);
		assertEquals("Direction Plan Route", plan.getActionBar().getTitle());
		// Each leg gets a numbered marker, with Take before the BUS and SUBWAY texts, and a final
		// Destination marker at the last step, so three legs give four markers.
		assertEquals(List.of("[1] Walk to Providence Park", "[2] Take Bus 15", "[3] Take MAX Blue Line", "[4] Destination"), titles(map));
		assertEquals(new LatLng(45.5310, -122.5614), map.markers.get(3).getPosition());
		assertEquals(1, map.polylines.size());
		// The eight numbers of line are drawn as one polyline of four points.
		assertEquals(4, map.polylines.get(0).points.size());
		// the zoom in which all the steps are in view
		for (Marker marker : map.markers)
			assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(marker.getPosition()));
		assertTrue(map.camera.zoom >= 9);
	}

	@Test
	public void routeStopsWithTheRouteShapeAndAStopTapped() throws Exception {
		BasicMapDemoActivity screen = start(BasicMapDemoActivity.class, routeStops("ptl100", "0"));
		// Extra idle on top of start's 300 ms, so background loading can finish before the markers
		// and polylines are counted.
		idle(500);
		GoogleMap map = map(screen);
		assertEquals(List.of("[1] Hatfield Government Center MAX Station", "[2] Pioneer Square South MAX Station", "[3] Gateway/NE 99th Ave TC MAX Station"),
				titles(map));
		// the stops of both directions in order, a segment between two
		assertEquals(5, map.polylines.size());
		// Tapping the second stop opens ShowOneStopActivity with two-element arrays: an entry
		// named Current Location first, then the tapped stop.
		map.clickMarker(map.markers.get(1));
		Intent stop = nextStarted();
		assertEquals(ShowOneStopActivity.class.getName(), stop.getComponent().getClassName());
		assertArrayEquals(new String[] { "Current Location", "Pioneer Square South MAX Station" }, stop.getStringArrayExtra("StopName"));
		assertArrayEquals(new double[] { 45.5287, 45.5184 }, stop.getDoubleArrayExtra("Lagitude"), 0);
	}

	@Test
	public void arrivalTimesBothWaysAndTheStopPanel() throws Exception {
		BasicMapDemoActivity screen = start(BasicMapDemoActivity.class, arrivalTimes("ptl100"));
		// A longer idle than on other screens, so the arrival estimates can load before
		// mStopNameExtraInfo is read.
		idle(1000);
		GoogleMap map = map(screen);
		// no estimate at the first stop; minutes at Pioneer Square; an hour away or more, the time
		assertEquals("", screen.mStopNameExtraInfo[0]);
		assertTrue(screen.mStopNameExtraInfo[1], screen.mStopNameExtraInfo[1].matches("[89] min"));
		assertTrue(screen.mStopNameExtraInfo[2], screen.mStopNameExtraInfo[2].matches("\\d\\d:\\d\\d"));
		assertEquals("To Cleveland Ave", ((RadioButton) screen.findViewById(R.id.radioMapRoute)).getText());
		// the vehicles of the direction, by plate
		assertEquals(List.of("101", "102"), List.of(map.markers.get(3).getSnippet(), map.markers.get(4).getSnippet()));

		((RadioButton) screen.findViewById(R.id.radioMapDirection)).setChecked(true);
		// Checking the other direction's radio button reloads the title, the stop markers and the
		// estimates, so the test waits again before reading them.
		idle(1000);
		assertEquals("MAX Blue Line To Hatfield Government Center", screen.getActionBar().getTitle());
		assertEquals(List.of("[1] Gateway/NE 99th Ave TC MAX Station", "[2] Providence Park MAX Station", "[3] Pioneer Square South MAX Station"),
				titles(map).subList(0, 3));
		assertTrue(screen.mStopNameExtraInfo[1], screen.mStopNameExtraInfo[1].matches("1[45] min"));

		// The marker is found by title, not by index, since the direction switch replaced the stop
		// markers.
		map.clickMarker(titled(map, "[3] Pioneer Square South MAX Station"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llMainScreenNearStop).getVisibility());
		assertEquals("Pioneer Square South MAX Station", ((TextView) screen.findViewById(R.id.tvMainScreenNearStopStopName)).getText());
		assertEquals("3", ((TextView) screen.findViewById(R.id.tvMainScreenNearStopStopNameHead)).getText());
		// the other buses at the stop: those of the stops within 250 m
		screen.findViewById(R.id.btnAdaptorStopMapOtherBus).performClick();
		// Other buses passes the StopInfo of each stop within 250 m of the tapped one; the count
		// of 4 matches Util's 250 m lookup around Pioneer Square in UtilTest.
		Intent nearby = nextStarted();
		assertEquals(ShowOneStopActivity.class.getName(), nearby.getComponent().getClassName());
		assertEquals(4, ((ArrayList) nearby.getSerializableExtra("StopInfoList")).size());

		Button favorite = screen.findViewById(R.id.btnAdaptorStopMapFavoriteStop);
		assertEquals("Favorite\nStop", favorite.getText());
		favorite.performClick();
		// The favourite button asks for a folder in an AlertDialog; the positive button saves the
		// stop under the key stopId:routeId with the value "1".
		AlertDialog folder = ShadowAlertDialog.getLatestAlertDialog();
		folder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("1", FavoriteStop.readFavoriteStop().get("9969_1:ptl100"));
		// saving it started the favourite-stop notifications: the stop's arrival
		ServiceController<FavoriteStopService> service = startedFavoriteStopService(2);
		String tickers = "";
		for (Notification notification : notifications())
			tickers += notification.tickerText + "\n";
		assertTrue(tickers, tickers.contains("To Hatfield Government Center :  arrives at Pioneer Square South MAX Station"));
		service.destroy();
		// Once the stop is saved, the label turns to Remove Favorite, and a second click deletes
		// the key and restores the label.
		assertEquals("Remove\nFavorite", favorite.getText());
		favorite.performClick();
		assertFalse(FavoriteStop.readFavoriteStop().containsKey("9969_1:ptl100"));
		assertEquals("Favorite\nStop", favorite.getText());
	}

	// the stand-in data a tracked vehicle's map reads; the vehicles' feed, for a test to change
	static File trackingFeed() throws Exception {
		// standInWith returns a directory; the vehicles file inside it is the one tests rewrite to
		// move a vehicle or change its route between refreshes.
		return new File(Run.standInWith("server/developer.trimet.org/vehicles.json", "server/developer.trimet.org/arrivals.json",
				"server/backend/platenumrouteid.json", "server/backend/routeshape.json"), "server/developer.trimet.org/vehicles.json");
	}

	// the map CarTrackingNotification opens for vehicle 101 of the route's arrival-time map (direction 0)
	BasicMapDemoActivity tracked(String routeId) throws Exception {
		// mLanguage is set before the call; startPlateNumMap takes the caller Activity, the first
		// stop of direction 0 and a routeId:plate key.
		CarTrackingNotification tracking = new CarTrackingNotification();
		tracking.mLanguage = "En";
		tracking.startPlateNumMap(caller(), stops(routeId, "0").get(0), routeId + ":101");
		BasicMapDemoActivity screen = start(BasicMapDemoActivity.class, nextStarted());
		idle(1000);
		return screen;
	}

	// the map CarTrackingNotification opens for a vehicle of the arrival-time map
	@Test
	public void vehicleTrackedByPlateWithTheRoutesItDrove() throws Exception {
		File vehicles = trackingFeed();
		// A 1-second refresh lets the map pick up the rewritten feed within the 2.5 s idle below.
		Config.RefreshTime = 1;
		BasicMapDemoActivity screen = tracked("ptl100");
		GoogleMap map = map(screen);
		assertEquals("MAX Blue Line 101", screen.getActionBar().getTitle());
		// The tracked vehicle's marker comes after the stop markers, so it is the last one.
		Marker bus = map.markers.get(map.markers.size() - 1);
		assertEquals("101", bus.getSnippet());
		assertEquals(new LatLng(45.5190, -122.6852), bus.getPosition());
		assertTrue(screen.mStopNameExtraInfo[1], screen.mStopNameExtraInfo[1].matches("[89]min"));
		ListView drove = screen.findViewById(R.id.lvPlateNumRouteList);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llPlateNumRouteList).getVisibility());
		// The list holds the routes the plate drove; two here.
		assertEquals(2, drove.getAdapter().getCount());

		// The replaced text must match the feed exactly, spacing included, or nothing changes and
		// the position check below fails.
		Files.writeString(vehicles.toPath(), Files.readString(vehicles.toPath()).replace("\"latitude\": 45.5190, \"longitude\": -122.6852",
				"\"latitude\": 45.5186, \"longitude\": -122.6810"));
		idle(2500);
		bus = map.markers.get(map.markers.size() - 1);
		assertEquals(new LatLng(45.5186, -122.6810), bus.getPosition());
	}

	// the plate drove a route with more stops: tapped in the list, all its stops and the vehicle, then its estimates
	@Test
	public void aDrivenRouteTappedShowsAllItsStopsAndItsEstimates() throws Exception {
		File vehicles = trackingFeed();
		String feed = Files.readString(vehicles.toPath());
		// Puts vehicle 101 on route 90 in the feed, so ptl90 is the route tracked while ptl100
		// appears only in the list of routes driven.
		Files.writeString(vehicles.toPath(), feed.replace("\"vehicleID\": 101, \"routeNumber\": 100", "\"vehicleID\": 101, \"routeNumber\": 90"));
		Config.RefreshTime = 3;
		BasicMapDemoActivity screen = tracked("ptl90");
		GoogleMap map = map(screen);
		// ptl90's direction 0 has two stops.
		assertEquals(2, screen.mStopName.length);
		ListView drove = screen.findViewById(R.id.lvPlateNumRouteList);
		// The route list's order is not fixed, so the Blue Line's position is looked up before the
		// click.
		int blueLine = drove.getAdapter().getItem(0).equals("ptl100") ? 0 : 1;
		shadowOf(drove).performItemClick(blueLine);
		assertEquals(List.of("[1] Hatfield Government Center MAX Station", "[2] Pioneer Square South MAX Station", "[3] Gateway/NE 99th Ave TC MAX Station"),
				titles(map).subList(0, 3));
		assertEquals("101", map.markers.get(map.markers.size() - 1).getSnippet());
		// Right after the switch there are no estimates for ptl100, since the feed still has the
		// vehicle on route 90, so the array is null.
		assertNull(screen.mStopNameExtraInfo);

		// the vehicle on the Blue Line in the feed: the next refresh gives the Blue Line's estimates
		Files.writeString(vehicles.toPath(), feed);
		// 3.5 s covers one refresh at the 3-second period set above.
		idle(3500);
		assertEquals(3, screen.mStopNameExtraInfo.length);
		assertTrue(screen.mStopNameExtraInfo[1], screen.mStopNameExtraInfo[1].matches("[89]min"));
	}

	/**
	 * Stations are separated by @@ and their fields by @: station code, name, time with # in place
	 * of the colon, latitude and longitude.
	 */
	static final String TRAIN_152 = "4220@Tainan@06#00@22.9971@120.2127@@3300@Taichung@07#43@24.1368@120.6850@@1020@Banqiao@09#12@25.0143@121.4637"
			+ "@@1000@Taipei@09#24@25.0478@121.5171@@0990@Songshan@09#31@25.0493@121.5779";

	@Test
	public void trainTrackedAtItsStationWithItsDelay() throws Exception {
		// One REALTIME location for train 152; both the instruction line and the position marker
		// read Delay 5m, and the marker sits at Banqiao, the third station.
		ArrayList<BusLocationInfo> realtime = new ArrayList<BusLocationInfo>(List.of(new BusLocationInfo("152", 0, 0, 1, "", "REALTIME")));
		Intent train = new Intent(app, BasicMapDemoActivity.class).putExtra("RouteID", "tra152").putExtra("BusTracking", TRAIN_152).putExtra("BusLocation", realtime)
				.putExtra("ShowInstruction", "Train 152").putExtra("KeepSnippet", true).putExtra("Language", "En").putExtra("Title", "152");
		BasicMapDemoActivity screen = start(BasicMapDemoActivity.class, train);
		idle(1000);
		GoogleMap map = map(screen);
		assertEquals("Train 152 Delay 5m", ((TextView) screen.findViewById(R.id.tvMapInstruction)).getText());
		assertEquals(List.of("[1] Tainan", "[2] Taichung", "[3] Banqiao", "[4] Taipei", "[5] Songshan"), titles(map).subList(0, 5));
		// Markers 0 to 4 are the five stations, so index 5 is the train's position.
		Marker position = map.markers.get(5);
		assertEquals("Delay 5m", position.getSnippet());
		assertEquals(new LatLng(25.0143, 121.4637), position.getPosition());
	}

	@Test
	public void trainStationsWithTheNextTrainsBothWays() throws Exception {
		// The first entry is the user's position, with an empty StopID; the other three are
		// stations with their codes.
		Intent stations = new Intent(app, BasicMapDemoActivity.class).putExtra("MARKERTYPE", "TRAINSTOP:TRA").putExtra("KeepSnippet", true)
				.putExtra("StopName", new String[] { "My Position", "Taipei", "Banqiao", "Songshan" }).putExtra("StopID", new String[] { "", "1000", "1020", "0990" })
				.putExtra("Lagitude", new double[] { 25.0470, 25.0478, 25.0143, 25.0493 }).putExtra("Logitude", new double[] { 121.5160, 121.5171, 121.4637, 121.5779 })
				.putExtra("Language", "En").putExtra("Title", "TRA");
		BasicMapDemoActivity screen = start(BasicMapDemoActivity.class, stations);
		idle(1500);
		GoogleMap map = map(screen);
		// the railway's lines
		assertEquals(2, map.polylines.size());
		// the station nearest to the position first: Taipei's next trains, its alerts
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llMRTMapShowRoute).getVisibility());
		ListView southbound = screen.findViewById(R.id.lvMRTMapShowRoute), northbound = screen.findViewById(R.id.lvMRTMapShowRoute2);
		assertEquals(2, southbound.getAdapter().getCount());
		String trains = southbound.getAdapter().getItem(0) + "\n" + southbound.getAdapter().getItem(1);
		// (?s) lets .* cross line breaks, as the two items are joined with a newline and either
		// may hold the wanted train.
		assertTrue(trains, trains.matches("(?s).*\\d\\d:\\d\\d 651 .* To Tainan.*") && trains.matches("(?s).*\\d\\d:\\d\\d 212 .* To Fulong.*"));
		assertTrue(northbound.getAdapter().getItem(0) + "", northbound.getAdapter().getCount() >= 1);
		// The alert button's text carries the station's notice.
		assertTrue(((TextView) screen.findViewById(R.id.btnMRTMapShowRoute)).getText().toString().contains("臺北站2月1日起東側出口施工"));

		map.clickMarker(titled(map, "Banqiao"));
		// After the tap, the panel and the next trains are reloaded for Banqiao before they are
		// read.
		idle(1000);
		assertEquals("Banqiao", ((TextView) screen.findViewById(R.id.tvMainScreenNearStopStopNameTrain)).getText());
		northbound = screen.findViewById(R.id.lvMRTMapShowRoute2);
		trains = "";
		for (int i = 0; i < northbound.getAdapter().getCount(); i++)
			trains += northbound.getAdapter().getItem(i) + "\n";
		// The northbound list is read again after the tap and must include train 152 at Banqiao's
		// 09:12 from TRAIN_152.
		assertTrue(trains, trains.contains("09:12 152 ") && trains.contains(" To Songshan"));
	}

	@Test
	public void locationAndMarkerPickersReturnTheirChoice() throws Exception {
		// With SearchLocation and ReturnPosition, a map tap finishes the screen with RESULT_OK and
		// the tapped coordinates.
		Intent pick = new Intent(app, BasicMapDemoActivity.class).putExtra("SearchLocation", true).putExtra("ReturnPosition", true)
				.putExtra("StopName", new String[] { "Pioneer Square" }).putExtra("Lagitude", new double[] { 45.5184 })
				.putExtra("Logitude", new double[] { -122.6790 }).putExtra("Language", "En");
		BasicMapDemoActivity screen = start(BasicMapDemoActivity.class, pick);
		map(screen).onMapClickListener.onMapClick(new LatLng(45.5200, -122.6850));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(45.5200, shadowOf(screen).getResultIntent().getDoubleExtra("Lagitude", 0), 0);
		assertEquals(-122.6850, shadowOf(screen).getResultIntent().getDoubleExtra("Logitude", 0), 0);

		// With RequestSelectedMarker, tapping a marker returns that marker's name.
		Intent markers = new Intent(app, BasicMapDemoActivity.class).putExtra("RequestSelectedMarker", true)
				.putExtra("StopName", new String[] { "Pioneer Square", "Providence Park" }).putExtra("Lagitude", new double[] { 45.5184, 45.5211 })
				.putExtra("Logitude", new double[] { -122.6790, -122.6806 }).putExtra("Language", "En");
		screen = start(BasicMapDemoActivity.class, markers);
		GoogleMap map = map(screen);
		map.clickMarker(map.markers.get(1));
		assertEquals("Providence Park", shadowOf(screen).getResultIntent().getStringExtra("StopName"));
	}

	@Test
	public void stopMusicEndsTheAlarmAndTheBannerStaysBehindItsGate() throws Exception {
		// A MediaPlayer is put in the static alarm field so the STOPMUSIC extra has something to
		// end; the screen leaves the field null.
		CarTrackingNotification.alarm = new MediaPlayer();
		Intent plain = new Intent(app, BasicMapDemoActivity.class).putExtra("StopName", new String[] { "Pioneer Square" })
				.putExtra("Lagitude", new double[] { 45.5184 }).putExtra("Logitude", new double[] { -122.6790 }).putExtra("Language", "En");
		BasicMapDemoActivity screen = start(BasicMapDemoActivity.class, new Intent(plain).putExtra("STOPMUSIC", "1"));
		assertNull(CarTrackingNotification.alarm);
		assertNotNull(((AdView) screen.findViewById(R.id.adView)).loadedRequest);
		// Config is static, so limittedAds is reset in finally; otherwise a failed check would
		// leave the banner off for later tests.
		Config.limittedAds = true;
		try {
			screen = start(BasicMapDemoActivity.class, plain);
			assertNull(((AdView) screen.findViewById(R.id.adView)).loadedRequest);
			assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
		} finally {
			Config.limittedAds = false;
		}
	}

	@Test
	public void aRouteTheDbDoesNotHoldShowsNoStops() throws Exception {
		// ptl999 has no stops, so arrivalTimes passes an empty list and the focus extras give the
		// map a position; the screen must stay open with no markers and the direction radios
		// hidden.
		BasicMapDemoActivity screen = start(BasicMapDemoActivity.class,
				arrivalTimes("ptl999").putExtra("FocusLagitude", 45.5184).putExtra("FocusLogitude", -122.6790));
		idle(1000);
		assertEquals(View.GONE, screen.findViewById(R.id.radioMapGroup).getVisibility());
		assertTrue(map(screen).markers.isEmpty());
		assertFalse(screen.isFinishing());
	}
}
