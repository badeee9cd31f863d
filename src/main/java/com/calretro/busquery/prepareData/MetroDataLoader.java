/*
 * Pulls route, run, stop, prediction and vehicle data from the api.metro.net agencies endpoints
 * and turns it into JSON tables and estimate entries. Static data goes through buildAgencyData. It
 * resets the shared routes, stops and routeStops arrays and their id sets, then chains the agency
 * list, per-agency routes and per-route runs. Each of these is fetched into a temp file by
 * loadJsonObject or loadJsonArray and then parsed. Live data goes through fetchStopPredictions,
 * fetchVehicles and fetchVehicleMonitoring, which read the HTTP body directly. The public
 * downloaded flag carries the outcome of the last request between these calls.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroDataLoader {

	public static final String UTF8_BOM = "\ufeff";

	/**
	 * Accumulators for the generated tables. They are null until buildAgencyData creates them, so
	 * parseRouteStops and fetchRouteRuns need that call first.
	 */
	JSONArray routeStops;
	JSONArray stops;
	JSONArray routes;
	/**
	 * Route ids already written to routes, so a route reached twice is emitted once.
	 */
	HashSet routeIds;
	/**
	 * Shared map and its monitor, both supplied by fetchStopPredictions; markUsed reads them under
	 * the lock.
	 */
	HashMap predictionCounts;
	Object lock;

	/**
	 * Stop ids already written to stops, so a stop served by many runs becomes one stop row.
	 */
	HashSet stopIds;
	
	/**
	 * Set false at the start of fetchPredictions and fetchVehicleMonitoring, and true once a
	 * request completes whatever its status code; an exception leaves it false. loadJsonObject and
	 * loadJsonArray read it after the download thread ends.
	 */
	public boolean downloaded = false;
	public boolean debug = false;
	/**
	 * Used by buildAgencyData to build its cache file names.
	 */
	String agencyPrefix = "lam";
	
	HashMap routeNames = new HashMap();
	HashMap stopNames = new HashMap();
	HashMap runNames = new HashMap();
	HashSet seenIds = new HashSet();
	/**
	 * The URL as handed to downloadToFile, before its plus signs are replaced.
	 */
	public String lastUrl = "";
	public static int limit = 50;
	/**
	 * Loads the database, fetches predictions for route 78 at stop 03935 with bestDriver
	 * los03102@92_216_1, prints the stored estimates, then fetches vehicles on route 92.
	 */
	public static void runDemo(String[] args)
	{
		MetroDataLoader loader = new MetroDataLoader();
		loader.debug = true;
		ReadBusInfoDB.initialize("citydb/buslosangel", "En");
		loader.fetchStopPredictions("los78&los03935&los03102@92_216_1",new HashMap(),new Object());
		EstimateTimeInfo.printEstimateTime();
		loader.fetchVehicles("los92");
			
	}
	
	public MetroDataLoader()
	{

	}
	
	/**
	 * Formats now plus the given seconds as HH:mm; at 14:00:00 with 300 seconds it returns 14:05.
	 * Any failure gives an empty string.
	 */
	public String arrivalTimeAfter(int seconds)
	{
		Date now = new Date();
		long fisrtTime = now.getTime()+seconds*1000;
		String arrivalTime = "";
		try{
			Date arrival = new Date(fisrtTime);
			String timeStr = new SimpleDateFormat( "yyyy MM dd HH:mm:ss" ).format(arrival);
			arrivalTime = extractHourMinute(timeStr);
		}
		catch(Exception e)
		{}
		return arrivalTime;
	}
	
	/**
	 * In the yyyy MM dd HH:mm:ss layout, characters 11 to 15 are HH:mm. An empty input returns
	 * empty, and any input shorter than 16 characters throws.
	 */
	public String extractHourMinute(String timeStr)
	{
		String result = "";
		if(!timeStr.isEmpty())
		{
			result = timeStr.substring(11, 16);
		}
		return result;
	}
	/**
	 * Returns the id field of each object in order. A null array gives an empty list, and a bad
	 * item ends the loop while keeping the ids gathered so far.
	 */
	public ArrayList collectIds(JSONArray items)
	{
		ArrayList ids = new ArrayList();
		
		if(items==null)
			return ids;
		try {
			
			int i = 0;
			while(i<items.length())
			{
				JSONObject item = items.getJSONObject(i);
				ids.add(item.getString("id"));
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(debug)
			System.out.println(ids);
		return ids;
	}
	public HashMap putRoutes(String secondaryId,JSONArray items,HashMap table)
	{
		
		
		if(items==null)
			return table;
		try {
			
			int i = 0;
			while(i<items.length())
			{
				JSONObject item = items.getJSONObject(i);
				String id = item.getString("id");
				String name = item.getString("display_name");
				String exist = (String) table.get(id);
				if(exist!=null)
				{
					System.err.println("Duplicate RouteID:"+id);
				}
				else  
				{
					table.put(id, secondaryId+"@@"+name);
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(debug)
			System.out.println(table);
		return table;
	}
	
	
	public HashMap fetchRoutesForAgencies(ArrayList agencies,String agenciesUrl,String agencyRouteFile)
	{
		HashMap routes = new HashMap();
		
		
		try {
			Iterator i = agencies.iterator();
			while(i.hasNext())
			{
				String agencyName = (String) i.next();
				JSONObject agencyRoutes = loadJsonObject(agenciesUrl +URLEncoder.encode(agencyName) +"/routes",agencyRouteFile);
				if(agencyRoutes == null)
				{
					System.err.println("No routes of agency "+agencyName);
					continue;
				}
				JSONArray routeItems = agencyRoutes.getJSONArray("items");
				putRoutes(agencyName,routeItems,routes);
			}
			
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return routes;
		
		
	}


/**
 * Appends one routeStops row per stop in the run, plus a stops row for each stop id not seen
 * before. goBack is the run index and seqNo the stop's position, and stationId id@runId keeps the
 * same stop apart across runs. Commas are stripped from names. A stop with no id is logged and
 * skipped, though it still uses up a seqNo.
 */
public void parseRouteStops(String secondaryId,int runIndex,JSONObject rr,String routeRun)
{
	if(rr==null)
		return;
	try {
		JSONArray stopsForRun = rr.getJSONArray("items");
		int j = 0;
		while(j<stopsForRun.length())
		{
			JSONObject stop = stopsForRun.getJSONObject(j);
			
			String name = stop.getString("display_name").replace(",", "");
			String lat = stop.get("latitude").toString();
			String lon = stop.get("longitude").toString();
			String id = "";
			try
			{
				id = stop.getString("id");
			}
			catch(Exception e)
			{
				System.err.println("No stopid in route:"+secondaryId+" "+name);
				j++;
				continue;
			}
			
			
			
			
			JSONObject routeStopObj = new JSONObject();
				
			routeStopObj.put("goBack",runIndex);
			routeStopObj.put("seqNo",j);
			routeStopObj.put("routeId",secondaryId);
			routeStopObj.put("stationNameZh",name);
			routeStopObj.put("stationId",id+"@"+routeRun);
			routeStopObj.put("longitude",lon);
			routeStopObj.put("latitude",lat);
			routeStopObj.put("stopLocationId",id);
			routeStopObj.put("stationEn", name);
			
			routeStops.put(routeStopObj);
				
			if(!stopIds.contains(id))
			{
				JSONObject stopData = new JSONObject();
				stopData.put("id", id);
				stopData.put("lon", lon);
				stopData.put("lat", lat);
				stopData.put("name", name);
				stopData.put("english", name);
				stops.put(stopData);
				stopIds.add(id);
			}
			
		
			j++;
		} 
			
	
	} catch (Exception e) {
		e.printStackTrace();
	}

	
}
	

	/**
	 * For each route from fetchRoutesForAgencies, cleans its name, loads its runs and then each
	 * run's stop list, feeding parseRouteStops. A route with at least one run that has stops gets
	 * one routes row. agencyRouteFile is used as a base name here.
	 */
	public void fetchRouteRuns(HashMap routes,String agenciesUrl,String agencyRouteFile)
	{
		try {
			Set entries = routes.keySet();
		
			Iterator i = entries.iterator();
			while(i.hasNext())
			{
				String routeid = (String) i.next();
				
				String combo = (String) routes.get(routeid);
				String[] s = combo.split("@@");
				String agencyName = s[0];
				String routeName = s[1];
				
				// Strips commas, then a leading id (with or without " - ") and a trailing "(id)".
				// For route 20, both "20 - Foo" and "Foo (20)" give "Foo".
				routeName = routeName.replace(",", "").trim();
				if(routeName.startsWith(routeid+" - "))
				{
					routeName = routeName.substring(routeid.length()+3);
				}
				else if(routeName.startsWith(routeid))
				{
					routeName = routeName.substring(routeid.length());
				}
				if(routeName.endsWith("("+routeid+")"))
				{
					routeName = routeName.replace("("+routeid+")", "").trim();
				}
				JSONObject routeRuns = loadJsonObject(agenciesUrl +URLEncoder.encode(agencyName).replace("+", "%20")+"/routes/"+URLEncoder.encode(routeid).replace("+", "%20")+"/runs",agencyRouteFile);
				if(routeRuns == null)
				{
					System.err.println("No runs of route "+routeid);
					continue;
				}
				JSONArray runItems = routeRuns.getJSONArray("items");
				int j = 0;
				// Runs A then B yield destination A and departure B; a single run leaves the
				// departure empty.
				String departureName = "";
				String destinationName = "";
				int validRun = 0;
				while(j<runItems.length())
				{
					JSONObject rrRun = runItems.getJSONObject(j);
					String runId = rrRun.getString("id");
				
					String departure = departureName;
					
					String name = rrRun.getString("display_name").replace(",", "");
					if(name.startsWith(routeid+" - "))
					{
						name = name.substring(routeid.length()+3);
					}
					else if(name.startsWith(routeid))
					{
						name = name.substring(routeid.length());
					}
					departureName = name;
					// the first run names the destination, the last later run the departure
					if(j==0)
					{
						destinationName  = name;
						departureName = departure;
					}
					
					String url = ApiEndpoints.getPrefix(0)+"api.metro.net/agencies/"+agencyName+"/routes/"+URLEncoder.encode(routeid).replace("+","%20")+"/runs/"+URLEncoder.encode(runId).replace("+", "%20") +"/stops";
					
					// Each run's stops go to their own file: the base name with the run index
					// appended.
					JSONObject rr = loadJsonObject(url,agencyRouteFile+j);
					if(rr==null)
					{
						System.err.println("no routestops Route-RunId:"+routeid+" "+runId+" "+url);
					}
					else
					{
						
						// The run index j becomes goBack for every stop of this run.
						parseRouteStops(routeid,j,rr,runId);
						validRun++;
					}
					j++;
				}
					
				// A route whose every run failed to load adds no routes row.
				if(validRun >0)
				{
					if(!routeIds.contains(routeid))
					{
						JSONObject routeObj = new JSONObject();
						routeObj.put("routeId", routeid);
						routeObj.put("name", routeid);
						routeObj.put("departure", departureName);
						// destination joins the run-0 name and the cleaned route name with @@,
						// while destinationen holds only the run name.
						routeObj.put("destination", destinationName+"@@"+routeName);
						routeObj.put("english", routeid);
						routeObj.put("departureen", departureName);
						routeObj.put("destinationen", destinationName);
						
						this.routes.put(routeObj);
		
						routeIds.add(routeid);
					}
				}
				
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	
	

	
	
	/**
	 * Downloads predictions for one stop and builds a text block from the first three arrivals,
	 * then stores it with EstimateTimeInfo under the query station and bestDriver. vehicleCode is
	 * the three-part code from fetchStopPredictions. bestDriver is its third part; the text after
	 * its @ names the run to keep for los80 codes.
	 */
	public void fetchPredictions(String vehicleCode,String agencyPrefix,String url,String bestDriver)
	{

		downloaded = false;
		

		try {
			if(debug)
			System.out.println("[BUS] Downloading ...."+url);
			
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	 
			con.setRequestMethod("GET");
	 
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", USER_AGENT);
	 
			int responseCode = con.getResponseCode();
		
			if (responseCode == HttpURLConnection.HTTP_OK) {

				InputStream is = con.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader r = new BufferedReader(isr);
				StringBuilder buf = new StringBuilder();
				while (true) {
					String line = r.readLine();
					if (line == null) {
						break;
					}
					buf.append(line);
				}
				r.close();
				isr.close();
				is.close();
				
				if(debug)
					System.out.println(buf.toString());
				
				String baseQueryStation = "";
				// A three-part code first writes an entry with estimate -1 for queryStation and
				// otherStation. A code of any other shape leaves baseQueryStation empty.
				if(vehicleCode.split("&").length == 3){
					String queryStation = vehicleCode.split("&")[0];
					String otherStation = vehicleCode.split("&")[2];
					EstimateTimeInfo.insertSingaporeEstimateTime(queryStation, otherStation, null, null, null, -1, null);
					
					baseQueryStation = queryStation;
				}
				// For "los03102@92_216_1" the run code is "92_216_1". Without an @ it stays empty,
				// and no run filtering happens.
				String[] bd = bestDriver.split("@");
				String bestDriverCode = "";
				if(bd.length>1)
				{
					bestDriverCode = bd[1];
				}
				
				
				JSONArray routes1 = new JSONObject(buf.toString()).getJSONArray("items");
				String timeString = "";
				int bestEstimate = -1;
				
				StringBuilder estimated = new StringBuilder();
				int count = 1;
				int kept = 0;
				// Only the first three predictions are examined, even when some of them are
				// filtered out by run.
				for(int i =0;i<routes1.length()&&i<3;i++)
				{
					JSONObject item = routes1.getJSONObject(i);
					
					String seconds = "";
					try {
						seconds = item.getInt("seconds")+"";
					} catch (Exception e) {

					}
					
					String gobackId = "";
					try
					{
						gobackId = item.getString("run_id");
					}
					catch(Exception e)
					{
						
					}
					// for "los80" codes only predictions of the requested run are kept
					boolean isLA80 = vehicleCode.startsWith("los80");
					if(!bestDriverCode.isEmpty() && isLA80 && !gobackId.equals(bestDriverCode))
					{
						continue;
					}
					
					// -3 marks a prediction without seconds. It still counts as kept and can set
					// bestEstimate, but it adds no text.
					int sec = -3;
					if(!seconds.isEmpty())
					{
						sec = Integer.parseInt(seconds);
					}
					String arrivalTime = "";
					String syntax = "";
					// 45 s gives "< 1 min". 300 s gives "5 min" as the first line; on a later kept
					// prediction it gives "nextN: 5 min", where count has risen once per earlier
					// timed prediction, so the second timed one shows next2.
					if(sec>=0)
					{
						arrivalTime = arrivalTimeAfter(sec);
						if(sec<=60)
						{
							syntax = "\u25CF "+"< 1 min";
						}
						else
						{
							
							if(kept==0)
							{
								// Rounded to the nearest minute: 90 s becomes 2 min.
								syntax = "\u25CF "+Math.round(sec/60.0)+" min";
							}
							else
							{
								syntax = "\u25CF next"+count+": "+Math.round(sec/60.0)+" min";
							}
							
						}
						if(!arrivalTime.isEmpty())
						{
							syntax = syntax + " (Arrival at "+arrivalTime+")";
						}	
						count++;
					}
					
					// The first kept prediction, timed or not, supplies bestEstimate and
					// timeString.
					if(kept==0)
					{
						bestEstimate = sec;
						timeString = arrivalTime;
					}
					kept++;
					if(syntax.isEmpty())
					{
						continue;
					}
					if(!estimated.toString().isEmpty())
					{
						estimated.append("\n");
					}
					estimated.append(syntax);
				
				}
								
				// Stored under baseQueryStation, which stays empty unless the code had three
				// parts.
				EstimateTimeInfo.insertSingaporeEstimateTime(baseQueryStation, bestDriver, null, timeString, timeString, bestEstimate,estimated.toString());
				System.out.println(vehicleCode+"..."+estimated);
			}
			else
			{
				if(debug)
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			// Reached after any status code; JSON or I/O errors jump to the catches and leave
			// downloaded false.
			downloaded = true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies the body of a GET to outputFilePath in 8 KB chunks and returns true only for HTTP
	 * 200. Plus signs in the URL become %20. Other statuses and I/O errors return false.
	 */
	public boolean downloadToFile(String aurl, String outputFilePath) {
		boolean success = false;
		lastUrl = aurl;
		String url = aurl.replace("+", "%20");
		
		try {

			if(debug)
			System.out.println("[BUS] Downloading ...."+url);
			
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	 
			con.setRequestMethod("GET");
	 
			con.setRequestProperty("User-Agent", USER_AGENT);
	 
			int responseCode = con.getResponseCode();
		
		
			if (responseCode == HttpURLConnection.HTTP_OK) {

				InputStream is = con.getInputStream();
				FileOutputStream os = new FileOutputStream(
						outputFilePath);
				byte[] buffer = new byte[8192];
				int read;
				while (true) {
					read = is.read(buffer);
					if (read <= 0) {
						break;
					}
					os.write(buffer, 0, read);
				}
				os.close();
				is.close();
				success = true;

				if(debug)
				System.out.println("File downloaded to "+outputFilePath);

			}
			else
			{
				if(debug)
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}	
	
	/**
	 * Splits "los78&los03935&los03102@92_216_1" into query, reference and other codes. The first
	 * three letters are the agency prefix; the rest of the query and reference codes give route 78
	 * and stop 03935 in the URL. Codes starting with los8 use the rail agency. Returns false only
	 * when the code does not have three parts.
	 */
	public boolean fetchStopPredictions(String vehicleCode,HashMap predictionCounts,Object lock)
	{
		this.predictionCounts = predictionCounts;
		this.lock = lock;
		String[] vehicleCodes = vehicleCode.split("&");
		if(vehicleCodes.length != 3){
			return false;
		}
		String queryStation = vehicleCodes[0];
		String referenceStation = vehicleCodes[1];
		String otherStation = vehicleCodes[2];

		String agencyPrefix = queryStation.substring(0,3);

		String stationID = queryStation.substring(3);
		String referenceStationID = referenceStation.substring(3);
		
		String agencyName = "lametro";
		if(queryStation.startsWith("los8"))
		{
			agencyName = "lametro-rail";
		}
		String url = ApiEndpoints.getPrefix(0)+ "api.metro.net/agencies/"+agencyName+"/routes/"+ URLEncoder.encode(stationID).replace("+", "%20")+"/stops/"+URLEncoder.encode(referenceStationID).replace("+", "%20")+"/predictions";
		fetchPredictions(vehicleCode, agencyPrefix, url,otherStation);
		
		// markUsed runs only when both the map and its lock were passed.
		if(this.predictionCounts != null && this.lock != null){
			markUsed(vehicleCode);
		}
		return true;
		
	}


	/**
	 * Resets the accumulators and id sets, then fetches agencies, routes and runs in that order,
	 * since each step reads the previous result. Finally it puts stops, routeStops and routes
	 * under "result" in the three given objects. Debug output stays on afterwards, and true is
	 * returned whatever failed.
	 */
	public boolean buildAgencyData(String folder,JSONObject stopData,JSONObject routeStopData,JSONObject routeData)
	{
		
		debug = true;
		
		this.routeStops = new JSONArray();
		this.stops = new JSONArray();
		this.routes = new JSONArray();
		stopIds = new HashSet();
		routeIds = new HashSet();
		
		
	
		// With prefix lam these are folder/Agencylam.json, folder/AgencyRoutelam.json and
		// folder/RouteStoplam.json.
		String agenciesFile = folder+"/Agency"+agencyPrefix+".json";
		String agencyRouteFile = folder+"/AgencyRoute"+agencyPrefix+".json";
		String routeRunFile = folder+"/RouteStop"+agencyPrefix+".json";
		
		
	

	
		
	String agenciesUrl = ApiEndpoints.getPrefix(0)+ "api.metro.net/agencies/";

	ArrayList agencies = collectIds(loadJsonArray(agenciesUrl, agenciesFile));
		
	HashMap routes = fetchRoutesForAgencies(agencies,agenciesUrl,agencyRouteFile);
	
	fetchRouteRuns(routes,agenciesUrl,routeRunFile);
	
		try {
			stopData.put("result", stops);
			routeStopData.put("result",routeStops);
			routeData.put("result",this.routes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
		
	}
	
	
	/**
	 * Under the shared lock, sets the count for vehicleCode to 1 only when the key already exists;
	 * absent keys are not added.
	 */
	public void markUsed(String vehicleCode) 
	{

		synchronized (lock) {
			Integer count = (Integer) predictionCounts.get(vehicleCode);
			if (count != null) {	
				predictionCounts.put(vehicleCode,1);
			}
		}
	}

	

	/**
	 * Starts a MetroDownloadThread and waits for it, so the call blocks until the download thread
	 * ends. The result is always false; loadJsonObject and loadJsonArray read the downloaded field
	 * instead.
	 */
	public boolean downloadInThread(String url,String tmpfile) 
	{
		MetroDownloadThread d = new MetroDownloadThread(this,url,tmpfile);
		d.start();
		try {
			d.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Lists the vehicles on a route as BusLocationInfo objects, always querying the lametro agency
	 * with the text after the first three characters as route id. Codes of three characters or
	 * fewer return an empty list without a request.
	 */
	public ArrayList fetchVehicles(String vehicleCode)
	{
		ArrayList results = new ArrayList();
		
		if(vehicleCode.length()<=3)
			return results;
		
		String agencyPrefix = vehicleCode.substring(0,3);
		String routeID = vehicleCode.substring(3);
		
	
		String url = ApiEndpoints.getPrefix(0)+"api.metro.net/agencies/lametro/routes/"+routeID+"/vehicles/";
	
		ArrayList list = new ArrayList();
		
		try {
			if(debug)
			System.out.println("[BUS] Downloading ...."+url);
			
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	 
			con.setRequestMethod("GET");
	 
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", USER_AGENT);
	 
			int responseCode = con.getResponseCode();
	 
			if (responseCode == HttpURLConnection.HTTP_OK) {

				InputStream is = con.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader r = new BufferedReader(isr);
				StringBuilder buf = new StringBuilder();
				while (true) {
					String line = r.readLine();
					if (line == null) {
						break;
					}
					buf.append(line);
				}
				r.close();
				isr.close();
				is.close();
				
				if(debug)
					System.out.println(buf.toString());
					
				 JSONArray items = new JSONObject(buf.toString()).getJSONArray("items");

				
					int i = 0;
					while(i<items.length())
					{
						JSONObject item = items.getJSONObject(i);
						try
						{
							double lon = item.getDouble("longitude");
							double lat = item.getDouble("latitude");
							String id = item.getString("id");
							String gobackId = item.getString("run_id");
							// The last character of run_id is taken as the direction, so
							// "92_216_1" gives 1. A run_id of two characters or fewer leaves dd
							// empty, parseInt throws, and the catch skips that vehicle, as it does
							// for any missing field.
							String dd = "";
							if(gobackId.length()>2)
							{ 
								dd = gobackId.substring(gobackId.length()-1);
							}
							int go = Integer.parseInt(dd);
							BusLocationInfo loc = new BusLocationInfo(id,lat,lon,go,"","");
							list.add(loc);
						}
						catch(Exception ee)
						{
						}
						i++;
					}
			
			}
			else
			{
				if(debug)
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			downloaded = true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	
	}
	
	/**
	 * Downloads url into tmpfile via downloadInThread and parses the file as an array when
	 * downloaded is set. Otherwise, or on a parse error, it returns null.
	 */
	public JSONArray loadJsonArray(String url,String tmpfile)
	{
		JSONArray json = null;
		downloadInThread(url,tmpfile);
		if(downloaded)
		{
			try
			{
				String content = FileUtil.read(tmpfile, "UTF-8");
				json = new JSONArray(content);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		return json;
	}
	/**
	 * Same flow as loadJsonArray, but parses a JSON object.
	 */
	public JSONObject loadJsonObject(String url,String tmpfile)
	{
		JSONObject json = null;
		downloadInThread(url,tmpfile);
		if(downloaded)
		{
			try
			{
				String content = FileUtil.read(tmpfile, "UTF-8");
				json = new JSONObject(content);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		return json;
	}
	
	
	
	
	
	
	/**
	 * Reads a SIRI vehicle-monitoring response and maps prefix plus each StopPointRef to the set
	 * of PresentableDistance strings reported for it, so several vehicles heading to one stop all
	 * appear. Only the first VehicleMonitoringDelivery is read. Vehicles lacking a monitored call,
	 * its extensions or a distance are skipped, and the URL is printed even with debug off.
	 */
	public HashMap fetchVehicleMonitoring(String prefix,String url)
	{

		downloaded = false;
		

		HashMap table = new HashMap();
		try {
			
			System.out.println("[BUS] Downloading ...."+url);
			
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	 
			con.setRequestMethod("GET");
	 
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", USER_AGENT);
	 
			int responseCode = con.getResponseCode();
	 
			if (responseCode == HttpURLConnection.HTTP_OK) {

				InputStream is = con.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader r = new BufferedReader(isr);
				StringBuilder buf = new StringBuilder();
				while (true) {
					String line = r.readLine();
					if (line == null) {
						break;
					}
					buf.append(line);
				}
				r.close();
				isr.close();
				is.close();
				
				if(debug)
					System.out.println(buf.toString());
					
				 JSONObject d = new JSONObject(buf.toString());
				 JSONObject siri = d.getJSONObject("Siri");
				 JSONObject srequest = siri.getJSONObject("ServiceDelivery");
				 String timestamp = srequest.getString("ResponseTimestamp");
				 
				 JSONArray items = srequest.getJSONArray("VehicleMonitoringDelivery");
				
				if(items.length()>0)
				{
					JSONObject item1 = items.getJSONObject(0);
					
					JSONArray items2 = item1.getJSONArray("VehicleActivity");
					int i = 0;
					while(i<items2.length())
					{
						JSONObject item2 = items2.getJSONObject(i);
						JSONObject exp = item2.getJSONObject("MonitoredVehicleJourney");
						String line = exp.getString("LineRef");
						String distance = "";
						String ref = "";
						try
						{
							JSONObject callobj = exp.getJSONObject("MonitoredCall");
							JSONObject extobj = callobj.getJSONObject("Extensions");
							JSONObject distobj = extobj.getJSONObject("Distances");
							distance = distobj.getString("PresentableDistance");
							ref = callobj.getString("StopPointRef");
						}
						catch(Exception ee)
						{
						
						}
						 
						if(!ref.isEmpty() && !distance.isEmpty())
						{	
							String id = prefix+ref;
							
							// Equal distance strings for one stop collapse into a single set
							// entry.
							HashSet set = (HashSet) table.get(id);
							if(set==null)
							{
								set = new HashSet();
								set.add(distance);
								table.put(id,set);
							}
							else
							{
								set.add(distance);
							}
						}
						i++;
					}
					
				}

			}
			else
			{
				if(debug)
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			downloaded = true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return table;
	
		
	}
	
	
	/**
	 * Sent as User-Agent by each connection this class opens itself.
	 */
	private final static String USER_AGENT = "Mozilla/5.0";
	

}
