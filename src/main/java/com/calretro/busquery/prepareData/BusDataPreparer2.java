/*
 * Downloads transit data over HTTP and turns it into vehicle positions, route and stop JSON,
 * arrival predictions and traffic camera entries. Most feeds arrive as XML and are converted with
 * org.json XML before walking the body element. For route export, exportRoutesForAgency resets the
 * shared JSON accumulators, then fetchRouteTitles and fetchRoutesAndStops download each response
 * to a cache file through fetchXmlAsJson and append stop, route-stop and direction objects. For
 * predictions, fetchStopPredictions builds one multi-stop query that fetchLondonPredictions parses
 * into EstimateTimeInfo entries, while fetchPredictions handles a single id. Instance fields such
 * as fetchSucceeded, lastUrl, the progress map and the accumulators carry state from one call into
 * the next.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Mixes static helpers, which share only baseUrl and userAgent, with instance methods whose
 * results depend on fields set by earlier calls.
 */
public class BusDataPreparer2 {
	// byte order mark
	public static final String UTF8_BOM = "\ufeff";
	public static int defaultLimit = 50;
	/**
	 * Each fetch method sets this to false on entry and to true only when the server answered HTTP
	 * 200 and the body was handled without an exception. fetchXmlAsJson reads it after a download
	 * to decide whether to parse the cache file.
	 */
	public boolean fetchSucceeded = false;
	public boolean verbose = false;
	/**
	 * Overwritten by exportRoutesForAgency and read only in fetchRoutesAndStops to choose the
	 * route title rule; the static methods and fetchPredictions take their own agency parameter
	 * instead.
	 */
	String agency = "lam";
	/**
	 * Static and shared by all instances; fetchRoutesAndStops, fetchXmlAsJson and fetchRouteTitles
	 * have a parameter of the same name that hides it inside those methods.
	 */
	public static String baseUrl = ApiEndpoints.getPrefix(1) + "retro.umoiq.com";
	HashMap cachedRoutes = new HashMap(); 
	HashMap cachedStops = new HashMap();
	HashMap cachedDirections = new HashMap();
	HashSet cachedIds = new HashSet(); 
	private static final String userAgent = "Mozilla/5.0";
	/**
	 * Set by downloadToFile before it rewrites "+" as "%20", and by fetchLondonPredictions.
	 */
	public String lastUrl = "";
	/**
	 * Only filled when verbose is on, with the JSON form of the last prediction response.
	 */
	public String lastResponse = "";
	
