package com.calretro.busquerysystemman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystemman.service.FavoriteStopService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Test helpers for the app's screens: started as their callers start them, the main thread run, the stand-in map
public class Screens {
	// the main thread's work, and the background work it waits for, during the time given
	public static void idle(long millis) throws Exception {
		// The bound is inclusive: idle(300) makes seven 50 ms passes, about 350 ms, and idle(0)
		// still makes one. Real sleeps let background threads finish before the looper runs what
		// they posted.
		for (long t = 0; t <= millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle(300);
		return activity;
	}

	public static Intent nextStarted() {
		// Each call takes the next start off the queue, so calling twice returns two different
		// starts, or null once none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// the favourite-stop service the app asked Android to start, run from that Intent, once it shows the notifications
	// counted
	public static ServiceController<FavoriteStopService> startedFavoriteStopService(int notifications) throws Exception {
		// Null if nothing was started, which fails here.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FavoriteStopService.class.getName(), started.getComponent().getClassName());
		ServiceController<FavoriteStopService> service = Robolectric.buildService(FavoriteStopService.class, started).create().startCommand(0, 1);
		// At most 50 idle(100) calls of three passes each, about 7.5 s; it returns without failing
		// if the count is never reached, and a count of 0 never waits.
		for (int t = 0; t < 50 && notifications().size() < notifications; t++)
			idle(100);
		return service;
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	public static GoogleMap map(FragmentActivity activity) throws Exception {
		Field map = SupportMapFragment.class.getDeclaredField("map");
		map.setAccessible(true);
		return (GoogleMap) map.get(activity.getSupportFragmentManager().findFragmentById(R.id.map));
	}

	public static List<String> titles(GoogleMap map) {
		ArrayList<String> titles = new ArrayList<String>();
		for (Marker marker : map.markers)
			titles.add(marker.getTitle());
		return titles;
	}

	// the app opens its city DB again (the city setting BUSQUERY_CITY, none: Portland)
	public static void city(String city) {
		// System.setProperty rejects a null value, so no city clears the property instead.
		if (city == null)
			System.clearProperty("BUSQUERY_CITY");
		else
			System.setProperty("BUSQUERY_CITY", city);
		ReadBusInfoDB.bInitialized = false;
	}
}
