package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The app's background download of arrival estimates into the store EstimateTimeInfo. Route keys wait in a queue
// that a ScheduledDownloadThread downloads every refreshSeconds (at least 10 s) while not paused; a key added while
// it sleeps is downloaded at once by an ImmediateDownloadThread. Each route is downloaded by the loader of its city.
// Stand-in member, reached by no job: getSameStopNameMapping returns no mapping.
public class DownloadEstimateTime {
	public boolean exitFlag = false;
	public boolean bDownloadThreadTerminated = true;
	public boolean pauseFlag = false;
	public final Object syncKey = new Object();
	public HashMap downloadQueue = new HashMap();
	public HashMap pauseQueue = new HashMap();
	public int refreshSeconds = 20;
	public boolean bDownloadComplete = false;
	// the keys whose estimates have been downloaded
	public final java.util.Set<String> downloadedKeys = Collections.synchronizedSet(new HashSet<String>());

	// Callers pass a city code or a route id, whose first three letters are its city code
	public static boolean isCTAGroupCity(String cityOrRouteId) {
		return cityOrRouteId != null && cityOrRouteId.startsWith("cta");
	}

	public static boolean isOCTGroupCity(String cityOrRouteId) {
		return cityOrRouteId != null && cityOrRouteId.startsWith("oct");
	}

	// the GTFS cities: their estimates are timetable times ("HH:MM:SS@@...") in the stop's platform
	public static boolean isSupportedGFTSCity(String routeId) {
		return BusDataGateway.isShowStopLocationIdGTFSCity(routeId);
	}

	public static HashMap getSameStopNameMapping(ArrayList busStops, Integer sidesWalkTime) {
		return null;
	}

	public void addRouteIdToQueue(ArrayList<StopInfo> stops) {
		HashSet<String> keys = new HashSet<String>();
		for (StopInfo stop : stops)
			keys.add(stop.routeId);
		addToQueue(keys);
	}

	public void addStopLocationIdToQueue(ArrayList<StopInfo> stops) {
		HashSet<String> keys = new HashSet<String>();
		for (StopInfo stop : stops)
			keys.add(stop.stopLocationId);
		addToQueue(keys);
	}

	private void addToQueue(HashSet<String> keys) {
		HashSet<String> newKeys = new HashSet<String>();
		synchronized (syncKey) {
			for (String key : keys) {
				// Re-adding a key also lifts its pause.
				pauseQueue.remove(key);
				// A key already queued only gets a new timestamp. Only keys new to the queue are
				// downloaded at once.
				if (downloadQueue.put(key, System.currentTimeMillis()) == null)
					newKeys.add(key);
			}
			// The flag is read and set under syncKey, so only one scheduled thread is started.
			if (bDownloadThreadTerminated) {
				// it starts with the whole queue
				bDownloadThreadTerminated = false;
				start(new ScheduledDownloadThread(this, "", refreshSeconds));
				return;
			}
		}
		// Runs outside the lock; with no new key, nothing is started.
		if (newKeys.size() > 0)
			start(new ImmediateDownloadThread(this, newKeys, ""));
	}

	private static void start(Thread thread) {
		// Daemon threads do not keep the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();
	}

	public void pauseDownload() {
		pauseFlag = true;
	}

	public void resumeDownload() {
		pauseFlag = false;
	}

	public void clearDownloadQueue() {
		synchronized (syncKey) {
			downloadQueue.clear();
			pauseQueue.clear();
		}
	}

	// downloads the keys side by side and waits for them
	public void downloadArrivalTimeInBackgroud(HashSet<String> keys, String sourceName, boolean immediate) {
		ArrayList<ArrivalTimeDownloadTask> tasks = new ArrayList<ArrivalTimeDownloadTask>();
		for (String key : keys)
			tasks.add(new ArrivalTimeDownloadTask(this, sourceName, key, immediate));
		// Up to 4 threads: 10 keys use 4, 2 keys use 2, and no keys use 1.
		ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, Math.max(1, tasks.size())));
		try {
			pool.invokeAll((ArrayList) tasks);
			// Set once invokeAll returns, whatever each task's outcome. An interrupt leaves it
			// unchanged.
			bDownloadComplete = true;
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} finally {
			pool.shutdown();
		}
	}

	// downloads the estimates of one route through the loader of its city; false for a city with none
	public boolean downloadArrivalTimeKernel(String routeKey, String sourceName, boolean force) {
		// The city is the key's first three letters, so a shorter key throws.
		String city = routeKey.substring(0, 3);
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeKey);
		boolean done = false;
		// The first matching branch wins. A null stop list skips the ptl and LOS branches.
		if (city.equals("ptl") && stops != null && !stops.isEmpty()) {
			// route&stopLocationId&stopKey of each stop, the stop key naming its direction
			StringBuilder items = new StringBuilder();
			for (StopInfo stop : stops)
				items.append(items.length() == 0 ? "" : "@").append(routeKey + "&" + stop.stopLocationId + "&" + city + stop.stopId);
			done = new BusDataLoader().updateArrivals(items.toString(), null, null);
		} else if (city.equals("htp")) {
			done = new RouteDataFetcher().processRoute(routeKey, null, null);
		} else if (CityGroup.isLOSGroupCity(city) && stops != null) {
			MetroDataLoader loader = new MetroDataLoader();
			for (StopInfo stop : stops)
				done |= loader.fetchStopPredictions(routeKey + "&" + stop.stopLocationId + "&" + city + stop.stopId, null, null);
		} else if (!BusDataPreparer2.getAgency(city).isEmpty()) {
			done = new BusDataPreparer2().fetchStopPredictions(routeKey, null, null, BusDataPreparer2.getAgency(city));
		}
		if (done)
			downloadedKeys.add(routeKey);
		return done;
	}
}
