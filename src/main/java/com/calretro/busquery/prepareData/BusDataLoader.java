/*
 * Downloads transit data over HTTP and turns it into records for the local stop and estimate
 * tables. updateArrivals takes a batch of route, stop and station triples and requests arrivals in
 * one call for the stops not fetched in the last minute. It caches the returned array per stop in
 * static maps shared by all instances, then hands each triple to insertEstimate, which writes one
 * estimate and, when the caller gave a subscriber map and lock, flags that triple.
 * fetchRouteConfig builds station, stop and route arrays from a downloaded route file, and
 * fetchVehicles groups vehicle ids by next stop and direction. Stored ids carry a three-character
 * prefix that the code strips with substring(3) before calling the API.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class BusDataLoader {
	public static final String BOM = "\ufeff";
  public static int batchSize = 50;
	/**
	 * Appended as the appID query parameter to the arrivals, route-config and vehicles request
	 * URLs.
	 */
	public static String appId = "YOUR_TRIMET_APP_ID";
	private static final String userAgent = "Mozilla/5.0";
	/**
	 * Read by downloadFileSync and fetchXmlAsJson; fetchVehicles clears it at the start of each
	 * call.
	 */
	public boolean downloadSucceeded = false;
	/**
	 * Keyed by prefixed stop id, holding the Date of the last successful arrivals fetch; being
	 * static, the one-minute throttle spans every loader instance.
	 */
	static HashMap arrivalFetchTimes = new HashMap();
	/**
	 * Keyed by prefixed stop id, holding the whole arrival array from that stop's last batch,
	 * which may include rows for other stops in the same batch.
	 */
	static HashMap arrivalCache = new HashMap();
	
  public boolean verbose = false;
	/**
	 * Prepended to raw location ids in fetchVehicles keys and used in the route-config file name.
	 */
	String idPrefix = "ptl";
	HashMap busCache = new HashMap();
	HashMap stopCache = new HashMap();
	HashMap routeStopCache = new HashMap();
	HashSet pendingStops = new HashSet();

	/**
	 * Adds deltaSeconds to the current time and keeps only the clock part, so 90 seconds after
	 * 14:05:30 gives "14:07"; any exception leaves the empty string.
	 */
	public String formatTimeAfter(int deltaSeconds)
	{
	  long deltaTime = deltaSeconds*1000;
	  Date d = new Date();
	  long maxAge = d.getTime() + deltaTime;

	  String ret = "";
    try {
      Date exp_date = new Date(maxAge);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
      String formattedDate=sdf.format(exp_date);
      ret = extractTime(formattedDate);
    } catch (Exception e) {      
    }
	  return ret;
	}

	/**
	 * Returns the response body with its line breaks dropped, or null on a non-200 reply or an I/O
	 * failure.
	 */
	public String fetchJson(String fetchUrl) {
		String ret = null;
		try {
			InputStream is = null;
			if (verbose) {
				System.out.println("[BUS] Downloading ...." + fetchUrl);
			}
			URL obj = new URL(fetchUrl);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				is = con.getInputStream();
				InputStreamReader in = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(in);
				String str;
				StringBuilder out = new StringBuilder();
				while ((str = br.readLine()) != null) {				
					out.append(str);
				}
				br.close();
				in.close();
				is.close();
				ret = out.toString();

			} else {
				if (verbose) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sorts the route's known stops into direction sets, then scans the arrivals for the first row
	 * on this route, at the parent stop and in a matching direction. It writes one estimate for
	 * that row and stops, so later rows for the same stop are ignored.
	 */
	public void insertEstimate(JSONArray arr, String routeId, String sid, String sparentId) {
		try {
			ArrayList stopInfoArr = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashSet goG0hash = new HashSet();
			HashSet goG1hash = new HashSet();
			Iterator iter = stopInfoArr.iterator();
			while (iter.hasNext()) {
				StopInfo info = (StopInfo) iter.next();
				if (info.goBack.equals("0")) {
					// goBack values other than "0" and "1" fall into neither set, and a stop in
					// neither set is never treated as one-direction.
					goG0hash.add(info.stopLocationId.substring(3));
				} else if (info.goBack.equals("1")) {
					goG1hash.add(info.stopLocationId.substring(3));
				}
			}

			// A sid such as "ptl9969_0" gives pointDir "0"; a sid with no underscore throws, and
			// the outer catch leaves nothing written.
			String sarr[] = sid.split("_");
			String pointDir = sarr[1];
			for (int i = 0; i < arr.length(); i++) {
				JSONObject object = arr.getJSONObject(i);
				String route = object.get("route").toString();
				String locid = object.get("locid").toString();
				if (route.equals(routeId.substring(3))) {
					// a stop served in only one direction needs no direction match
					boolean inG0 = goG0hash.contains(locid);
					boolean inG1 = goG1hash.contains(locid);
					boolean oneDirection = (inG0 && !inG1) || (inG1 && !inG0);
					String dir = object.get("dir").toString();
					String scheduled = "";
					String estimated = "";
					String status = "";
					String estimateTime = "";
					int estimateSeconds = 0;

					try {
						scheduled = object.get("scheduled").toString();
					} catch (Exception ex) {
						scheduled = "";
					}

					try {
						estimated = object.get("estimated").toString();
					} catch (Exception ex) {
						estimated = "";
					}

					try {
						status = object.getString("status");
					} catch (Exception ex) {
						status = "";
					}

					// Times are epoch milliseconds; the live estimate is used only when status is
					// exactly "estimated", otherwise the timetable time.
					if (status.equals("estimated")) {
						estimateTime = formatEpochTime(estimated);
						estimateSeconds = secondsUntil(estimated);
					} else {
						estimateTime = formatEpochTime(scheduled);
						estimateSeconds = secondsUntil(scheduled);
					}

					// An arrival an hour or more away is stored as -98 rather than as its seconds
					// count.
					if (estimateSeconds >= 3600) {
						estimateSeconds = -98;
					}

					// updateArrivals splits its input on "@", so a sid it passes never contains
					// "@"; an empty direction therefore matches only through the one-direction
					// rule.
					if (dir.isEmpty())
						dir = "@";
					if (oneDirection || dir.equals(pointDir)) {
					  // The batch array holds rows for every stop fetched together, so this check
					  // drops rows belonging to other stops.
					  if (locid.equals(sparentId.substring(3))) {
							EstimateTimeInfo.insertSingaporeEstimateTime(routeId, sid, "", estimateTime, estimateTime, estimateSeconds, null);
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Input items have the form route&stop&station and are joined with "@", the format
	 * updateArrivals splits.
	 */
	public static void main(String[] args) {
	  BusDataLoader loader = new BusDataLoader();
	  loader.verbose = true;
		HashMap vehicles = loader.fetchVehicles("ptl100");
		System.out.println(vehicles);

		ReadBusInfoDB.initialize("citydb/busportland", "En");
		loader.updateArrivals("ptl100&ptl9969&ptl9969_0@"+"ptl100&ptl10120&ptl10120_0", new HashMap(), new Object());
		EstimateTimeInfo.printEstimateTime();
	}
	
	/**
	 * expires is compared as epoch milliseconds; a time equal to now counts as not yet expired.
	 */
	public boolean isExpired(long expires) {
		try {
			Date d = new Date();
			if (d.getTime() > expires) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * lastUrl records the URL before "+" becomes "%20". The body is streamed to path, and true is
	 * returned only when a 200 reply was copied without an I/O error.
	 */
	public boolean downloadFile(String url, String path) {
	  lastUrl = url;
		url = url.replace("+", "%20");
		boolean downloadSucceeded = false;
		try {
			if (verbose) {
				System.out.println("[BUS] Downloading ...." + url);
			}
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				InputStream inputStream = con.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(path);
				byte[] buffer = new byte[8192];
				int bytesRead = -1;
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.close();
				downloadSucceeded = true;
				if (verbose) {
					System.out.println("File downloaded to " + path);
				}
			} else {
				if (verbose) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return downloadSucceeded;
	}

	/**
	 * subscribers and lock are stored by updateArrivals and used by markStopUpdated.
	 */
	HashMap subscribers = null;
	Object lock = null;

	/**
	 * Returns true when the whole pass finishes, even if no fetch was needed or the fetch failed;
	 * false only when an exception escapes.
	 */
	public boolean updateArrivals(String arrivalInputs, HashMap subscribers, Object lock) {
	  this.subscribers = subscribers;
		this.lock = lock;
		boolean ret = false;

		try {
			// collect the stops not fetched within the last minute

			String loopList[] = arrivalInputs.split("@");			 
			// A set, so a stop shared by several routes in the batch is requested once.
			HashSet fetchList = new HashSet();
			for (String item: loopList) {
					String arr[] = item.split("&");
					String stopId = arr[1];

					Date lastFetchTime = (Date) arrivalFetchTimes.get(stopId);

					boolean needToFetch = false;
					if (lastFetchTime == null) needToFetch = true;

					if (!needToFetch) {
						// With a fetch at 10:00:00, a call at 10:00:45 gives 45000 ms, under
						// 60000, so the cached array is reused.
						long epoch = 60 * 1000;
						Date nowDate = new Date();
						long dd = nowDate.getTime() - lastFetchTime.getTime();
						if (dd >= epoch) {
							needToFetch = true;
						}
					}

					if (needToFetch) {
						fetchList.add(stopId);
					}
			}									

			StringBuilder sb = new StringBuilder();
			for (Iterator iter = fetchList.iterator(); iter.hasNext();) {
					String stopId = (String) iter.next();
					if (!sb.toString().isEmpty()) sb.append(",");
					// Prefixes are stripped and ids joined with commas, so "ptl9969" and
					// "ptl10120" become "9969,10120".
					sb.append(stopId.substring(3));					
			}

			if (!sb.toString().isEmpty()) {
				String fetchUrl = ApiEndpoints.getPrefix(0) + "developer.trimet.org/ws/v2/arrivals" + ApiVersionPath.suffix() +
						"?json=true&locIDs=" + sb.toString() + "&appID=" + appId;

				String sarr = fetchJson(fetchUrl);
				// Fetch times are stored only after a reply, so a failed request is retried on the
				// next call instead of being throttled.
				if (sarr != null) {
					JSONObject jobj = new JSONObject(sarr);
					JSONArray arr = jobj.getJSONObject("resultSet").getJSONArray("arrival");
					// Every stop in the batch gets the same full array; insertEstimate filters it
					// by locid.
					for (Iterator iter = fetchList.iterator(); iter.hasNext();) {
						String stopId = (String) iter.next();
						arrivalFetchTimes.put(stopId, new Date());
						arrivalCache.put(stopId, arr);
					}
				}
			}

			// handle the loop
			for (String item: loopList) {
					String arr[] = item.split("&");
					String routeId = arr[0];
					String stopId = arr[1];
					String sid = arr[2];
					// Null only for a stop that has never been fetched successfully, in which case
					// the triple is skipped.
					JSONArray r = (JSONArray) arrivalCache.get(stopId);
					if (r != null) {
						insertEstimate(r, routeId, sid, stopId);
						// Subscribers are flagged only when both the map and the lock were
						// supplied.
						if (this.subscribers != null && this.lock != null) {
							markStopUpdated(item);
						}
					}
			}			

			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Accumulators that fetchRouteConfig resets on each call before filling them.
	 */
	JSONArray stopRecords;
	JSONArray stationRecords;
	JSONArray routeRecords;
	HashSet routeStopIds;
	HashSet stationIds;

	/**
	 * The download result is ignored and the file at path is read regardless, so a file from an
	 * earlier run is parsed if the request fails. The method always returns true.
	 */
	public boolean fetchRouteConfig(String directory, JSONObject stationJson, JSONObject stopJson, JSONObject routeJson) {
		stopRecords = new JSONArray();
		stationRecords = new JSONArray();
		routeRecords = new JSONArray();
		routeStopIds = new HashSet();
		stationIds = new HashSet();

		String path = directory + "/RouteStop" + idPrefix + ".json";
		String fetchUrl = ApiEndpoints.getPrefix(1) + "developer.trimet.org/ws/V1/routeConfig?stops=4" + "&appID=" + appId + "&dir=true&json=true";
		downloadFile(fetchUrl, path);
		try {
			String s = FileUtil.read(path, "UTF-8");
			JSONObject jobj = new JSONObject(s);
			JSONArray arr = jobj.getJSONObject("resultSet").getJSONArray("route");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject object = arr.getJSONObject(i);
				String route = object.get("route").toString();
				String routeId = object.get("id").toString();
				// Commas in descriptions become spaces, so stored names never contain commas.
				String desc = object.get("desc").toString().replace(",", " ");
				// The "route-" prefix is removed, so route "9" with desc "9-Powell Blvd" gives the
				// name "9 Powell Blvd".
				String sx = route + "-";
				desc = desc.replace(sx, "");
				String rname = route + " " + desc;
				JSONArray dirArr = object.getJSONArray("dir");
				String dir1 = "";
				String dir1name = "";
				String dir0 = "";
				String dir0name = "";
				boolean stopAvailable = false;
				int c1 = 0;
				for (int j = 0; j < dirArr.length(); j++) {
					JSONObject darr = dirArr.getJSONObject(j);
					String desc1 = darr.getString("desc").replaceAll("^To ", "");
					String did = darr.get("dir").toString();
					if (did.equals("0")) {
						dir0 = desc1;
					} else if (did.equals("1")) {
						dir1 = desc1;
					}
					JSONArray sarr = null;
					try {
						sarr = darr.getJSONArray("stop");
					} catch (Exception ex) {						
					}

					if (sarr != null) {
					  // Direction 1 sequence numbers continue after direction 0's count: with 10
					  // stops in direction 0, the first direction-1 stop gets 11. This holds only
					  // when direction 0 comes first in the array; otherwise c1 is still 0.
					  if (did.equals("0")) c1 = sarr.length();
						for (int k = 0; k < sarr.length(); k++) {
							JSONObject stop = sarr.getJSONObject(k);
							String stopid = stop.get("locid").toString();
							String name = stop.getString("desc");
							name = name.replace(",", " ");
							String lat = stop.get("lat").toString();
							String lng = stop.get("lng").toString();
							String sdir = stop.get("dir").toString();
							String sfx = "";
							if (!sdir.isEmpty()) {
								sfx = sdir.substring(0, 1);
							}
							// The first stop of each direction is a fallback endpoint name,
							// replaced below when that direction has a non-empty description.
							if (k == 0 && did.equals("0")) {
								dir1name = name;
							}
							if (k == 0 && did.equals("1")) {
								dir0name = name;
							}
							int kk = k+1;
							if (did.equals("1")) kk += c1;
							String seqNo = String.valueOf(kk);

							JSONObject record = new JSONObject();
							record.put("goBack", did);
							record.put("seqNo", seqNo);
							record.put("routeId", routeId);
							record.put("stationNameZh", name);
							// Built as locid_dir, the same sid shape that insertEstimate splits on
							// "_".
							record.put("stationId", stopid + "_" + did);
							record.put("longitude", lng);
							record.put("latitude", lat);
							record.put("stopLocationId", stopid);
							record.put("stationEn", name);
							stopRecords.put(record);

							// stationIds lives for the whole call, so a stop served by several
							// routes or directions yields one station record.
							if (!stationIds.contains(stopid)) {
								JSONObject stationRecord = new JSONObject();
								stationRecord.put("id", stopid);
								stationRecord.put("lon", lng);
								stationRecord.put("lat", lat);
								stationRecord.put("name", name);
								stationRecord.put("english", name);
								stationRecords.put(stationRecord);
								stationIds.add(stopid);
							}

							stationIds.add(stopid);

							stopAvailable = true;
						}

					} else {						
						System.err.println("Not Stop: " + rname + " " + did + " " +desc1);
					}
				}

				// A route whose directions all lack a stop array produces no route record.
				if (stopAvailable)
				{
					if (!dir1.isEmpty()) dir1name = dir1;
					if (!dir0.isEmpty()) dir0name = dir0;
					JSONObject record = new JSONObject();
					record.put("routeId", routeId);
					record.put("name", rname);
					record.put("departure", dir1name);
					record.put("destination", dir0name);
					record.put("english", rname);
					record.put("departureen", dir1name);
					record.put("destinationen", dir0name);
					routeRecords.put(record);
				}
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}

		try {
			// Runs even after a parse failure, so callers get whatever records were collected
			// before it.
			stationJson.put("result", stationRecords);
			stopJson.put("result", stopRecords);
			routeJson.put("result", routeRecords);
		} catch (JSONException e) {			
			e.printStackTrace();
		}

		return true;
	}

	public String lastUrl = "";
	public String lastSource = "";

	/**
	 * Characters 11 to 15 of a "yyyy MM dd HH:mm:ss" string are the hour and minute. A non-empty
	 * string shorter than 16 throws, which the callers catch.
	 */
	public String extractTime(String s) {
		String ret = "";
		if (!s.isEmpty()) {			
			ret = s.substring(11, 16);
			return ret;
		}
		return ret;
	}

	/**
	 * If the join is interrupted, the method returns without waiting, with the field's value at
	 * that moment.
	 */
	public boolean downloadFileSync(String url, String path) {		
	  BusDataDownloadThread thread = new BusDataDownloadThread(this, url, path);		
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return downloadSucceeded;
	}

	/**
	 * Returns null when the flag is false after the download, and also when reading or parsing the
	 * XML throws.
	 */
	public JSONObject fetchXmlAsJson(String url, String path) {	
	  downloadFileSync(url, path);
	  
	  if (!downloadSucceeded) {
		return null;
	  }

		JSONObject jobj = null;
		try {
			String xml = FileUtil.read(path, "UTF-8");
			jobj = XML.toJSONObject(xml);
			if (verbose) {
				System.out.println(jobj);
			}
						
		} catch (Exception ex) {
		  ex.printStackTrace();			
		}
		return jobj;
	}

	/**
	 * Synchronizes on the caller's lock, so other code reading the map must use the same object.
	 * Only items already present are set to 1; absent items are not added.
	 */
	public void markStopUpdated(String item) {
		synchronized (lock) {
			Integer integer = (Integer) subscribers.get(item);
			if (integer != null) {
				subscribers.put(item, 1);
			}
		}
	}

	/**
	 * Epoch milliseconds in, whole seconds out: a time 90 s ahead gives 90 and a past time gives
	 * 0. Non-numeric input throws NumberFormatException.
	 */
	public int secondsUntil(String epoch) {
		Date currDate = new Date();
		int sec = (int) ((Long.parseLong(epoch) - currDate.getTime()) / 1000);
		if (sec < 0) sec = 0;
		return sec;
	}

	/**
	 * stopId without its prefix is the direction tag to match, and stopIdRaw is sent as the feed's
	 * r parameter. Only predictable vehicles with that exact dirTag are returned.
	 */
	public ArrayList fetchVehicleLocations(String stopId, String stopIdRaw)
	{
		ArrayList ret = new ArrayList();

		String dirFilter = stopId.substring(3);
		String fetchUrl = ApiEndpoints.getPrefix(0) + "webservices.nextbus.com/service/publicXMLFeed" + ApiVersionPath.suffix() + "?command=vehicleLocations&a=ttc&r=" + stopIdRaw + "&t=0";
		
		try {
			InputStream is = null;
			if (verbose) {
				System.out.println("[BUS] Downloading ...." + fetchUrl);
			}
			URL url = new URL(fetchUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				is = con.getInputStream();
				InputStreamReader in = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(in);
				String str;
				StringBuilder out = new StringBuilder();
				while ((str = br.readLine()) != null) {				
					out.append(str);
				}
				br.close();
				in.close();
				is.close();
				String sret = out.toString();
				JSONObject jobj = XML.toJSONObject(sret);
						
				if (verbose) {
					System.out.println(jobj);
				}

				Object o = null;
				try {
					o = jobj.getJSONObject("body").get("vehicle");
				} catch (Exception e) {					
				}

				if (o == null)
					return ret;

				JSONArray jarr = new JSONArray();
				// XML.toJSONObject yields a single object for one vehicle element and an array for
				// several, so both shapes are normalised to an array.
				if (o instanceof JSONObject) {
					jarr.put(o);
				} else {
					jarr = (JSONArray) o;
				}

				for (int i = 0; i < jarr.length(); i++) {
					JSONObject item = jarr.getJSONObject(i);
					double lng = 0;
					double lat = 0;
					String id = "";
					try {
						lng = item.getDouble("lon");
						lat = item.getDouble("lat");
						id = item.get("id").toString();
					} catch (Exception ex) {
						continue;
					}

					Boolean predict = false;
					try {
						predict = item.getBoolean("predictable");
					} catch (Exception ex) {
					}

					if (predict) {
					  String dir = "";
						try {
							dir = item.getString("dirTag");
						} catch (Exception ex) {
						}

						if (!dir.isEmpty()) {
							if (dir.isEmpty() || dir.equals(dirFilter)) {
								BusLocationInfo v_info = new BusLocationInfo(id, lat, lng, 0, "", "");
								ret.add(v_info);
							}
						}
					}
				}

			} else {
				if (verbose) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
			}
			con.disconnect();
			downloadSucceeded = true;			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Converts epoch milliseconds to "HH:mm" in the default time zone; input that is not numeric
	 * gives the empty string.
	 */
	public String formatEpochTime(String epoch) {
		String ret = "";
		try {
			Date exp_date = new Date(Long.parseLong(epoch));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			String formattedDate = sdf.format(exp_date);
			ret = extractTime(formattedDate);
		} catch (Exception e) {
		}
		return ret;
	}
	
  /**
   * Maps prefix + nextLocID + "_" + direction to a set of vehicle ids, so vehicle 3001 heading to
   * stop 9969 in direction 0 lands under "ptl9969_0". Missing fields stay empty, so such rows land
   * under keys with empty parts.
   */
  public HashMap fetchVehicles(String routeId) {
    downloadSucceeded = false;
    HashMap hash = new HashMap();
	try {
		String fetchUrl = ApiEndpoints.getPrefix(0) + "developer.trimet.org/ws/v2/vehicles?routes=" + routeId.substring(3) + "&appID=" + appId;
		if (verbose) {
			System.out.println("[BUS] Downloading ...." + fetchUrl);
		}
		URL obj = new URL(fetchUrl);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("accept", "application/json");
		con.setRequestProperty("User-Agent", userAgent);
		int responseCode = con.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) { // success
		  InputStream is = con.getInputStream();
		  InputStreamReader in = new InputStreamReader(is);
		  BufferedReader br = new BufferedReader(in);
		  String str;
		  StringBuilder out = new StringBuilder();
		  while ((str = br.readLine()) != null) {				
		  	out.append(str);
		  }
		  br.close();
		  in.close();
		  is.close();
          if (verbose) {
		    System.out.println(out.toString());
		  }
		  JSONObject jobj = new JSONObject(out.toString());

  	      JSONArray arr = null;
		  try {
                arr = jobj.getJSONObject("resultSet").getJSONArray("vehicle");
		  } catch (Exception ex) {			
          }

		  // This early return skips the flag update below, so downloadSucceeded stays false when
		  // the reply has no vehicle array.
		  if (arr == null) return hash;
		  for (int i = 0; i < arr.length(); i++) {
			JSONObject object = arr.getJSONObject(i);
			String vehId = "";
			String locId = "";
			String dir = "";
			try {
				vehId = object.get("vehicleID").toString();
				locId = object.get("nextLocID").toString();
				dir = object.get("direction").toString();
				boolean expired = false;
				try {
					// A missing or unreadable expires field leaves expired false, so the vehicle
					// is kept.
					expired = isExpired(object.getLong("expires"));
				} catch (Exception ex) {
				}
				if (expired)
					continue;
			} catch (Exception ex) {
			}

			String loc = idPrefix + locId + "_" + dir;
			HashSet hs = (HashSet) hash.get(loc);
			if (hs == null) {
				hs = new HashSet();
				hs.add(vehId);
				hash.put(loc, hs);
			} else {
				hs.add(vehId);
			}
		  }
		} else {
			if (verbose) {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
		}
		con.disconnect();
		downloadSucceeded = responseCode == HttpURLConnection.HTTP_OK;
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return hash;
  }
}