	/**
	 * Returns the vehicles on a route whose predictable flag is true and whose dirTag equals
	 * routeId without its first three characters; on any HTTP status other than 200, a missing
	 * vehicle element or a network or JSON error, it returns the list built so far, which is
	 * usually empty.
	 */
	public static ArrayList fetchVehicleLocations(String agency, String routeId, String route) {
		ArrayList busLocations = new ArrayList();
		// routeId must be at least three characters long; for "ttc41_0_41A" this gives "41_0_41A",
		// which is compared with each vehicle's dirTag.
		String dirId = routeId.substring(3);
		String url = baseUrl + "/service/publicXMLFeed?command=vehicleLocations&a=" + agency + "&r=" + route + "&t=0";
		URL obj;
		try {
			obj = new URL(url);
			HttpURLConnection con;
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { //success
				InputStream in = con.getInputStream();
				InputStreamReader inR = new InputStreamReader(in);
				BufferedReader buf = new BufferedReader(inR);
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				while ( (line = buf.readLine()) != null) {
					stringBuilder.append(line);
				};
				buf.close();
				inR.close();
				in.close();
				// XML.toJSONObject turns one repeated child element into a single JSONObject and
				// several into a JSONArray, so both shapes are handled below by wrapping a lone
				// object in a new array.
				JSONObject jsonObj = XML.toJSONObject(stringBuilder.toString());
				Object array = null;
				try {
					array = jsonObj.getJSONObject("body").get("vehicle");
				} catch (Exception e) {					
				}
				if (array == null) {
					return busLocations;
				}
				JSONArray arrayList = new JSONArray();
				if (array instanceof JSONObject) {
					arrayList.put(array);
				} else {
					arrayList = (JSONArray)array;
				}
				// Each vehicle is parsed in its own try block, so an entry without lat, lon or id
				// is skipped without dropping the others.
				for (int i = 0; i < arrayList.length(); i++) {
					JSONObject item = arrayList.getJSONObject(i);
					try {
						double lng = item.getDouble("lon");
						double lat = item.getDouble("lat");
						String busId = item.get("id").toString();
						// A missing or non-boolean predictable field leaves this false, and the
						// vehicle is then left out.
						Boolean predictable = false;
						try {
							predictable = item.getBoolean("predictable");
						} catch (Exception ex) {					
						}
						if (predictable) {
							String dirTag = "";
							try {
								dirTag = item.getString("dirTag");
							} catch (Exception ex) {	
							}
							// only vehicles running in the requested direction
							if (dirTag.isEmpty() || !dirTag.equals(dirId)) {
								continue;
							}
							// A missing heading is reported as 0, so callers cannot tell it apart
							// from a real heading of 0.
							int heading = 0;
							try {
								heading = item.getInt("heading");
							} catch (Exception ex) {	
							}
							BusLocationInfo busInfo = new BusLocationInfo(busId, lat, lng, 0, "", heading + "");
							busLocations.add(busInfo);
						}
					} catch (Exception ex) {	
					}
				}
				
			}
			// Reached only when no exception was thrown; the error paths below skip it.
			con.disconnect();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return busLocations;
	}
	
	/**
	 * Manual run: loads one database, fetches vehicle positions on a worker thread, then loads
	 * another database and fetches and prints stop predictions for one route. The empty progress
	 * map and a fresh lock object let fetchStopPredictions call markProgress, which changes
	 * nothing because the map has no entry.
	 */
	public static void main(String args[]) {
		BusDataPreparer2 preparer = new BusDataPreparer2();
		preparer.verbose = true;
		ReadBusInfoDB.initialize("citydb/bustoronto", "En");
		ArrayList toronto = BusDataPreparer2.runInThread("ttc41_0_41A"); 
		System.out.println(toronto);
		ReadBusInfoDB.initialize("citydb/bussfmuni", "En");
		preparer.fetchStopPredictions("sfmN____O_N00", new HashMap(), new Object(), "sf-muni");
		EstimateTimeInfo.printEstimateTime();
	}

	/**
	 * Runs fetchStopPredictions for every route id from the loaded database, one after another,
	 * printing the estimate table after each. Routes are visited in HashSet order.
	 */
	public static void loadSeptaRoutes() {
		BusDataPreparer2 preparer = new BusDataPreparer2();
		preparer.verbose = true;		
		ReadBusInfoDB.initialize("citydb/bussepta", "En");
		for (String routeId: (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
			preparer.fetchStopPredictions(routeId, new HashMap(), new Object(), "septa");
			EstimateTimeInfo.printEstimateTime();
		}
	}

	/**
	 * Runs a VehicleLocationTask on a one-thread pool and blocks on future.get(), so the caller
	 * waits just as for a direct call. Any failure, including interruption, is printed and an
	 * empty list is returned.
	 */
	public static ArrayList runInThread(String routeId) {
	    ExecutorService executor = Executors.newFixedThreadPool(1);
	    Future future = executor.submit(new VehicleLocationTask(routeId));
	    ArrayList allRoutes = new ArrayList();
	    try {
	    	allRoutes = (ArrayList) future.get();	        
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    // The pool is shut down after the result is taken, so its thread does not outlive the
	    // call.
	    executor.shutdown();
		return allRoutes;
	}
	
	/**
	 * Returns an empty list when the database has no such route; otherwise the route's name, not
	 * its id, becomes the r parameter of the feed query.
	 */
	public static ArrayList getVehicleLocationsByRoute(String routeId) {
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if (routeInfo == null) {
			return new ArrayList();
		}
		// An unrecognised three-character prefix maps to an empty agency string, and that empty
		// string is still sent to the feed.
		return fetchVehicleLocations(getAgency(routeId.substring(0,3)), routeId, routeInfo.name);
	}

	// the NextBus agency of a city code, or ""
	public static String getAgency(String prefix) {
		// The starting value is replaced in every branch, so it never reaches the caller. The
		// comparison is exact and case-sensitive, and a prefix that matches no branch yields "".
		String agency = "ttc";
		if (prefix.equals("ttc")) {
			agency = "ttc";
		} else if (prefix.equals("sfm")) {
			agency = "sf-muni";
		} else if (prefix.equals("los")) {
			agency = "lametro";
		} else if (prefix.equals("act")) {
			agency = "actransit";
		} else if (prefix.equals("lat")) {
			agency = "lametro-rail";
		} else if (prefix.equals("sct")) { 
			agency = "sct";
		} else if (prefix.equals("sep")) { 
			agency = "septa";
		} else {
			agency = "";
		}
		return agency;
	}
	
	/**
	 * Linear scan that returns the sequenceNo of the first StopInfo whose stopId equals
	 * locationId, or -1 when none does. Every element must be a StopInfo, or the cast throws.
	 */
	public int findStopSequence(ArrayList stops, String locationId) {
		for (Iterator it=stops.iterator(); it.hasNext();) {
			StopInfo stop = (StopInfo) it.next();
			if (stop.stopId.equals(locationId)) {
				return stop.sequenceNo;
			}
		}
		return -1;
	}

	/**
	 * Returns null on any HTTP status other than 200, when no Data block is found, or on an I/O or
	 * JSON error; otherwise it returns the result of parseTrafficCameras.
	 */
	public NearbyQueryInfo fetchTrafficCameras() {
		String prefix = ApiEndpoints.getPrefix(0);
		String url = prefix + "opendata.toronto.ca/transportation/tmc/rescucameraimages/Data/tmcearthcameras.json";
		NearbyQueryInfo cameras = null;
		URL obj;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...." + url);
			obj = new URL(url);
			HttpURLConnection con;
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { //success
				InputStream in = con.getInputStream();
				InputStreamReader inR = new InputStreamReader(in);
				BufferedReader buf = new BufferedReader(inR);
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				while ( (line = buf.readLine()) != null) {
					stringBuilder.append(line);
				};
				buf.close();
				inR.close();
				in.close();
				con.disconnect();
				if (verbose) System.out.println(stringBuilder.toString());
				
				// keep the last {"Data":[...]} block of the response
				Pattern p = Pattern.compile("(\\{\"Data\":\\[.*?\\]\\})");
				// readLine drops line breaks, so the whole body is one line and "." can match
				// across it. The reluctant .*? stops at the first "]}" after each opening, so
				// every match is the shortest such block.
				Matcher m = p.matcher(stringBuilder.toString());
				JSONObject jsonObj = null;
		  	 	while (m.find()) { 
		  	 		jsonObj = new JSONObject(m.group(1));
		  	 	}
		  	 	// jsonObj is still null when the pattern never matched, and null is then returned.
		  	 	if (jsonObj != null) {
		  	 		cameras = parseTrafficCameras(jsonObj);
		  	 	}
			} // if
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cameras;

	}
	
	/**
	 * Every entry must have Number, Latitude, Longitude and Name. A missing field throws
	 * JSONException, and then null is returned and the cameras parsed so far are dropped.
	 */
	public NearbyQueryInfo parseTrafficCameras(JSONObject jsonObj) {
		NearbyQueryInfo cameraInfo = null;
		ArrayList cameras = new ArrayList();
		try {
			JSONArray jsonArr = jsonObj.getJSONArray("Data");
				JSONObject item;
				for (int i = 0; i < jsonArr.length(); i++) {
					item = jsonArr.getJSONObject(i);
					String name = item.getString("Number");
					// For a Number of "8001" this builds the id "Camera8001", the stopId
					// "trafficcamera:8001" and an image path ending in "loc8001.jpg".
					String id = "Camera" + name;
					double lat = item.getDouble("Latitude");
					double lng = item.getDouble("Longitude");
					String stopId = "trafficcamera:" + name;
					String imageUrl = ApiEndpoints.getPrefix(0) + "opendata.toronto.ca/transportation/tmc/rescucameraimages/CameraImages/loc" + name + ".jpg";
					String station = item.getString("Name");
					NearbyInfo camera = new NearbyInfo(lat, lng, id, imageUrl, stopId, 0.0, station);
					cameras.add(camera);
				}
			cameraInfo = new NearbyQueryInfo(null, cameras);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cameraInfo;
	}


	/**
	 * Turns a delay in seconds into the local clock time of arrival as "HH:mm". For example, 90
	 * seconds from a clock reading 09:59:00 gives "10:00".
	 */
	public String formatArrivalTime(int seconds) {
		Date date = new Date();		
		// seconds * 1000 is evaluated in int arithmetic before it is added to the long millisecond
		// count.
		long times = date.getTime() + seconds * 1000;
		try {
			Date date1 = new Date(times);
			String oriValue = new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(date1);
			// In the pattern "yyyy MM dd HH:mm:ss", characters 11 to 15 hold the hour and minute,
			// which extractTime cuts out.
			return extractTime(oriValue);
		} catch (Exception ex) {
			return "";
		}
	}
	/**
	 * Returns "" for an empty string. Any other input must be at least 16 characters long, or
	 * substring throws.
	 */
	public String extractTime(String dateTime) {
			if (!dateTime.isEmpty()) {				
			return dateTime.substring(11, 16);
			}
			return "";
	}

	/**
	 * Adds tag -> title pairs to the given map and returns that same map. The first title for a
	 * tag wins, and later duplicates are only reported on stderr. A malformed entry stops the
	 * loop, so earlier pairs stay in the map.
	 */
	public HashMap collectRouteTitles(JSONArray jsonArr, HashMap routes) {
		if (jsonArr == null) {
			return routes;
		}
		try {
			for (int i = 0; i < jsonArr.length(); i++) {
				String id = jsonArr.getJSONObject(i).get("tag").toString();
				String title = jsonArr.getJSONObject(i).get("title").toString();
				if (routes.get(id) != null) {
					System.err.println("Duplicate RouteID:" + id);
				} else {
					routes.put(id, title);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (verbose) System.out.println(routes);
		return routes;
	}
	
	/**
	 * Fetches predictions for one stop id and stores them as an HTML snippet through
	 * insertSingaporeEstimateTime. At most three predictions are kept, and only those whose dirTag
	 * matches the id. fetchSucceeded stays false when the id is malformed, the response has no
	 * direction element, or an exception occurs.
	 */
	public void fetchPredictions(String id, String route, String url, String agency) {
		fetchSucceeded = false;
		URL obj;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...." + url);
			obj = new URL(url);
			HttpURLConnection con;
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			String arrivalTime = "";
			StringBuilder sb = new StringBuilder();
			int secondsToNext = -1;
			if (responseCode == HttpURLConnection.HTTP_OK) { //success
				InputStream in = con.getInputStream();
				InputStreamReader inR = new InputStreamReader(in);
				BufferedReader buf = new BufferedReader(inR);
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				while ( (line = buf.readLine()) != null) {
					stringBuilder.append(line);
				};
				buf.close();
				inR.close();
				in.close();
				
				// The id must split on "&" into exactly three parts, for example
				// "ttc41_0_41A&x&y"; parts[0] is the code and parts[2] goes into the first insert.
				String[] parts = id.split("&");
				String code = "";
				if (parts.length == 3) {
					code = parts[0];
					// An entry for code is inserted before any parsing, so it exists even when a
					// later step returns early.
					EstimateTimeInfo.insertSingaporeEstimateTime(code, parts[2], null, null, null, -1, null);
				} else {
					System.err.println("Bad prediction id " + id);
					return;
				}
				// The code must be longer than three characters; the rest after the prefix is
				// compared with each prediction's dirTag.
				String dirId = code.substring(3);
				JSONObject jsonObj = XML.toJSONObject(stringBuilder.toString());
				if (verbose) System.out.println(jsonObj);
				Object array = null;
				try {
					array = jsonObj.getJSONObject("body").getJSONObject("predictions").get("direction");
				} catch (Exception e) {					
				}
				// With no body, predictions or direction element the method returns here, before
				// disconnect and before fetchSucceeded is set.
				if (array == null) {
					return;
				}
				JSONArray entries = new JSONArray();
				if (array instanceof JSONObject) {
					entries.put(array);
				} else {
					entries = (JSONArray)array;
				}
				int countPred = 0;
				int maxPred = 3;
				
				// j < maxPred also caps how many direction blocks are read at three, on top of the
				// shared countPred cap inside.
				for (int j = 0; j < entries.length() && j < maxPred; j++) {
					Object array2 = entries.getJSONObject(j).get("prediction");
					JSONArray entries2 = new JSONArray();
					if (array2 instanceof JSONObject) {
						entries2.put(array2);
					} else {
						entries2 = (JSONArray)array2;
					}
					for (int k = 0; k < entries2.length(); k++) {
						// countPred counts across all direction blocks, so the three slots go to
						// the first matching predictions in document order.
						if (countPred >= maxPred) {
							break;
						}
						JSONObject item = entries2.getJSONObject(k);
						String secondsText = "";
						try {
							secondsText = item.getInt("seconds") + "";
						} catch (Exception ex) {
						}
						String dirId2 = "";
						try {
							dirId2 = item.getString("dirTag");
						} catch (Exception ex) {
						}
						// Entries whose dirTag is missing or differs from the requested direction
						// are skipped and take no slot.
						if (!dirId2.equals(dirId)) {
							continue;
						}
						int secondsTo = 0;
	        	// -3 marks a prediction with no usable seconds field. It still takes a slot and
	        	// adds an empty text entry, and it becomes secondsToNext if it comes first.
	        	if (!secondsText.isEmpty()) {
	        		secondsTo = Integer.parseInt(secondsText);
	        	} else {
	        		secondsTo = -3;
	        	}
						String arrivalTime0 = "";
						String data = "";
						// Minutes are truncated. For example, 330 seconds as the second counted
						// prediction gives "next2: 5 min", and 45 seconds gives "< 1 min" whatever
						// the position.
						if (secondsTo >= 0) {
							arrivalTime0 = formatArrivalTime(secondsTo);							
							if (secondsTo <= 60) {
								data = "● <font color=\"#0000aa\">&lt; <b>1 min</b></font>";
							} else if (countPred == 0) {
								data = "● <b><font color=\"#0000aa\">" + (secondsTo / 60) + " min</font></b>";							
							} else {
								data = "● next" + (countPred + 1) + ": <b><font color=\"#0000aa\">" + (secondsTo / 60) + " min</font></b>";														
							}
							if (!arrivalTime0.isEmpty()) {
								data += " (Arrival at " + arrivalTime0 + ")";
							}
						}
						// Only the first counted prediction sets the values stored as next
						// arrival; with no match, secondsToNext stays -1 and arrivalTime stays "".
						if (countPred == 0) {							
							secondsToNext = secondsTo;
							arrivalTime = arrivalTime0;
						}
						
						// "<br>" separates entries only once sb holds text, so no leading break is
						// written.
						if (!sb.toString().isEmpty()) {
							sb.append("<br>");
						}						
						sb.append(data);
						countPred++;
					}
				}
				
				// The second insert for the same code fills in the parsed values, using the agency
				// argument where the first insert used parts[2].
				EstimateTimeInfo.insertSingaporeEstimateTime(code, agency, null, arrivalTime, arrivalTime, secondsToNext, sb.toString());
				System.out.println(id + "..." + sb);
			} else {
				if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			// Set only on the normal path, so any exception above leaves it false.
			fetchSucceeded = responseCode == HttpURLConnection.HTTP_OK;
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * For each route tag in allRoutes, downloads its configuration and appends JSON to the
	 * routeStops, stops and directions arrays, using seenStopIds and processedRouteIds to avoid
	 * repeats. Those five fields must be set first, as exportRoutesForAgency does. Otherwise each
	 * route fails inside the per-route catch.
	 */
	public void fetchRoutesAndStops(HashMap allRoutes, String baseUrl, String cacheFile) {
		try {
			ArrayList routeTags = new ArrayList();
			routeTags.addAll(allRoutes.keySet());
			Collections.sort(routeTags, new StringComparator());
			for (Iterator it=routeTags.iterator(); it.hasNext();) {
				String routeId = (String) it.next();
				// URLEncoder writes spaces as "+", which is rewritten to "%20" so that a tag such
				// as "A B" is sent as "A%20B".
				String url = baseUrl + "&r=" + URLEncoder.encode(routeId).replace("+", "%20");
				JSONObject jsonObj = null;
				// Up to three attempts per route. A null result from fetchXmlAsJson, caused by a
				// failed download or a parse error, triggers the next try.
				int retries = 3;
				while (retries > 0) {
					jsonObj = fetchXmlAsJson(url, cacheFile);
					if (jsonObj != null) {
						break;
					}
					retries--;
				}
				// Waits one second after every route, whether or not the fetch worked, which
				// spaces out requests to the server.
				Thread.sleep(1000);
				if (jsonObj == null) {
					System.err.println("Can't fetch route " + routeId);
					continue;
				}
				// Failures inside one route's data are caught here, so the remaining routes are
				// still processed.
				try {
				String mainColor = null;
				try {
					// The route color is optional; when present it is added to the route name and
					// english fields as "@@#" plus the color.
					mainColor = jsonObj.getJSONObject("body").getJSONObject("route").get("color").toString();
				} catch (Exception e) {					
				}
				
				// collect stops
				JSONArray array = jsonObj.getJSONObject("body").getJSONObject("route").getJSONArray("stop");
				HashMap stopInfos = new HashMap();
				for (int i2 = 0; i2 < array.length(); i2++) {
					JSONObject stopRow = array.getJSONObject(i2);
					String stopName = stopRow.getString("title");
					String stopCoordX = stopRow.get("lat").toString();
					String stopCoordY = stopRow.get("lon").toString();
					String stopTag = stopRow.get("tag").toString();
					String stopId = "";
					try {
						stopId = stopRow.get("stopId").toString();
					} catch (Exception e) {					
					}
					// A stop without its own stopId borrows the one from the tag before the first
					// "_". For example, tag "1234_ar" takes the stopId of "1234", but only if that
					// stop appeared earlier in the array.
					if (stopId.isEmpty()) {
						StopRecord sameStop = (StopRecord ) stopInfos.get(stopTag.split("_")[0]);
						if (sameStop != null) {
							stopId = sameStop.stopId;
						}
					}
					// Stops are keyed by tag, so a repeated tag replaces the earlier record.
					stopInfos.put(stopTag, new StopRecord(this, stopName, stopTag, stopCoordX, stopCoordY, stopId));
				}
				
				// find where the stops belong to
				JSONArray array2 = new JSONArray();
				// The direction element may be one object or an array, as with the other
				// XML-derived lists.
				Object array2a = jsonObj.getJSONObject("body").getJSONObject("route").get("direction");
				if (array2a instanceof JSONObject) {
					array2.put(array2a);
				} else {
					array2 = (JSONArray)array2a;
				}
				HashMap allDirs = new HashMap();
				for (int i2 = 0; i2 < array2.length(); i2++) {
					
					JSONObject stopRow = array2.getJSONObject(i2);
					String directionTag = stopRow.getString("tag");
					String title = stopRow.getString("title");
					JSONArray stopList = stopRow.getJSONArray("stop");
					ArrayList stopNames = new ArrayList();
					for (int j = 0; j < stopList.length(); j++) {
						String stopTag = stopList.getJSONObject(j).get("tag").toString();
						StopRecord stopRecord = (StopRecord)stopInfos.get(stopTag);
						if (stopRecord == null) {
							System.err.println("Cant find stopInfo : " + routeId + " " + stopTag);
						} else {
							// Repeats the borrowing rule now that every stop of the route is in
							// the map, so a base stop listed after its variant is also found.
							if (stopRecord.stopId.isEmpty()) {
								StopRecord sameStop = (StopRecord ) stopInfos.get(stopTag.split("_")[0]);
								if (sameStop != null) {
									stopRecord.stopId = sameStop.stopId;
								}
							}
							stopNames.add(stopRecord);
						}
					}
					// Directions sharing a tag are grouped in one list in document order. The
					// first one gives the destination, and later ones supply the departure below.
					ArrayList list = (ArrayList) allDirs.get(directionTag);
					if (list == null) {
						list = new ArrayList();
						list.add(new DirectionRecord(this, title, stopNames));
						allDirs.put(directionTag, list);
					} else {
						list.add(new DirectionRecord(this, title, stopNames));
					}
				}
				ArrayList dirKeys = new ArrayList();
				dirKeys.addAll(allDirs.keySet());
				Collections.sort(dirKeys, new StringComparator());
				
				// dirCount starts at 1 for the first sorted direction tag and goes into every
				// stationId of that direction.
				int dirCount = 0;
				for (Iterator it2=dirKeys.iterator(); it2.hasNext();) {

	        dirCount++;
	        String code = (String)it2.next();
					
					ArrayList stopNameList = (ArrayList) allDirs.get(code);
					if (stopNameList != null) {
		        String departure = "";		       
		        String destination = "";
		        int dirIndex = 0;
		        // For example, with titles "A" and "B" under one tag, the first pass gives
		        // departure "" and destination "A", and the second gives departure "B" and
		        // destination "A".
		        for (Iterator it3=stopNameList.iterator(); it3.hasNext();) {		        		        
		        	String previousDestination = destination;
		        	DirectionRecord dir = (DirectionRecord)it3.next();
		          destination = dir.title;
		          destination = destination.replace(",", "");
		          // later directions: own title is the departure, the first title stays the destination
		          if (dirIndex != 0) {
		            departure = destination;
		            destination = previousDestination;
		          }
		          ArrayList stopList = dir.stops;
		          for (int j = 0; j < stopList.size(); j++) {
			            StopRecord record = (StopRecord) stopList.get(j);
			            String stationNameZh = record.title;
			            stationNameZh = stationNameZh.replace(",", "");
			            // A known stopId is appended after "#", so title "Main St" with stopId
			            // "123" becomes "Main St#123", and that string is used as both names.
			            if (!record.stopId.isEmpty()) {
			            	stationNameZh += "#" + record.stopId;
			            }
									JSONObject stationJson = new JSONObject();
									stationJson.put("goBack", dirIndex);
									stationJson.put("seqNo", j);
									stationJson.put("routeId", code);
									stationJson.put("stationNameZh", stationNameZh);
									// seqNo is the 0-based position in this direction. The
									// stationId joins tag, direction count and route tag, so tag
									// "1234" in the second direction of route "41" gives
									// "1234_2@@41".
									stationJson.put("stationId", record.tag + "_" + dirCount + "@@" + routeId);
									stationJson.put("longitude", record.lon);
									stationJson.put("latitude", record.lat);
									stationJson.put("stopLocationId", record.tag);
									stationJson.put("stationEn", stationNameZh);
									routeStops.put(stationJson);
									// seenStopIds lasts across all routes of one export, so a stop
									// served by several routes is written to stops only once.
									if (!seenStopIds.contains(record.tag)) {
										// also put zh as english
										JSONObject stop1 = new JSONObject();
										stop1.put("id", record.tag);
										stop1.put("lon", record.lon);
										stop1.put("lat", record.lat);
										stop1.put("name", stationNameZh);
										stop1.put("english", stationNameZh);
										stops.put(stop1);
										seenStopIds.add(record.tag);
									}
		          } // for          
		          dirIndex++;
		        } // for
		        
		        // processedRouteIds also lasts across routes, so each direction tag produces a
		        // single direction entry even if another route repeats it.
		        boolean add = !processedRouteIds.contains(code);
		        if (add) {
		        	String routeTitle = ((String)allRoutes.get(routeId)).trim();
		        	routeTitle = routeTitle.replace(",", "");
		        	// Only for the agency string "septa" is the route list's title kept; every
		        	// other agency uses the route tag itself.
		        	if (!agency.equals("septa")) {
		        		routeTitle = routeId;
		        	}
		        	// expand titles of the form "<dir> - <number><letters> <name> towards <destination>"
		        	Pattern p = Pattern.compile("(.*?) - (\\d+[a-z]*) (.*?) towards (.*)");
							// "East - 41a Main towards Station" gives destination "Station" and
							// expanded text "East - 41A Main to Station".
							Matcher m = p.matcher(destination);
			  	 	boolean found = false;
			  	 	String expandedDest = destination;
							if (m.find()) { 
							  	 		found = true;
							  	 		destination = m.group(4);
							  	 		expandedDest = m.group(1) + " - " + m.group(2).toUpperCase() + " " + m.group(3); 
							  	 		expandedDest += " to " + m.group(4);
							}
		        	if (!found) {
		        		// Without "towards", "West - 7b Queen" gives destination "Queen" and
		        		// expanded text "West - 7B Queen"; text matching neither pattern stays as
		        		// it is.
		        		p = Pattern.compile("(.*?) - (\\d+[a-z]*) (.*)");
								m = p.matcher(expandedDest);
								if (m.find()) { 
									  	 		destination = m.group(3);
									  	 		expandedDest = m.group(1) + " - " + m.group(2).toUpperCase() + " " + m.group(3); 
		            }
		        	}
									JSONObject route = new JSONObject();
									route.put("routeId", code);
									// color
									if (mainColor != null) {
										route.put("name", routeTitle + "@@#" + mainColor);
									} else {
										route.put("name", routeTitle);										
									}
									route.put("departure", departure);										
									// destination keeps both the short and the expanded form,
									// separated by "@@".
									route.put("destination", destination + "@@" + expandedDest);
									if (mainColor != null) {
										routeTitle = routeTitle + "@@#" + mainColor;
									}
									route.put("english", routeTitle);
									route.put("departureen", departure);
									route.put("destinationen", destination);
									directions.put(route);
									
									processedRouteIds.add(code);
		        }
					} else {
						System.err.println("Can't find directionInfo " + code);
					}
				}	        
				} catch (Exception e) {
					System.err.println("Bad route data " + routeId + ": " + e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Streams the body of url into filename in 8 KB chunks. It returns true only when the server
	 * answered 200 and the copy finished, and it does not change fetchSucceeded.
	 */
	public boolean downloadToFile(String url, String filename) {
		lastUrl = url;

		boolean result = false;
		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection obj = null;
		try {
			// Spaces encoded as "+" are rewritten to "%20" before the request.
			url = url.replace("+", "%20");
			if (verbose) System.out.println("[BUS] Downloading ...." + url);
			obj =  (HttpURLConnection) new URL(url).openConnection();
			obj.setRequestMethod("GET");
			obj.setRequestProperty("User-Agent", userAgent);
			
			//check response code
			int responseCode = obj.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				input = obj.getInputStream();
				output = new FileOutputStream(filename);
				byte[] buffer = new byte[8192];
				int length = 0;
				// read returns -1 at end of stream, so the loop stops there.
				while ( (length = input.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
				
				output.close();
				input.close();
				result = true;
				if (verbose) System.out.println("File downloaded to " + filename);
			} else {
				 if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			obj.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Parses a multi-stop prediction response into one PredictionRecord per known stop, then
	 * writes them to EstimateTimeInfo under id. It returns true once a 200 response was parsed,
	 * even with no predictions. It returns false on other statuses, on errors, or when the body
	 * has no predictions element.
	 */
	public boolean fetchLondonPredictions(String id, String url, ArrayList stops, HashMap locationIdMap) {
		this.lastUrl = url;
		fetchSucceeded = false;
		boolean result = false;
		URL obj;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...." + url);
			obj = new URL(url);
			HttpURLConnection con;
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { //success
				InputStream in = con.getInputStream();
				InputStreamReader inR = new InputStreamReader(in);
				BufferedReader buf = new BufferedReader(inR);
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				while ( (line = buf.readLine()) != null) {
					stringBuilder.append(line);
				};
				buf.close();
				inR.close();
				in.close();
				
				ArrayList predictions = new ArrayList();
				// id must be longer than three characters. The prefix is put back in front of each
				// stopTag to match the keys that fetchStopPredictions stored in locationIdMap.
				String agencyPrefix = id.substring(0,3);
				String dirId = id.substring(3);
				JSONObject jsonObj = XML.toJSONObject(stringBuilder.toString());
				if (verbose) {
					System.out.println(jsonObj);
					lastResponse = jsonObj.toString();	
				}
				Object array = null;
				try {
					array = jsonObj.getJSONObject("body").get("predictions");
				} catch (Exception e) {					
				}
				// Returns here before disconnect, leaving both the result and fetchSucceeded
				// false.
				if (array == null) {
					return result;
				}
				JSONArray entries0 = new JSONArray();
				if (array instanceof JSONObject) {
					entries0.put(array);
				} else {
					entries0 = (JSONArray)array;
				}
				for (int i = 0; i < entries0.length(); i++) {
					JSONObject obj2 = entries0.getJSONObject(i);
					String stopId = null;
					try {
						String stopTag0 = obj2.get("stopTag").toString();
						stopId = (String) locationIdMap.get(agencyPrefix + stopTag0);						
					} catch (Exception ex) {		
					}
					// Stops not present in locationIdMap are ignored.
					if (stopId == null) {
						continue;
					}
					Object array2 = null;
					try {
						array2 = obj2.get("direction");
					} catch (Exception e) {					
					}
					if (array2 == null) {
						continue;
					}

					JSONArray seriesRow = new JSONArray();
					if (array2 instanceof JSONObject) {
						seriesRow.put(array2);
					} else {
						seriesRow = (JSONArray)array2;
					}
	
					int countPred = 0;
					int maxPred = 3;
					String otherVehicles = "";
					String arrivalTime = "";
					String firstVehicle = "";
					StringBuilder sb = new StringBuilder();
					int secondsToNext = -1;

					// Same three-slot rule as fetchPredictions: at most three direction blocks and
					// three matching predictions per stop, shared between the blocks.
					for (int j = 0; j < seriesRow.length() && j < maxPred; j++) {
						Object array3 = seriesRow.getJSONObject(j).get("prediction");
						JSONArray seriesRow2 = new JSONArray();
						if (array3 instanceof JSONObject) {
							seriesRow2.put(array3);
						} else {
							seriesRow2 = (JSONArray)array3;
						}
						for (int k = 0; k < seriesRow2.length(); k++) {
							if (countPred >= maxPred) {
								break;
							}
							JSONObject item = seriesRow2.getJSONObject(k);
							String secondsText = "";
							try {
								secondsText = item.getInt("seconds") + "";
							} catch (Exception ex) {
							}
							String dirId2 = "";
							try {
								dirId2 = item.getString("dirTag");
							} catch (Exception ex) {
							}
							if (!dirId2.equals(dirId)) {
								continue;
							}
							String vehicleId = "";
							try {
								vehicleId = item.get("vehicle").toString();
							} catch (Exception ex) {
							}
							int secondsTo;
		        	if (!secondsText.isEmpty()) {
		        		secondsTo = Integer.parseInt(secondsText);
		        	} else {
		        		secondsTo = -3;
		        	}
							String arrivalTime0 = "";
							// Predictions without a seconds value take a slot but add nothing to
							// otherVehicles. For example, vehicles 4012 at 420 s and 4020 at 900 s
							// after the first give "4012@7@@4020@15".
							if (secondsTo >= 0) {
								arrivalTime0 = formatArrivalTime(secondsTo);							
								// following vehicles as "vehicle@minutes", joined by "@@"
								if (countPred > 0) {
									if (!otherVehicles.isEmpty()) {
										otherVehicles += "@@";
									}
									if (vehicleId.isEmpty()) {
										vehicleId = "<Unknown>";
									}
									otherVehicles += vehicleId + "@" + (secondsTo / 60);
								}
							}
							// The first counted prediction supplies the vehicle, time and seconds
							// of the record; the later ones only feed otherVehicles.
							if (countPred == 0) {
								secondsToNext = secondsTo;
								firstVehicle = vehicleId;
								arrivalTime = arrivalTime0;
							}
							
							if (!sb.toString().isEmpty()) {
								sb.append("<br>");
							}						
							sb.append("");
							
							countPred++;
						}
					}
					
					// A stop that is missing from the route's stop list has sequence -1 and is
					// dropped.
					int sequenceNo = findStopSequence(stops, stopId);
					if (sequenceNo >= 0) {
						PredictionRecord prediction = new PredictionRecord(stopId, secondsToNext, arrivalTime, firstVehicle, sb.toString(), sequenceNo);
						if (!otherVehicles.isEmpty()) {
							prediction.otherVehicles = otherVehicles;
						}
						predictions.add(prediction);
					}
				}
				
				// Old entries for id are cleared only when there is something to replace them, so
				// an empty response keeps the previous estimates.
				if (predictions.size() > 0) {
					EstimateTimeInfo.clear(id);
				}
				// Records are ordered by PredictionComparator before filtering, so which stop
				// counts as "first" for a shared sequence depends on that order.
				Collections.sort(predictions, new PredictionComparator(this));
				String lastVehicle = "";
				HashSet vehiclesProcessed = new HashSet();
				HashSet sequencesProcessed = new HashSet();
				for (int i = 0; i < predictions.size(); i++) {
					// process shared stop: only print the first prediction
					PredictionRecord prediction = (PredictionRecord) predictions.get(i);
					// A sequence number is written once. A record is taken if its vehicle is the
					// one written just before it or a vehicle not yet seen, so a vehicle that
					// reappears after another vehicle is skipped.
					if (!sequencesProcessed.contains(prediction.sequenceNo)) 
					if (lastVehicle.equals(prediction.vehicleId) || !lastVehicle.equals(prediction.vehicleId) && !vehiclesProcessed.contains(prediction.vehicleId)) {
						String vehicle = prediction.vehicleId;
						// A vehicle id is passed only on its first written stop; later stops of
						// the same vehicle pass null.
						if (vehiclesProcessed.contains(vehicle)) {
							vehicle = null;
						}
						// For example, an already written vehicle with otherVehicles "4020@15" is
						// passed as "<>4020@15".
						if (prediction.otherVehicles != null) {
							vehicle = (vehicle == null ? "" : vehicle) + "<>" + prediction.otherVehicles;
						}
						EstimateTimeInfo.insertLondonEstimateTime(id, prediction.stopId, vehicle, prediction.arrivalTime, prediction.arrivalTime, prediction.secondsToArrival, prediction.predictionText);
						vehiclesProcessed.add(prediction.vehicleId);
						sequencesProcessed.add(prediction.sequenceNo);
						lastVehicle = prediction.vehicleId;
					}
				}				
				result = true;
			} else {
				if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			fetchSucceeded = responseCode == HttpURLConnection.HTTP_OK;
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds one predictionsForMultiStops query from all stops of route id, runs it through
	 * fetchLondonPredictions, and then marks progress. Any exception, including a stopId without
	 * "@@", is printed and false is returned without marking progress.
	 */
	@SuppressWarnings("unchecked")
	public boolean fetchStopPredictions(String id, HashMap progressMap, Object progressLock, String agency) {
		// The map and lock are kept in fields so that markProgress can use them; each call
		// replaces the values left by the previous call.
		this.progressMap = progressMap;
		this.progressLock = progressLock;
		boolean hasFinished = false;
		try {
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(id);
		
		HashMap locationIdMap = new HashMap(); // stopLocationId -> stopId
		StringBuilder stopQuery = new StringBuilder();
			for (Iterator it=stops.iterator(); it.hasNext();) {		
				StopInfo stop = (StopInfo) it.next();				
				// The part after the first "@@" is joined by "|" to the location id without its
				// three-character prefix. For example, stopId "1234_1@@41" and stopLocationId
				// "ttc1234" give "stops=41%7C1234".
				String zoneId = stop.stopId.split("@@")[1];
				String stopParam = "stops=" + URLEncoder.encode(zoneId + "|" + stop.stopLocationId.substring(3));
				if (!stopQuery.toString().isEmpty()) {
					stopQuery.append("&");
				}
				stopQuery.append(stopParam);
				// The keys here are full stopLocationIds, prefix included, which is the form
				// fetchLondonPredictions rebuilds from each stopTag.
				locationIdMap.put(stop.stopLocationId, stop.stopId);
			}
		hasFinished = fetchLondonPredictions(id, baseUrl + "/service/publicXMLFeed" + ApiVersionPath.suffix() + "?command=predictionsForMultiStops&a=" + agency + "&" + stopQuery.toString(), stops, locationIdMap);
		// Progress is marked whether or not the fetch succeeded, but only when both the map and
		// the lock were given.
		if (this.progressMap != null && this.progressLock != null) {
			markProgress(id);
		}
		return hasFinished;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasFinished;
	}

	/**
	 * Exports with the fixed agency string shown and always returns true.
	 */
	@SuppressWarnings("unchecked")
	public boolean exportRoutes(String destFolder, JSONObject stopObj, JSONObject routeStopObj, JSONObject directionInfoObj) {
		return exportRoutesForAgency(destFolder, stopObj, routeStopObj, directionInfoObj, "ttc");
	}

	/**
	 * Sets verbose, stores the agency for fetchRoutesAndStops, clears all accumulators, downloads
	 * the route list and the route configurations into two cache files in destFolder, and stores
	 * the three arrays under "result" in the given objects. It returns true even when downloads
	 * fail, and then the arrays may be empty.
	 */
	public boolean exportRoutesForAgency(String destFolder, JSONObject stopObj, JSONObject routeStopObj, JSONObject directionInfoObj, String agencyStr) {
		verbose = true;
		agency = agencyStr;
		// Fresh arrays and sets for every export, so repeated exports on one instance do not mix
		// results.
		this.routeStops = new JSONArray();
		this.stops = new JSONArray();
		this.directions = new JSONArray();
		this.seenStopIds = new HashSet();
		this.processedRouteIds = new HashSet();
		// Each download is written to these files and read back from them, so destFolder must be
		// writable.
		String routesFn = destFolder + "/AgencyRoute" + agency + ".json";
		String routeStopFn = destFolder + "/RouteStop" + agency + ".json";
		HashMap allRoutes = fetchRouteTitles(baseUrl + "/service/publicXMLFeed?command=routeList&a=" + agencyStr, routesFn);
		fetchRoutesAndStops(allRoutes, baseUrl + "/service/publicXMLFeed?command=routeConfig&terse&a=" + agencyStr, routeStopFn);

		try {
			stopObj.put("result", stops);
			routeStopObj.put("result", routeStops);
			directionInfoObj.put("result", directions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Direction tags already written to directions during the current export.
	 */
	HashSet processedRouteIds;
	HashMap progressMap;
	Object progressLock;

	/**
	 * Marks id as done by setting its value to 1, but only if the caller already put an entry for
	 * id in the map; other ids are left alone.
	 */
	public void markProgress(String id) {
		synchronized (progressLock) {
			Integer value = (Integer) progressMap.get(id);
			if (value != null) {
				progressMap.put(id, 1);				
			}
		}
	}

	/**
	 * Accumulators filled by fetchRoutesAndStops and handed out by exportRoutesForAgency.
	 */
	JSONArray routeStops, stops, directions;
	HashSet seenStopIds;

	/**
	 * Starts a DownloadThread and joins it, so the caller waits for the download. fetchXmlAsJson
	 * uses fetchSucceeded rather than the returned value.
	 */
	public boolean downloadAsync(String url, String fileToSaveTo) {
		DownloadThread t = new DownloadThread(this, url, fileToSaveTo);
		t.start();
		try {
			// If the waiting thread is interrupted, the trace is printed and the method returns
			// without waiting further.
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Downloads to routeStopFn and parses that file as UTF-8 XML. It returns null when
	 * fetchSucceeded is false after the download or when reading or parsing fails.
	 */
	public JSONObject fetchXmlAsJson(String baseUrl, String routeStopFn) {
		downloadAsync(baseUrl, routeStopFn);
		if (!fetchSucceeded) {
			return null;
		}
		JSONObject result = null;
		try {
			String contents = FileUtil.read(routeStopFn, "UTF-8");
			result = XML.toJSONObject(contents);
			if (verbose) {
				System.out.println(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns an empty map when the download or parse failed, since a null jsonObj or a missing
	 * body or route element throws and is caught here.
	 */
	public HashMap fetchRouteTitles(String baseUrl, String routesFn) {
		HashMap result = new HashMap();
		try {
				JSONObject jsonObj = fetchXmlAsJson(baseUrl, routesFn);
				result = collectRouteTitles(jsonObj.getJSONObject("body").getJSONArray("route"), result);
			} catch (Exception e) {
				e.printStackTrace(); 
		}
		return result;
	}

	/**
	 * Reads a vehicle-monitoring JSON response and maps id plus each StopPointRef to the set of
	 * PresentableDistance strings reported for it. Equal strings collapse in the set, and the URL
	 * is printed even when verbose is off.
	 */
	public HashMap fetchVehicleStopDistances(String id, String urlStr) {
		fetchSucceeded = false;
		HashMap result = new HashMap();
		URL obj;
		try {
			System.out.println("[BUS] Downloading ...." + urlStr);
			obj = new URL(urlStr);
			HttpURLConnection con;
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { //success
				InputStream in = con.getInputStream();
				InputStreamReader inR = new InputStreamReader(in);
				BufferedReader buf = new BufferedReader(inR);
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				while ( (line = buf.readLine()) != null) {
					stringBuilder.append(line);
				};
				buf.close();
				inR.close();
				in.close();
				
				if (verbose) System.out.println(stringBuilder.toString());
				JSONObject jsonObj = new JSONObject(stringBuilder.toString());
				// Its value is unused, but getString throws when ResponseTimestamp is missing,
				// which aborts parsing of the whole response.
				jsonObj.getJSONObject("Siri").getJSONObject("ServiceDelivery").getString("ResponseTimestamp");
				JSONArray deliveries = jsonObj.getJSONObject("Siri").getJSONObject("ServiceDelivery").getJSONArray("VehicleMonitoringDelivery");
				// Only the first delivery is read.
				if (deliveries.length() > 0) {
					JSONArray entries = deliveries.getJSONObject(0).getJSONArray("VehicleActivity");
					for (int i = 0; i < entries.length(); i++) {
						JSONObject item = entries.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
						// A vehicle without LineRef throws here and stops the loop, keeping only
						// the entries collected so far.
						item.getString("LineRef");
						String presentableDistance = "";
						String stopPointRef = "";
						try {
							presentableDistance = item.getJSONObject("MonitoredCall").getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
							stopPointRef = item.getJSONObject("MonitoredCall").getString("StopPointRef");
						} catch (Exception ex) {
						}
						// Vehicles missing either the stop reference or the distance are skipped.
						if (!stopPointRef.isEmpty() && !presentableDistance.isEmpty()) {
							// The id is put in front so that keys from different feeds stay apart;
							// for example, id "nyc" and stop "MTA_123" give key "nycMTA_123".
							stopPointRef = id + stopPointRef;
							HashSet existingDistances = (HashSet) result.get(stopPointRef);
							if (existingDistances == null) {
								existingDistances = new HashSet();
								existingDistances.add(presentableDistance);
								result.put(stopPointRef, existingDistances);
							} else {
								existingDistances.add(presentableDistance);
							}
						}
					}					
				}
			} else {
				if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			fetchSucceeded = responseCode == HttpURLConnection.HTTP_OK;

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
