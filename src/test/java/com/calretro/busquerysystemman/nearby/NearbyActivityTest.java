/*
 * Drives NearbyActivity, the launcher listing place types, and the MapSearchActivity it opens,
 * under Robolectric. Each test starts from a bare Intent or one built by at, picks a type with
 * choose, waits with idle and reads the markers through Screens.map: restaurants, bike stations,
 * traffic cameras, vehicle positions with a filter and a refresh, and the ads banner. standIn and
 * portland both set the city back to Portland so one test's city("tpe") does not carry over; other
 * tests cover the favourite-stop service and the Intents a query produces.
 */
package com.calretro.busquerysystemman.nearby;

import static com.calretro.busquerysystemman.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calretro.busquery.Run;
import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.service.FavoriteStopService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {
	@Before
	public void standIn() throws Exception {
		Run.standIn();
		city(null);
	}

	@After
	public void portland() {
		city(null);
		// SHOWADS is static, and theBannerOnlyWhileTheAdsAreOn turns it off.
		Config.SHOWADS = true;
	}

	static Intent at(String title, double lat, double lon) {
		// The keys lagitude and logitude are lower case here, unlike the Lagitude and Logitude
		// keys of the map screen.
		return new Intent(RuntimeEnvironment.getApplication(), NearbyActivity.class).putExtra("Title", title).putExtra("lagitude", lat)
				.putExtra("logitude", lon).putExtra("Language", "En");
	}

	// the launcher, then the map of the type chosen in its list
	static MapSearchActivity choose(Intent launch, String type) throws Exception {
		NearbyActivity launcher = start(NearbyActivity.class, launch);
		// The item is clicked at the type's index in mTypes, so the test holds whatever order the
		// list has.
		shadowOf((ListView) launcher.findViewById(R.id.lvNearbyTypes)).performItemClick(launcher.mTypes.indexOf(type));
		// The MapSearchActivity is started from the Intent the click produced, then given a second
		// for its search.
		MapSearchActivity map = start(MapSearchActivity.class, nextStarted());
		idle(1000);
		return map;
	}

	// the buses drawn, in any order
	static List<String> buses(GoogleMap map) {
		// titles returns a new list, so removing the centre marker and sorting leave the map
		// untouched; sort(null) uses String order so the result does not depend on drawing order.
		List<String> titles = titles(map);
		titles.remove("Pioneer Square");
		titles.sort(null);
		return titles;
	}

	static void uploaded() throws Exception {
		// The upload runs only when its output zip is missing, so tests that need it share one
		// upload per run.
		if (!new File("stubs/ftp/upload/ftp.host1.example.com/public_html/DownloadBusData/motcbikeimage.zip").exists())
			Run.uploadTrafficData();
	}

	@Test
	public void launchedBareTheRestaurantsAroundTheCityCentreAndOnePlaceInDetail() throws Exception {
		NearbyActivity launcher = start(NearbyActivity.class, new Intent(RuntimeEnvironment.getApplication(), NearbyActivity.class));
		assertEquals("City Centre - Nearby", launcher.getActionBar().getTitle());
		ListView types = launcher.findViewById(R.id.lvNearbyTypes);
		assertEquals("Restaurants", ((TextView) types.getAdapter().getView(0, null, types)).getText());
		// For the Portland city, vehicle positions are offered and bikes are not; the tpe tests
		// reach bike after switching city.
		assertTrue(launcher.mTypes.contains("BusPosition"));
		assertFalse(launcher.mTypes.contains("bike"));
		shadowOf(types).performItemClick(0);
		Intent opened = nextStarted();
		assertEquals("restaurant", opened.getStringExtra("querytype"));
		assertEquals("ptl", opened.getStringExtra("address"));
		MapSearchActivity screen = start(MapSearchActivity.class, opened);
		idle(1000);
		GoogleMap map = map(screen);
		// the centre's marker, then the restaurants inside the radius; the one outside it and the cafe are not drawn
		assertEquals(List.of("City Centre", "", ""), titles(map));
		Marker grill = map.markers.get(1);
		assertEquals(new LatLng(45.5253, -122.7275), grill.getPosition());
		assertEquals(new LatLng(45.5245, -122.7284), map.markers.get(2).getPosition());

		map.clickMarker(grill);
		assertEquals("Goose Hollow Grill", grill.getTitle());
		assertEquals("Goose Hollow Grill@@45.5253@@-122.7275@@photo-goose-1@@ptl-goose-hollow-grill@@4.4@@1927 SW Jefferson St, Portland, OR 97201",
				grill.getSnippet());
		assertTrue(grill.infoWindowShown);
		map.onInfoWindowClickListener.onInfoWindowClick(grill);
		Intent detail = nextStarted();
		assertEquals(NearbyDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Goose Hollow Grill", detail.getStringExtra("Title"));
		assertEquals("ptl-goose-hollow-grill", detail.getStringExtra("speechinput"));
		assertEquals("City Centre", detail.getStringExtra("query"));

		// the map moved away: the places no longer in view are removed
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5300, -122.7000), 17));
		idle(500);
		assertEquals(List.of("City Centre"), titles(map));
	}

	// the app's start starts the favourite stops' notifications, the service that the launcher's Intent starts
	@Test
	public void launchedBareItStartsTheFavouriteStopNotifications() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File favorites = new File(app.getFilesDir(), "favoritestop.txt");
		// Each line is a favourite stored as stopId:routeId=1, the same form the map screen saves.
		Files.write(favorites.toPath(), List.of("9969_0:ptl100=1", "10120_1:ptl100=1"));
		start(NearbyActivity.class, new Intent(app, NearbyActivity.class));
		ServiceController<FavoriteStopService> service = startedFavoriteStopService(3);
		// the ongoing notification and one a favourite
		assertEquals(3, notifications().size());
		service.destroy();

		// none saved: it stops again
		Files.write(favorites.toPath(), List.of());
		// With an empty file, the launch still asks for the service, which must stop itself.
		start(NearbyActivity.class, new Intent(app, NearbyActivity.class));
		service = startedFavoriteStopService(0);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	@Test
	public void bikeStationsInTheirAvailabilityColours() throws Exception {
		// city("tpe") switches the DB before the data upload and before the launcher starts.
		city("tpe");
		uploaded();
		MapSearchActivity screen = choose(at("台北車站", 25.0467, 121.5170), "bike");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.LinearLayoutBikeHint).getVisibility());
		assertEquals("No Space", ((TextView) screen.findViewById(R.id.tvBikeNoSpace)).getText());
		GoogleMap map = map(screen);
		// the centre, then the stations in view: bikes and docks, no bike, no dock, out of service
		assertEquals(5, map.markers.size());
		int[] icons = { R.drawable.bike32, R.drawable.bike32yellow, R.drawable.bike32orange, R.drawable.bike32gray };
		String[] names = { "台北車站(忠孝)", "台北車站(北三門)", "臺大醫院站", "公園路口" };
		for (int i = 0; i < 4; i++) {
			assertTrue(map.markers.get(i + 1).getTitle(), map.markers.get(i + 1).getTitle().startsWith(names[i] + "<br>"));
			// The station name is the failure message, so a wrong icon shows which station failed.
			assertEquals(names[i], icons[i], map.markers.get(i + 1).icon.resourceId);
		}
		assertTrue(map.markers.get(1).getTitle().contains("●Available Bike:18<br>●Available docks:22"));
	}

	@Test
	public void trafficCamerasOfATaiwanCityNearThePoint() throws Exception {
		city("tpe");
		uploaded();
		GoogleMap map = map(choose(at("忠孝復興", 25.0418, 121.5436), "trafficcamera"));
		assertEquals(List.of("忠孝復興", "忠孝東路-復興南路\n(view realtime camera))"), titles(map));
		assertTrue(map.markers.get(1).getSnippet().contains("@@https://cctv.example.com/tpe/41.jpg?cam=1,size=2@@trafficcamera:"));
	}

	// vehicles of routes 100 (MAX Blue Line) and 90 (MAX Red Line) in view, and one moved on the next refresh
	@Test
	public void busPositionsWithTheRouteFilterAndTheRefresh() throws Exception {
		// Only the vehicles file is prepared, and its path is kept so the position can be
		// rewritten later.
		File vehicles = new File(Run.standInWith("server/developer.trimet.org/vehicles.json"), "server/developer.trimet.org/vehicles.json");
		MapSearchActivity screen = choose(at("Pioneer Square", 45.5184, -122.6790), "BusPosition");
		GoogleMap map = map(screen);
		// Zoom 12 around Pioneer Square puts 101, 102 and 201 in view.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5184, -122.6790), 12));
		idle(500);
		// 103 has expired, 104 is out of view
		assertEquals(List.of("MAX Blue Line\n101", "MAX Blue Line\n102", "MAX Red Line\n201"), buses(map));

		EditText filter = screen.findViewById(R.id.edRouteFilter);
		// a prefix of both names; then one name exactly, though a prefix of none
		filter.setText("max");
		idle(300);
		assertEquals(List.of("MAX Blue Line\n101", "MAX Blue Line\n102", "MAX Red Line\n201"), buses(map));
		// The full name matches exactly and leaves only route 90's vehicle.
		filter.setText("MAX Red Line");
		idle(300);
		assertEquals(List.of("MAX Red Line\n201"), buses(map));
		filter.setText("Z9");
		idle(300);
		assertEquals(List.of(), buses(map));
		filter.setText("");
		idle(300);
		// With an empty filter, the centre marker and all three vehicles are back.
		assertEquals(4, map.markers.size());

		// the labels by zoom: none, then the route, then the plate too
		int[] heights = new int[3];
		float[] zooms = { 12, 14, 16 };
		for (int i = 0; i < 3; i++) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5190, -122.6852), zooms[i]));
			idle(300);
			// The icon bitmap includes the label, so it must grow taller at each zoom step.
			heights[i] = map.markers.get(titles(map).indexOf("MAX Blue Line\n101")).icon.bitmap.getHeight();
		}
		assertTrue(heights[0] < heights[1] && heights[1] < heights[2]);
		// The camera returns to the earlier view so the vehicle stays in view for the refresh
		// check.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5184, -122.6790), 12));

		Files.writeString(vehicles.toPath(), Files.readString(vehicles.toPath()).replace("\"latitude\": 45.5190, \"longitude\": -122.6852",
				"\"latitude\": 45.5200, \"longitude\": -122.6900"));
		// The long wait leaves time for a refresh to read the rewritten file and move marker 101.
		idle(10500);
		assertEquals(new LatLng(45.5200, -122.6900), map.markers.get(titles(map).indexOf("MAX Blue Line\n101")).getPosition());
	}

	// as the route map starts it for a stop
	@Test
	public void aQueryOpensTheMapOrTheWebSearch() throws Exception {
		Intent fromStop = at("Pioneer Square South MAX Station", 45.5184, -122.6790).putExtra("query", NearbyTypes.nearbySightKeyword);
		// With ShowOnMap "1", the launcher goes straight to MapSearchActivity, turning the sight
		// keyword into the tourist_attraction type.
		start(NearbyActivity.class, new Intent(fromStop).putExtra("ShowOnMap", "1"));
		Intent map = nextStarted();
		assertEquals(MapSearchActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("tourist_attraction", map.getStringExtra("querytype"));
		assertEquals("Sights", map.getStringExtra("ALTERNATIVE"));
		assertEquals(45.5184, map.getDoubleExtra("lagitude", 0), 0);

		// Without ShowOnMap, the same query opens NearbyGoogleMapActivity with a 500 m radius.
		start(NearbyActivity.class, fromStop);
		Intent search = nextStarted();
		assertEquals(NearbyGoogleMapActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Sights", search.getStringExtra("Title"));
		assertEquals(500, search.getIntExtra("RADIUS", 0));
		assertEquals(-122.6790, search.getDoubleExtra("logitude", 0), 0);
	}

	@Test
	public void theBannerOnlyWhileTheAdsAreOn() throws Exception {
		MapSearchActivity screen = choose(at("Pioneer Square", 45.5184, -122.6790), "cafe");
		AdView ad = screen.findViewById(R.id.adView);
		assertNotNull(ad.loadedRequest);
		// The second screen is built with the flag off, so it can load no ad request and must hide
		// both the banner and its text.
		Config.SHOWADS = false;
		screen = choose(at("Pioneer Square", 45.5184, -122.6790), "cafe");
		ad = screen.findViewById(R.id.adView);
		assertNull(ad.loadedRequest);
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.rlAdviewText).getVisibility());
	}
}
