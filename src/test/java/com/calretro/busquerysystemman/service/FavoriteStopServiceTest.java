/*
 * Runs the favourite-stop service under Robolectric against a server prepared by Run.standInWith,
 * whose arrivals file the tests rewrite. Setup points BUSQUERY_SERVER at it, writes default
 * arrivals, and clears the city, the stored ptl100 estimates and the download queue. Each test
 * writes favoritestop.txt and starts the service through a ServiceController. It then polls the
 * main looper until notifications appear and reads their texts by inflating their views. The tests
 * check arrivals and tap-through, favourites changing mid-run, self-stop with no favourites, and
 * the cancel broadcast and restart alarm.
 */
package com.calretro.busquerysystemman.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import com.calretro.busquery.Run;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.prepareData.BusDataLoader;
import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.RouteStopActivity;
import com.calretro.busquerysystemman.Screens;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FavoriteStopServiceTest {
	static File feed;
	static String server;
	Application app;
	ServiceController<FavoriteStopService> controller;

	// its own stand-in server, whose TriMet arrivals a test can change
	@Before
	public void standIn() throws Exception {
		// The server is prepared once for the class and its address kept in a static, so later
		// tests reuse it.
		if (feed == null) {
			feed = new File(Run.standInWith("server/developer.trimet.org/arrivals.json", "server/backend/config.json"), "server/developer.trimet.org/arrivals.json");
			server = System.getProperty("BUSQUERY_SERVER");
		}
		// The property is process-wide, so it is set again for every test.
		System.setProperty("BUSQUERY_SERVER", server);
		arrivals(330, 930);
		app = RuntimeEnvironment.getApplication();
		// as a new process: the DB opened again, no estimate downloaded, none queued
		Screens.city(null);
		EstimateTimeInfo.clear("ptl100");
		Config.downloadEstimateTime.clearDownloadQueue();
		Config.downloadEstimateTime.resumeDownload();
	}

	@After
	public void stop() {
		if (controller != null)
			controller.destroy();
	}

	// the arrivals at Pioneer Square (9969) towards Cleveland Ave, estimated, and at Providence Park (10120) towards
	// Hatfield, scheduled, in seconds; the feed's minute of caching has passed
	static void arrivals(int pioneer, int providence) throws Exception {
		// The tests expect whole minutes rounded down: 330 s shows "5 min", 930 s "15 min", and 90
		// s "1 min".
		Files.writeString(feed.toPath(), "[{\"route\": 100, \"locid\": 9969, \"dir\": 0, \"scheduledIn\": " + pioneer + ", \"estimatedIn\": " + pioneer
				+ ", \"status\": \"estimated\"},\n {\"route\": 100, \"locid\": 10120, \"dir\": 1, \"scheduledIn\": " + providence + ", \"status\": \"scheduled\"}]");
		// Clearing the loader's private fetch times makes its next fetch read the file just
		// written instead of a cached result.
		Field fetched = BusDataLoader.class.getDeclaredField("arrivalFetchTimes");
		fetched.setAccessible(true);
		((Map) fetched.get(null)).clear();
	}

	void favorites(String... lines) throws Exception {
		// This replaces the whole file with one entry per argument; with no arguments the file is
		// empty.
		Files.write(new File(app.getFilesDir(), "favoritestop.txt").toPath(), List.of(lines));
	}

	FavoriteStopService start() throws Exception {
		// The start id is 1 here; later startCommand calls pass 2 and 3 so each counts as a new
		// start.
		controller = Robolectric.buildService(FavoriteStopService.class).create().startCommand(0, 1);
		return controller.get();
	}

	void idle(long millis) throws Exception {
		// The wait is rounded up to 100 ms steps, so 200 gives two sleep-and-idle passes, letting
		// background threads post their results.
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	List<Notification> shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	// the texts of a notification's view, by id
	String[] texts(Notification notification, int... ids) {
		// contentView is a RemoteViews; applying it under a throwaway parent yields real TextViews
		// to read.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			texts[i] = ((TextView) view.findViewById(ids[i])).getText().toString();
		return texts;
	}

	Notification byStop(String stopName) {
		for (Notification n : shown()) {
			// Only favourite-stop layouts are compared by stop name; this returns the first match,
			// or null if there is none.
			if (n.contentView.getLayoutId() == R.layout.custom_notification_favoritestop && texts(n, R.id.tvNotificationStopName)[0].equals(stopName))
				return n;
		}
		return null;
	}

	// waits for the favourites' notifications; the ongoing one, the first, is returned
	Notification waitForArrivals(int count) throws Exception {
		// The count covers one notification per favourite plus the ongoing one, polled for up to
		// about 10 s; the exact-count assert also fails on extra notifications.
		for (int t = 0; t < 100 && shown().size() < count + 1; t++)
			idle(100);
		assertEquals(count + 1, shown().size());
		return shown().get(0);
	}

	@Test
	public void notifiesTheArrivalsOfTheFavouriteStopsAndOpensTheStopOnATap() throws Exception {
		// a key that is not "stopId:routeId", and a stop the route does not have, are skipped
		favorites("9969_0:ptl100=1", "10120_1:ptl100=1", "STOPNAME:ptl100:En=a@@b@@c@@d", "9969_0=1", "1234_0:ptl100=1");
		start();
		// Only the first two lines are valid favourites, so two arrival notifications are
		// expected.
		Notification ongoing = waitForArrivals(2);
		assertArrayEquals(new String[] { "Favorite Stop Arrival Time", "BusQuery", "Stop showing" },
				texts(ongoing, R.id.tvNotificationTitle, R.id.tvNotificationContent, R.id.tvNotificationNote));
		Notification pioneer = byStop("Pioneer Square South MAX Station");
		assertArrayEquals(new String[] { "5 min", "FavoriteStop: MAX Blue Line To Cleveland Ave" }, texts(pioneer, R.id.tvNotificationTitle, R.id.tvNotificationContent));
		assertEquals("FavoriteStop: MAX Blue Line To Cleveland Ave :  arrives at Pioneer Square South MAX Station 5 minutes later", pioneer.tickerText);
		assertArrayEquals(new String[] { "15 min", "FavoriteStop: MAX Blue Line To Hatfield Government Center" },
				texts(byStop("Providence Park MAX Station"), R.id.tvNotificationTitle, R.id.tvNotificationContent));

		// the feed changes: the background download's next pass, then the next refresh (here the screen turning on)
		arrivals(90, 930);
		// This runs a download pass directly so the new 90 s estimate is cached before the
		// refresh.
		Config.downloadEstimateTime.downloadArrivalTimeInBackgroud(new HashSet<String>(List.of("ptl100")), "", false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(200);
		assertEquals("1 min", texts(byStop("Pioneer Square South MAX Station"), R.id.tvNotificationTitle)[0]);

		// The tap's pending intent opens the route screen, which lists its extras sorted by key;
		// this is why the check matches consecutive lines.
		Intent tap = shadowOf(byStop("Pioneer Square South MAX Station").contentIntent).getSavedIntent();
		RouteStopActivity screen = Robolectric.buildActivity(RouteStopActivity.class, tap).setup().get();
		String extras = ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(extras, extras.contains("\nGoBack: 0\nHIGHLIGHTSTOPLO: ptl9969\nLanguage: En\nRouteID: ptl100\nStopID: 9969_0"));
	}

	// favourites removed and added while the service runs: each notification shows its own stop, none is left over
	@Test
	public void favouritesChangedWhileRunning() throws Exception {
		favorites("9969_0:ptl100=1", "10120_1:ptl100=1");
		start();
		waitForArrivals(2);
		favorites("9969_0:ptl100=1");
		// A fresh start command makes the service re-read the changed file.
		controller.startCommand(0, 2);
		for (int t = 0; t < 50 && byStop("Providence Park MAX Station") != null; t++)
			idle(100);
		assertNull(byStop("Providence Park MAX Station"));
		// Two means the ongoing notification plus Pioneer Square, with nothing left over for the
		// removed stop.
		assertEquals(2, shown().size());

		favorites("9969_0:ptl100=1", "10120_1:ptl100=1");
		controller.startCommand(0, 3);
		for (int t = 0; t < 50 && (byStop("Providence Park MAX Station") == null || byStop("Pioneer Square South MAX Station") == null); t++)
			idle(100);
		assertNotNull(byStop("Providence Park MAX Station"));
		assertNotNull(byStop("Pioneer Square South MAX Station"));
	}

	@Test
	public void stopsItselfWithoutFavourites() throws Exception {
		favorites();
		// With an empty file the service stops itself during its first start.
		assertTrue(shadowOf(start()).isStoppedBySelf());
	}

	@Test
	public void stopShowingStopsItAndItsAlarmStartsIt() throws Exception {
		favorites("9969_0:ptl100=1");
		start();
		waitForArrivals(1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// This fires the alarm's pending intent, which should start the service again.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle(100);
		assertEquals(FavoriteStopService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The cancel broadcast stops the service; destroying it then must remove every
		// notification. Setting controller to null keeps the cleanup from destroying it twice.
		app.sendBroadcast(new Intent(FavoriteStopService.ACTION_CANCELFAVORITESTOP));
		idle(100);
		assertEquals(FavoriteStopService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		controller = null;
		assertTrue(shown().isEmpty());
	}
}
