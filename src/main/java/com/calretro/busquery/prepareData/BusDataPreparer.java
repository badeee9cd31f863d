/*
 * Gathers transit routes, stops, locations, timetables and fares from downloaded or cached XML,
 * CSV, JSON and HTML sources. It writes them out as comma-separated route, stop and stoplocation
 * files, JSON result arrays, HTML timetable tables, fare SQL scripts and database rows. Most
 * builders follow one path: fetch with downloadText, downloadHttp or FileUtil, parse with
 * readXmlRecords, regular expressions or org.json, append rows to StringBuilders, then write them
 * under an output directory. Instance fields such as stopCoordinates, companyNames,
 * excludedRouteIds, gmbIdMap and the company-name sets are shared state, so readStopsCsv and
 * readCompanyCodes must run before the JSON writers. writeRoutesJson must also run before
 * writeRouteStopsJson, which is the order exportBusData uses.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.KmzExtractor;
import com.calretro.busquery.util.PerlFtpRunner;
import com.calretro.busquery.util.Setting;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class BusDataPreparer {
	/**
	 * Connection settings come from Setting with the given fallbacks, and each is read once when
	 * the class loads. Later changes to the settings source are not seen by openDatabase.
	 */
	private static String dbPort = Setting.get("DB_PORT", "3306");
	private static String dbHost = Setting.get("DB_HOST", "127.0.0.1");
	private static String dbName = "example_bus";
	/**
	 * Byte-order mark character; the CSV readers remove it from the start of a data line before
	 * splitting.
	 */
	public static final String bom="\uFEFF"; 
	public static boolean verbose =false;
	public static boolean offline = false;
	
	public static String mrtFareTable = "mrtfare";
	/**
	 * Set by exportBusData after its first prepareOutputDir call, so later exports in the same JVM
	 * reuse the files already downloaded.
	 */
	public static boolean geoInitialized = false;
	public static String companyPrefix = "hkbC";
	/**
	 * When non-null, buildGmbData initializes ReadBusInfoDB from this source before it starts
	 * downloading.
	 */
	public static String stopLocationSource = null;
	/**
	 * Directory that exportBusData reads the ROUTE, RSTOP, STOP, COMPANY_CODE XML files and
	 * stops.txt from.
	 */
	public static String xmlDataDir = "HKBusDataXML";
	private static final String userAgent = "Mozilla/5.0";
	
	private static String dbUser =Setting.get("DB_USER", "example_user");
	private static String dbPassword =Setting.get("DB_PASSWORD", "DB_PASSWORD");
	
	/**
	 * Returns the body of an HTTPS GET decoded as UTF-8, or null when all nTry attempts fail or
	 * answer with a status other than 200. With nTry 5 there are at most five requests, and each
	 * failure logs the remaining count. A timeout argument of 0 leaves the connection's default
	 * timeout in place. The cast to HttpsURLConnection means only https URLs can succeed; any
	 * exception is printed and counted as a failed attempt.
	 */
	private String downloadText(String url, int nTry, int connTimeout, int readTimeout){
		String txt = null;
	
		while(nTry > 0){
		try {
			if(verbose)
				System.out.println("[BUS] Downloading ...." + url);   
		    URL obj = new URL(url);
			// Reinstalls the JVM-wide default SSL socket factory before every attempt, which also
			// affects other HTTPS connections opened later in the process.
			installPlatformSsl();
		    HttpsURLConnection con =(HttpsURLConnection) obj.openConnection();
		
		    con.setRequestMethod("GET");
		    if(connTimeout != 0)
		    	con.setConnectTimeout(connTimeout);
		    if(readTimeout != 0)
		    	con.setReadTimeout(readTimeout);
		    con.setRequestProperty("User-Agent", userAgent);
		    int responseCode = con.getResponseCode();
		    if (responseCode == HttpURLConnection.HTTP_OK) {
		        InputStream inputStream = con.getInputStream();
		        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		        int bytesRead = -1;
		        byte[] buffer = new byte[8192];
		        while ((bytesRead = inputStream.read(buffer)) > 0) {
		            outputStream.write(buffer, 0, bytesRead);
		        }
		        byte[] data = outputStream.toByteArray();
		        txt = new String(data, "UTF-8");
		
		        outputStream.close();
		        inputStream.close();
		
		        if(verbose)
		        	System.out.println("File downloaded to "+url);
		    } else {          
		        if(verbose)
		        	System.out.println("No file to download. Server replied HTTP code: " + responseCode);
		    }
		    con.disconnect();
		
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a non-null body ends the loop, so an empty 200 response returns "" and is still
		// treated as a success.
		if(txt != null)
			break;
		nTry--;
		System.out.println("Retry :" + nTry);
		if(verbose)
			System.err.println("Retry downloading http, nTry="+nTry);
		
		}
		return txt;
		
	}
	
	/**
	 * Renders one route's schedule as HTML tables in Chinese or English. The raw text from
	 * BusDataClient is returned instead when bJsonOnly is set or the text does not parse as a JSON
	 * object. The JSON is read as "fixed", a weekday list "w" of code-to-mask entries, slot list
	 * "s" and optional notes "e". Any exception after parsing starts returns whatever HTML has
	 * been built so far.
	 */
	public static String buildRouteTimetable(String lang, String routeId, boolean bJsonOnly){
		StringBuilder sb = new StringBuilder();
		try{
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			
			String txt = BusDataClient.fetchRouteSchedule(routeId, bJsonOnly);
			if(bJsonOnly)
				return txt;
		JSONObject json = null;
		
		try{
			json = new JSONObject(txt);
		}
		catch(Exception e){}
		if(json == null){
			return txt;
		}
		
		// The value is compared through toString, so a numeric 1 and the string "1" both select
		// fixed-time mode.
		String fixed = json.get("fixed").toString();
		boolean bFixed = false;
		if(fixed.equals("1")){
			bFixed = true;
		}
		JSONArray dm = json.getJSONArray("w");
		JSONArray ds = json.getJSONArray("s");
		// Maps each weekday code to its day mask, such as "1111100". Slots whose code has no entry
		// here are skipped in the loop below.
		HashMap<String,String> weekDay = new HashMap<String, String>();
		for(int i = 0; i < dm.length(); i++){
			JSONObject dr = dm.getJSONObject(i);
			weekDay.put(dr.getString("w"),dr.getString("d"));
		}
		
		// The service-type banner is only added when there is at least one slot.
		if(ds.length() > 0){
			sb.append("<table class=wikitable><tr><th><b>");
			if(bFixed){
				sb.append(pickByLanguage(lang,"服務時間: 依固定班表發車","Service Type: Fixed Scheduled Time Table"));
			}
			else{
				sb.append(pickByLanguage(lang,"服務時間: 依間隔時間發車","Service Type: Departure by Frequency"));
			}
			sb.append("</b></th></tr></table>");
		}
		sb.append("<table class=wikitable style=text-align:center; width:320px; font-size:13px;><tbody>");
		String lastDept = "";
		String lastW = "";
		for(int i = 0; i < ds.length();i++){
			JSONObject ts = ds.getJSONObject(i);
			String d = ts.getString("d");
			String s = ts.getString("s");
			String e = ts.getString("e");
			String t = ts.getString("t");
			// t is a headway in seconds, turned into whole minutes by integer division: "600"
			// becomes "10" and "90" becomes "1". An empty t stays empty.
			if(!t.isEmpty())
				t = "" + Integer.parseInt(t) / 60;
			String w = ts.getString("w");
			String wd = weekDay.get(w);
			if(wd == null){
				continue;
			}
			// A new departure header starts each time the direction d differs from the previous
			// slot. d "0" names the route's departure terminus and any other value names its
			// destination, so slots must arrive grouped by direction to get one header per
			// direction.
			if(lastDept.isEmpty() || !d.equals(lastDept)){
				sb.append("<tr><th colspan=2 style=font-size:16px; class=depart>");
				sb.append(pickByLanguage(lang,"由 ","Depart from "));
				sb.append(d.equals("0")?ri.departure:ri.destination);
				sb.append(pickByLanguage(lang," 開出","")+"</th></tr>");
			}
			
			// A weekday row and column headings are added whenever the day mask changes. Masks are
			// compared rather than codes, so two codes with the same mask share one block.
			if(lastW.isEmpty() || !wd.equals(lastW)){
				String weekDayStr = buildWeekdayRow(lang,wd);
				sb.append(weekDayStr);
				
				if(bFixed){
					sb.append("<tr><th colspan=2 style=width:15%;>"+pickByLanguage(lang,"發車時間","Departure")+"</th>");
				}
				else{
					sb.append("<tr><th style=width:15%;>"+pickByLanguage(lang,"發車時間","Departure")+"</th>"+
						"<th style=width:30%;>"+pickByLanguage(lang,"間隔","Frequency")+"</th></tr>");
				}
			}
			
			// Fixed schedules show only the start time s. Frequency rows show the window "s-e" and
			// the headway with a minute label.
			String row = bFixed?"<tr><td>"+s+"</td><td></td></tr>":
				"<tr><td>"+s+"-"+e+"</td><td>"+t+pickByLanguage(lang,"分鐘","min")+"</td></tr>";
			sb.append(row);
			
			lastDept = d;
			lastW = wd;
		}
		// Notes become full-width rows with '@' turned into a double quote. A missing "e" array is
		// ignored by the inner catch, so the table still gets its closing tags.
		try{
		JSONArray memo = json.getJSONArray("e");
		for(int i = 0; i < memo.length(); i++){
			String note = memo.getString(i);
			if(!note.isEmpty()){
				sb.append("<tr><th colspan=2><b>"+note.replace("@","\"")+"</b></th></tr>");
			}
		}
		}
		catch(Exception e2){}
		sb.append("</tbody></table>");
		}
		catch(Exception e){
			return sb.toString();
		}
		return sb.toString();
	}
	
	/**
	 * Resolves each stop id through StopIdTask on a pool of five threads and returns a map from id
	 * to location text. Futures are stored in submission order and read back by index, so
	 * results.get(i) pairs with stopIds.get(i). An exception from any future ends the collection
	 * loop, and ids after it are absent from the map; buildGmbData then writes 0,0 for those
	 * stops.
	 */
	private HashMap fetchStopIds(ArrayList stopIds){
		ExecutorService executor = Executors.newFixedThreadPool(5);
		ArrayList results = new ArrayList();
		for(int i = 0; i < stopIds.size(); i++){
			String stopId = (String)stopIds.get(i);
			Future f = executor.submit(new StopIdTask(this,stopId));
			results.add(f);
		}
		HashMap stopIdResult = new HashMap();
		try{
		for(int i = 0; i < results.size(); i++){
			String stopId = (String)stopIds.get(i);
			Future<String> ret = (Future<String>)results.get(i);
			String loc = ret.get();
			System.out.println("Got stopId : " + (i+1) + "/" + results.size());
			stopIdResult.put(stopId,loc);
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Called after every future has been read or the loop has failed, so no submitted task is
		// still waited on here.
		executor.shutdown();
		return stopIdResult;
	}
	/**
	 * Static lookup read by translateName; loadNameMap replaces its whole content.
	 */
	public static HashMap nameMap = new HashMap();
	/**
	 * The default spec holds three "from,to" pairs separated by ';', passed through the same
	 * parser as custom specs.
	 */
	public static void loadDefaultNameMap(){
		String _nameMap = "nwfb,ctb;NWFB,CTB;新巴,城巴";
		loadNameMap(_nameMap);
	}
	
	/**
	 * Parses "a,b;c,d" into a→b and c→d after clearing the map. Parts after the second
	 * comma-separated field are ignored. An entry without a comma throws
	 * ArrayIndexOutOfBoundsException, leaving the earlier pairs already stored.
	 */
	public static void loadNameMap(String nameMap){
		BusDataPreparer.nameMap.clear();
		String[] names = nameMap.split(";");
		for(int i = 0; i < names.length; i++){
			String name = names[i];
			String[] nr = name.split(",");
			BusDataPreparer.nameMap.put(nr[0],nr[1]);
		}
	}
	
	/**
	 * Manual entry point: loads a bus database, then prints the English HTML timetable for one
	 * route id.
	 */
	public static void main(String[] args){
		offline = false;
		ReadBusInfoDB.initialize("citydb/bushongkongbus","Zh_tw");
		String json = buildRouteTimetable("en", "hkbD13",false);
		System.out.println(json);
	}
	/**
	 * Returns the mapped name, or the input unchanged when the name has no entry or the map field
	 * has been set to null.
	 */
	public static String translateName(String name){
		HashMap nMap = BusDataPreparer.nameMap;
		if(nMap == null)
			return name;
		String _name = (String)nMap.get(name);
		if(_name != null)
			return _name;
		return name;
	}
	/**
	 * Any lang containing "en" in any case selects English, so "en" and "EN_us" give enStr while
	 * "zh_tw" gives zhStr. A null lang throws NullPointerException.
	 */
	public static String pickByLanguage(String lang,String zhStr,String enStr){
		if(lang.toLowerCase().contains("en"))
			return enStr;
		else
			return zhStr;
	}
	/**
	 * Diagnostic that checks every stored minibus stop location against stopCoordinates, keyed by
	 * the location id without its three-character prefix. It prints codes that have no entry and
	 * locations whose latitude or longitude differs by 0.00003 degrees or more.
	 */
	public static void checkGmbStopsFromRstop(){
		BusDataPreparer preparer = new BusDataPreparer();
		preparer.writeRouteStopsJson("tmp/RSTOP_GMB.xml",new HashMap(),new JSONObject());
		ReadBusInfoDB.initialize("citydb/bushongkonggmb","Zh_tw");
		for(StopLocation stopLocation: (ArrayList<StopLocation>)ReadBusInfoDB.stopLocationList){
			if(!preparer.stopCoordinates.containsKey(stopLocation.locationId.substring(3))){
				System.out.println("GBM StopCode not found in stops.txt: " + stopLocation.locationId.substring(3) + " " + stopLocation.name);
				continue;
			}
			String loc = (String)preparer.stopCoordinates.get(stopLocation.locationId.substring(3));
			double lat = Double.parseDouble(loc.split(",")[0]);
			double lon = Double.parseDouble(loc.split(",")[1]);
			double latError = Math.abs(lat - stopLocation.lat);
			double lonError = Math.abs(lon - stopLocation.lon);
			// 0.00003 degrees of latitude is about 3.3 metres, given roughly 111 km per degree.
			if(latError >= 0.00003 || lonError >=0.00003){
				System.out.println("Loc too far: " + stopLocation.locationId + " " + stopLocation.lat + "," + stopLocation.lon + " --> " + loc);
			}
		}
	}
	/**
	 * Turns a seven-character mask, Monday first, into a header row where only '1' counts. For
	 * example, "1111100" gives "Mon/Tue/Wed/Thu/Fri" in English, and the five Chinese day
	 * characters run together without separators otherwise. A '1' at an index past 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String buildWeekdayRow(String lang, String wd) {
		String[] cd = {"一","二","三","四","五","六","日"};
		String[] ed = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
		StringBuilder sb = new StringBuilder();
		sb.append("<tr><th colspan=2 style=background:#90EE90;>");
		int nWeekDay = 0;
		sb.append(pickByLanguage(lang,"每星期","Weekday: "));
		for(int i = 0; i < wd.length(); i++){
			String c = wd.substring(i, i+1);
			if(c.equals("1")){
				if(nWeekDay > 0){
					if(lang.toLowerCase().contains("en"))
					sb.append("/");
				}
				sb.append(pickByLanguage(lang,cd[i],ed[i]));
				nWeekDay++;
			}
		}
		sb.append("</th></tr>");
		return sb.toString();
	}
	
	/**
	 * Same comparison as checkGmbStopsFromRstop, but the coordinates come from a stops.txt that
	 * RouteDataWriter exports into tmp and readStopsCsv parses.
	 */
	public static void checkGmbStopsFromStops(){
		RouteDataWriter rdw = new RouteDataWriter();
		rdw.exportFiles("tmp",rdw.stopIndex);
		BusDataPreparer preparer = new BusDataPreparer();
		preparer.readStopsCsv("tmp/stops.txt");
		ReadBusInfoDB.initialize("citydb/bushongkonggmb","Zh_tw");
		for(StopLocation stopLocation: (ArrayList<StopLocation>)ReadBusInfoDB.stopLocationList){
			if(!preparer.stopCoordinates.containsKey(stopLocation.locationId.substring(3))){
				System.out.println("GBM StopCode not found in stops.txt: " + stopLocation.locationId.substring(3) + " " + stopLocation.name);
				continue;
			}
			String loc = (String)preparer.stopCoordinates.get(stopLocation.locationId.substring(3));
			double lat = Double.parseDouble(loc.split(",")[0]);
			double lon = Double.parseDouble(loc.split(",")[1]);
			double latError = Math.abs(lat - stopLocation.lat);
			double lonError = Math.abs(lon - stopLocation.lon);
			if(latError >= 0.00003 || lonError >=0.00003){
				System.out.println("Loc too far: " + stopLocation.locationId + " " + stopLocation.lat + "," + stopLocation.lon + " --> " + loc);
			}
		}
	}
	
	/**
	 * Builds one map holding station code → "lat,lon" and station id → station code. The GeoJSON
	 * comes from the cached file, or is downloaded and then cached. Both key kinds share the map,
	 * so an id equal to some station code would overwrite that code's entry. Any exception returns
	 * what was collected so far.
	 */
	public static HashMap loadMtrStations(){
		HashMap stops = new HashMap();
		try{
			
			String json = FileUtil.read("hkmtr/stoplocation.json", "UTF-8");
			if(json == null){
				String url = ApiEndpoints.getPrefix(1)+"geojson.example/wms?Request=GetGeoJSON&Layers=datauser/%E9%A6%99%E6%B8%AF%E5%9C%B0%E9%90%B5%E7%AB%99&sql=SELECT+%2A+FROM+this+ORDER+BY+_id_+ASC";
				json = new BusDataPreparer().downloadText(url,5,1000,4000);
				if(json != null){
					FileUtil.writeFile("hkmtr/stoplocation.json", json);
				}
			}
			// When the cache and the download both fail, json is null, parsing throws, and the
			// empty map is returned.
			JSONObject js = new JSONObject(json);
			JSONArray features = js.getJSONArray("features");
			for(int i = 0; i < features.length(); i++){
				JSONObject f = features.getJSONObject(i);
				
				String stopCode = f.getJSONObject("properties").getString("Station Code");
				String stopId = f.getJSONObject("properties").getString("Station ID");
				JSONArray coordinates = f.getJSONObject("geometry").getJSONArray("coordinates");
				// GeoJSON stores positions as [longitude, latitude], so index 1 is the latitude.
				double lat = coordinates.getDouble(1);
				double lon = coordinates.getDouble(0);
				stops.put(stopCode, "" + lat + "," + lon);
				stops.put(stopId, stopCode);
				System.out.println(stopCode + "," + lat + "," + lon);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("total MRT station:" + stops.size());
		return stops;
	}
	
	/**
	 * Builds a TLS context around PlatformTrustManager and installs its factory as the default for
	 * all later HttpsURLConnection objects. On failure the exception is printed and the previous
	 * default stays in place.
	 */
	private static void installPlatformSsl(){
		TrustManager[] trustManagers = new TrustManager[] { new PlatformTrustManager() };
		try{
			
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Flat list of route id and six-hex-digit code pairs. Readers step by two, taking even entries
	 * as keys and odd ones as values, so the length must stay even. The code is appended after '#'
	 * to route names.
	 */
	String[] routeColorPairs = {"hkrTWL","C60C30","hkrTKL","522398","hkrEAL","00C1FE",
		"hkrSIL","8B8000","hkrISL","00A1DE","hkrAEL","006B0A","hkrTCL","F9461C","hkrTML","62361B",
		"hkrKTL","009B3A","hkl505","C60C30","hkl761P","522398","hkl706","7243B8","hkl615P","00A1DE",
		"hkl614","20C1FE","hkl614P","E27EA6","hkl507","009B3A","hkl705","00BB5A","hkl751","F9461C",
		"hkl610","62361B","hkl615","F9E300","hkt4001","C60C30","hkt4002","522398","hkt4003","F9E300",
		"hkt4004","00A1DE","hkt4005","E27EA6","hkt4006","009B3A","hkt4007","62361B"};
	
	
	/**
	 * Opens a MySQL connection with auto-commit off, so no change persists until commit is called,
	 * as runFareUpdate does after confirmation. Any failure is printed and null is returned.
	 */
	private static Connection openDatabase(){
		Connection conn = null;
		try{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			conn = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + 
					"/" + dbName+"?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8",dbUser,dbPassword);
			conn.setAutoCommit(false);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Registers every host's domain with ApiEndpoints, then uploads file through PerlFtpRunner
	 * only to hosts whose domain contains "host3". Each selected host gets at most four attempts,
	 * and a reply of "1" counts as success. Returns newline-separated error lines, empty when
	 * every selected upload succeeded or no host was selected. The final prints give the shell
	 * steps for loading the uploaded SQL on the server.
	 */
	public static String uploadFareFile(String file){
		
		JSONArray hl = PerlFtpRunner.fetchHostList();
		System.out.println(hl);
		
		String[] hosts = new String[hl.length()];
		for(int i = 0; i < hl.length(); i++){
			JSONObject host = hl.getJSONObject(i);
			hosts[i] = host.getString("domain") + "/";
		}
		ApiEndpoints.resetHosts(hosts);
		String error = "";
		for(int i = 0; i < hl.length(); i++){
			ApiEndpoints.setSvr(i);
			if(!hosts[i].contains("host3")){
				continue;
			}
		
			JSONObject host = hl.getJSONObject(i);
			String ftpsrv = host.getString("ftpserver");
			String user = host.getString("user");
			String password = host.getString("password");
			
			String info = ftpsrv +"," + user + "," +password;
			
			System.out.println("Upload " + file + " to server " + ftpsrv);
			boolean bSuccess = false;
				
			int nTry = 4;
			while(nTry > 0){
				// The message must be exactly "1"; any other reply costs one of the four tries.
				String message = PerlFtpRunner.runFtpScript(info, file, "/public_html/DownloadBusData");
				if(!message.equals("1"))
				{
					System.err.println("Upload " + file + " to server " + i + " failed");
					nTry --;
					System.out.println("Retry: " + nTry);
				}
				else{
					bSuccess = true;
					System.out.println("Upload " + file + " to /public_html/DownloadBusData Successful.");
					break;
				}
			}
			if(bSuccess == false){
				String errTxt = "Still can not ftp " + file + " to server " + i;
				System.err.println(errTxt);
				error += errTxt + "\n";
			}
		}
		File f = new File(file);
		System.out.println("You can use the following cmd to import MRT fare data to db (Ex server: host3.example )");
		System.out.println("cd ~/public_html/DownloadBusData");
		System.out.println("mysql -u'example_user2' -pDB_PASSWORD example_bus2 < " + f.getName());
		System.out.println("perl restoredb.pl hkfare3 hkfare");
		return error;
	}
	
	/**
	 * Finds a route's stop at 1-based position seqNo within direction dr, or returns null. Stored
	 * sequence numbers for direction "1" continue after direction "0", so they are rebased on the
	 * smallest direction-1 number. If the return trip starts at 12, stored 14 becomes position 14
	 * - 12 + 1 = 3. Direction "0" keeps its stored numbers.
	 */
	public StopInfo findStopInfo(String routeId, String dr, int seqNo){
		ArrayList list = ReadStopInfo.getStopInfoByRouteId(routeId);
		// 10000 marks that no direction-1 stop exists yet; it is only used in the rebase when such
		// a stop exists.
		int firstGoBackStop = 10000;
		for(Iterator j = list.iterator(); j.hasNext();)
		{	
			StopInfo si = (StopInfo)j.next();
			if(si.goBack.equals("1")){
				if(si.sequenceNo < firstGoBackStop)
					firstGoBackStop = si.sequenceNo;
			}
		}
		for(Iterator j = list.iterator(); j.hasNext();)
		{	
			StopInfo si = (StopInfo)j.next();
			if(!si.goBack.equals(dr)){
				continue;
			}
			int seq = si.sequenceNo;
			if(si.goBack.equals("1")){
				seq = si.sequenceNo - firstGoBackStop + 1;
			}
			if(seqNo == seq)
				return si;
		}
		return null;
	}
	
	/**
	 * Returns the cName entry at the index where eName matches name, ignoring hyphens, spaces and
	 * case, so "Ab-Cd" matches "ab cd". The two lists come from the Chinese and English system-map
	 * pages and must line up index by index. One name is special-cased before the search. Names
	 * with no match are logged and returned unchanged.
	 */
	public String translateLineName(ArrayList cName, ArrayList eName, String name){
		if(name.equals("Tung Chung Line"))
			return "東涌綫";
		for(int i = 0; i < eName.size(); i++){
			if(((String)eName.get(i)).replace("-","").replace(" ","").toLowerCase().
					equals(name.replace("-","").replace(" ","").toLowerCase()))
				return (String)cName.get(i);
		}
		System.err.println("Cant find name mapping "+name);
		return name;
	}
	/**
	 * Line-oriented reader for flat XML in which a record opens with a line holding exactly
	 * <tagName>, followed by one <field>value</field> per line up to the closing-tag line. Values
	 * of the listed fields are kept, and a record missing any of them is dropped. Records are
	 * joined with commas, sorted with StringComparator and split back, so every array has one slot
	 * per field name. Returns null only when the file cannot be read; a parse exception keeps the
	 * records gathered so far.
	 */
	public ArrayList readXmlRecords(String filePath,String tagName,String fieldNames){
		ArrayList result = new ArrayList();
		ArrayList tmpResult = new ArrayList();
		try{
			
			String csv = FileUtil.read(filePath, "UTF-8");
			if(csv == null)
				return null;
			// CRLF is normalized and every line trimmed, so tag lines with indentation still
			// compare equal to begTag and endTag.
			csv = csv.replace("\r\n", "\n");
			String[] lines = csv.split("\n");
			String[] fields = fieldNames.split(",");
			String begTag = "<"+tagName+">";
			String endTag = "</"+tagName+">";
			for(int i = 0; i < lines.length; i++){
				lines[i] = lines[i].trim();
			}
			int ln = 0;
			String[] fieldValues;
			while(ln < lines.length) {
				String line = lines[ln];
				if(line.equals(begTag)){
					ln++;
					fieldValues= new String[fields.length];
					// Reads field lines until the closing tag or the end of the file. ln is left
					// on the closing tag, and the outer ln++ then moves past it.
					for(;;){
						line = lines[ln];
						if(line.equals(endTag))
							break;
						String tagPair[] = parseTagPair(line);
						if(tagPair != null){
							for(int i = 0; i < fields.length; i++){
								if(tagPair[0].equals(fields[i])){
									// Commas are removed because the record is stored as a
									// comma-joined line and split again after sorting; split with
									// -1 keeps trailing empty values.
									tagPair[1] = tagPair[1].replace(",", "");
									fieldValues[i] = tagPair[1];
									break;
								}
							}
						}
						ln++;
						if(ln >= lines.length)
							break;
					}
					boolean allFieldsFound = true;
					for(int j = 0; j < fieldValues.length; j++){
						if(fieldValues[j] == null)
						{
							allFieldsFound = false;
							break;
						}
					}
					if(allFieldsFound){
						StringBuilder sb = new StringBuilder();
						for(int j = 0; j < fieldValues.length; j++){
							if(j > 0)
								sb.append(",");
							sb.append(fieldValues[j]);
						}
						tmpResult.add(sb.toString());
					}
					
				}
				ln++;
			}
			
		}
		catch(Exception e){
		}
		// The sort compares the joined lines, so records are ordered by their first field first.
		Collections.sort(tmpResult, new StringComparator());
		for(int i = 0; i < tmpResult.size(); i++){
			String line = (String)tmpResult.get(i);
			result.add(line.split(",", -1));
		}
		return result;
	}
	
	/**
	 * Appends src's text to dst and rewrites dst. Any exception is swallowed, leaving dst as it
	 * was.
	 */
	public void appendFile(String src, String dst){
		try{
			String srcText = FileUtil.read(src, "UTF-8");
			String dstText = FileUtil.read(dst, "UTF-8");
			dstText += srcText;
			FileUtil.writeFile(dst, dstText);
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Appends one rail line's stop rows to rstop and its route row to route. coordinates holds
	 * "code@nameZh@nameEn" entries in travel order and must not be empty. Names go into stopNames
	 * as "zh,en", and known locations go into stopLocations, both keyed by companyPrefix plus
	 * code.
	 */
	public void writeLineEntries(String companyPrefix,String lineId, String lineNameZh, String lineNameEn, 
			ArrayList coordinates,StringBuilder route,StringBuilder rstop, 
			HashMap stopNames,HashMap stopLocations){
		HashMap colorPairs = new HashMap();
		for(int i = 0; i < routeColorPairs.length; i+=2){
			colorPairs.put(routeColorPairs[i],routeColorPairs[i+1]);
		}
		// The location table is re-read for every line and is keyed by Chinese stop name, not by
		// code.
		HashMap locationMap = readStopLocationTxt("hkrstoplocation");
		String companyId = companyPrefix;
		int seqNo = 1;
		for(int i = 0; i < coordinates.size(); i++){
			System.out.println((String)coordinates.get(i));
			String[] coordinate = ((String)coordinates.get(i)).split("@");
			String stopId = companyId + coordinate[0];
			if(locationMap != null && locationMap.get(coordinate[1]) != null){
				stopLocations.put(stopId,(String)locationMap.get(coordinate[1]));
			}
			// Row layout: direction, sequence, route id, stop id with "_direction", and plain stop
			// id. Outbound rows are direction 0 numbered from 1.
			String line = 0+","+seqNo+","+lineId+","+stopId+"_0,"+stopId;
			rstop.append(line+"\n");
			seqNo++;
			stopNames.put(stopId, coordinate[1]+","+coordinate[2]);
		}
		// The return direction walks the list backwards and keeps counting, so three stations give
		// sequences 1, 2, 3 outbound and 4, 5, 6 on the return.
		for(int i = coordinates.size()-1; i>= 0; i--){
			String[] coordinate = ((String)coordinates.get(i)).split("@");
			String stopId = companyId + coordinate[0];
			String line = 1+","+seqNo+","+lineId+","+stopId+"_1,"+stopId;
			rstop.append(line+"\n");
			seqNo++;
		}
		String[] firstStop = ((String) coordinates.get(0)).split("@");
		String firstNameZh = firstStop[1];
		String firstNameEn = firstStop[2];
		String[] lastStop = ((String) coordinates.get(coordinates.size() - 1)).split("@");
		String lastNameZh = lastStop[1];
		String lastNameEn = lastStop[2];
		String color = (String)colorPairs.get(lineId);
		if(color == null)
			color = "";
		else
			color = "#"+color;
		// Route row: last stop and first stop in Chinese, the Chinese line name with a fixed tag
		// and optional "#hex", lineId, the English line name with "##MTR" and the same code, last
		// and first stop in English, then the Chinese line name again.
		route.append(lastNameZh+","+firstNameZh+","+lineNameZh+"##港鐵"+color+"," + lineId +
				","+lineNameEn+"##MTR"+color+","+lastNameEn+","+
				firstNameEn+","+lineNameZh+"\n");
	
	}
	
	
	/**
	 * Working directory that buildGmbData fills during exportBusData and that copyGmbCache reads.
	 */
	public String tmpDir = "bushongkonggmbtmp";
	/**
	 * Filled from tmpDir/idmap. Keys are "hkg" plus a route or stop id, or "gmb" plus route name,
	 * start and end; writeRoutesJson and writeStopsJson skip anything already present here.
	 */
	public HashMap gmbIdMap = new HashMap();
	public HashSet idSet = new HashSet();
	public String sourceText = "";
	public String targetText = "";
	public String noteText = "";
	
	public void writeStopsJson(String companyType,String stopsFile,HashMap stopId2Name,JSONObject jo){
		JSONArray ja_stop = new JSONArray();
		try{
		
		ArrayList values = readXmlRecords(stopsFile,"STOP",
				"STOP_ID");
		
		for(int i = 0; i < values.size(); i++){
			String [] fieldValues = (String[])values.get(i);
			String location = (String)stopCoordinates.get(fieldValues[0]);
			String lat;
			String lon;
			if(location == null){
				System.out.println("Can't find stop position : " + fieldValues[0]);
				continue;
			}
			else{
				String[] locationArray = location.split(",");
				lat = locationArray[0];
				lon = locationArray[1];
			}
			String stopId = fieldValues[0];
			String name = (String)stopId2Name.get(stopId);
			if(name == null){
				System.err.println("Can't find stopid name:" + stopId);
				continue;
			}
			else if(companyType.equals("HongKongGmb") && 
					(String)gmbIdMap.get("hkg"+stopId)!=null){
				continue;
			}
			String[] nameArray = name.split("@@");
			String nameZh = nameArray[0];
			String nameEn = nameArray[1];
			nameZh = nameZh.replace("\u3000", " ");
			nameEn = nameEn.replace("\u3000", " ");
			JSONObject jo_stop = new JSONObject();
			jo_stop.put("id",stopId);
			jo_stop.put("name",nameZh);
			jo_stop.put("english",nameEn);
			jo_stop.put("lat",lat);
			jo_stop.put("lon",lon);
			ja_stop.put(jo_stop);
			
		}
		jo.put("result",ja_stop);
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Stop id → "lat,lon" text, replaced by each readStopsCsv call.
	 */
	public HashMap stopCoordinates = new HashMap();
	/**
	 * Route ids that writeRoutesJson leaves out; writeRouteStopsJson skips their stops, so routes
	 * must be processed first. exportBusData clears it on each run.
	 */
	public HashSet excludedRouteIds = new HashSet();
	/**
	 * Raw Chinese route names seen for companies whose English name is or contains "lwb", or
	 * equals "kmb". buildKmbData uses the lwb set to pick the operator label.
	 */
	public HashSet lwbCompanyNames = new HashSet();
	public HashSet kmbCompanyNames = new HashSet();
	public void writeRouteStopsJson(String filePath,HashMap stopId2Name,JSONObject jo){
		JSONArray ja_rstop = new JSONArray();
		try{
		
		ArrayList values = readXmlRecords(filePath,"RSTOP",
				"ROUTE_ID,ROUTE_SEQ,STOP_SEQ,STOP_ID,STOP_NAMEC,STOP_NAMEE");
		for(int i = 0; i < values.size(); i++){
			String [] fieldValues = (String[])values.get(i);
			String routeId = fieldValues[0];
			String routeSeq = (Integer.parseInt(fieldValues[1]) -1) + "";
			String stopSeq = fieldValues[2];
			String stopId = fieldValues[3];
			String stopNameZh = fieldValues[4];
			stopNameZh = stopNameZh.replace(",", "");
			// When a name holds an escaped line break such as "/&lt;br/&gt;" or "/&lt;br&gt;",
			// only the text after it is kept, so "A/&lt;br/&gt;B" becomes "B".
			stopNameZh = stopNameZh.replaceAll("(.*?)\\/&lt;br\\/&gt;(.*)", "$2");
			stopNameZh = stopNameZh.replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$2");
			stopNameZh = stopNameZh.replaceAll("\u3000", " ");
			stopNameZh = stopNameZh.replaceAll(" 近 "," 近");
			String stopNameEn = fieldValues[5];
			stopNameEn = stopNameEn.replace(",", "");
			stopNameEn = stopNameEn.replace("&apos;", "'");
			stopNameEn = stopNameEn.replaceAll("(.*?)\\/&lt;br/&gt;(.*)", "$2");
			stopNameEn = stopNameEn.replaceAll("(.*?)\\/&lt;br\\/&gt;(.*)", "$2");
			stopNameEn = stopNameEn.replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$2");
			stopNameEn = stopNameEn.replaceAll("\u3000", " ");
			stopNameEn = stopNameEn.replaceAll(" 近 "," 近");
			stopId2Name.put(stopId, stopNameZh + "@@" + stopNameEn);
			
			// The exclusion check comes after the name is stored, so writeStopsJson still finds
			// names for stops that only excluded routes use.
			if(excludedRouteIds.contains(routeId)){
				continue;
			}
			JSONObject jo_rstop = new JSONObject();
			jo_rstop.put("routeId",routeId);
			jo_rstop.put("goBack",routeSeq);
			jo_rstop.put("stationNameZh",stopNameZh);
			jo_rstop.put("stationEn",stopNameEn);
			jo_rstop.put("seqNo",stopSeq);
			jo_rstop.put("latitude","0");
			jo_rstop.put("longitude","0");
			jo_rstop.put("stationId",stopId+"_"+routeSeq);
			jo_rstop.put("stopLocationId",stopId);
			ja_rstop.put(jo_rstop);
		}
		jo.put("result",ja_rstop);
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
	}
	
	public HashMap companyNames = new HashMap();
	/**
	 * Route name → id for routes whose company's English name is "lrt feeder"; those routes are
	 * excluded from the output.
	 */
	public HashMap lrtFeederRoutes = new HashMap();
	/**
	 * Fills jo "result" from ROUTE records and records exclusions. Service mode N or NT adds a
	 * suffix in both languages. The company's English name picks the branch: kmb, lwb, lrt feeder
	 * and nlb routes are excluded. Minibus routes already in gmbIdMap by id, or by name plus
	 * endpoints, are excluded as well. A route with an unknown company code is logged, left out of
	 * the JSON, and not excluded.
	 */
	public void writeRoutesJson(String fileName,JSONObject jo){
		JSONArray ja = new JSONArray();
		try{
		ArrayList values = readXmlRecords(fileName,"ROUTE",
				"ROUTE_ID,COMPANY_CODE,ROUTE_NAMEC,ROUTE_NAMEE,SERVICE_MODE,SPECIAL_TYPE,"+
				"LOC_START_NAMEC,LOC_START_NAMEE,LOC_END_NAMEC,LOC_END_NAMEE");
		for(int i = 0; i < values.size(); i++){
			String [] fieldValues = (String[])values.get(i);
			String routeId =  fieldValues[0];
			routeId = routeId.replace(",", "");
			String company =  fieldValues[1];
			String routeName = fieldValues[2];
			routeName = routeName.replace(",","");
			String nameSuffix = "";
			String routeNameEn = fieldValues[3];
			routeNameEn = routeNameEn.replace(",","");
			String serviceMode = fieldValues[4];
			serviceMode = serviceMode.replace(",", "");
			String specialType = fieldValues[5];
			specialType = specialType.replace(",", "");
			if(serviceMode.equals("N")){
				nameSuffix = "(夜間)";
				routeName += nameSuffix;
				routeNameEn+="(Night)";
			}
			
			if(serviceMode.equals("NT")){
				String tmpName = "(夜間及特殊時段)";
				routeName += tmpName;
				routeNameEn+= "(Night & Specific Time)";
			}
	
			String lsn = fieldValues[6];
			lsn = lsn.replace(",", "");
			String les = fieldValues[7];
			les = les.replace(",", "");
			String len = fieldValues[8];
			len = len.replace(",","");
			String lee = fieldValues[9];
			lee = lee.replace(",", "");
			lee = lee.replace("&apos;", "'");
			les = les.replace("&apos;", "'");
			JSONObject routeJO = new JSONObject();
			String companyName = (String)companyNames.get(company);
			if(companyName == null)
				System.err.println("Can't company name:" + routeId);
			else{
				String[] cNames = companyName.split("@@");
				if(cNames[1].toLowerCase().equals("kmb")){
					excludedRouteIds.add(routeId);
					// The raw Chinese route name is stored, without the night suffix added above.
					kmbCompanyNames.add(fieldValues[2]);
					continue;
				}
				if(cNames[1].toLowerCase().equals("lwb")){
					excludedRouteIds.add(routeId);
					lwbCompanyNames.add(fieldValues[2]);
					continue;
				}
				if(cNames[1].toLowerCase().equals("lrt feeder")){
					excludedRouteIds.add(routeId);
					lrtFeederRoutes.put(routeName,routeId);
					continue;
				}
				// A name that merely contains "lwb" also records the route name in the lwb set,
				// but the route stays in the output.
				if(!cNames[1].toLowerCase().equals("lwb") && cNames[1].toLowerCase().contains("lwb")){
					lwbCompanyNames.add(fieldValues[2]);
				}
				if(cNames[1].toLowerCase().equals("gmb")){
					// The second key is "gmb" + route name + start + end, matching the name lines
					// buildGmbData writes into idmap.
					if(gmbIdMap.get("hkg"+routeId)!=null){
						excludedRouteIds.add(routeId);
						continue;
					}
					else if(gmbIdMap.get("gmb"+routeName+lsn + len)!=null){
						excludedRouteIds.add(routeId);
						continue;
					}
				}
				
				
				// Removes those operator names and slashes from the Chinese name, so a joint
				// listing keeps only the remaining operator's name; the English name is treated
				// the same way below.
				if(cNames[0].contains("九巴")||cNames[0].contains("龍運巴士")||cNames[0].contains("龍運")){
					cNames[0] = cNames[0].replace("九巴", "").replace("龍運巴士", "").replace("龍運", "").replace("/", "");
					
				}
				if(cNames[1].contains("KMB")||cNames[1].contains("LWB")){
					cNames[1] = cNames[1].replace("KMB", "").replace("LWB", "").
							replace("/", "");
				}
				cNames[0] = translateName(cNames[0]);
				cNames[1] = translateName(cNames[1]);
				routeJO.put("destination",len);
				routeJO.put("departure",lsn);
				routeJO.put("name",routeName+"##"+cNames[0]);
				routeJO.put("routeId",routeId);
				routeJO.put("destinationen", lee);
				routeJO.put("departureen", les);
				routeJO.put("english",routeNameEn+"##" + cNames[1]);
				if(cNames[1].toLowerCase().equals("nlb")){
					excludedRouteIds.add(routeId);
					continue;
				}
				ja.put(routeJO);
			}
		}
		jo.put("result",ja);
		
		// Reports route names that occur in both the kmb and lwb sets.
		for(Iterator it = kmbCompanyNames.iterator(); it.hasNext();){
			String name = (String)it.next();
			if(lwbCompanyNames.contains(name)){
				System.err.println("LWB name and KMB name same: " + name);
			}
		}
		for(Iterator it = lwbCompanyNames.iterator(); it.hasNext();){
			String name = (String)it.next();
			if(kmbCompanyNames.contains(name)){
				System.err.println("KMB name and LWB name same: " + name);
			}
		}
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Runs the full export for one company type into the three JSON objects. The first call in the
	 * JVM downloads all source files through prepareOutputDir. It then loads company codes and
	 * stop coordinates. For HongKongGmb it rebuilds the minibus cache and loads its idmap into
	 * gmbIdMap, so items already covered there are skipped. Routes, route-stops and stops run in
	 * that order because exclusions and stop names flow forward. Types not matched use the _BUS
	 * files.
	 */
	public void exportBusData(String companyType,JSONObject routeJO, JSONObject rstopJO, JSONObject stopJO){
		String outputDir = xmlDataDir;
		File dir = new File(outputDir);
		
		if(!dir.exists())
			dir.mkdirs();
		if(!geoInitialized){
			boolean bOpen = prepareOutputDir(outputDir);
			if(!bOpen){
				return;
			}
			geoInitialized = true;
		}
		excludedRouteIds.clear();
		lrtFeederRoutes.clear();
		String hkFileRoute = outputDir+"/ROUTE_BUS.xml";
		String hkFileRstop = outputDir+"/RSTOP_BUS.xml";
		String hkFileStop = outputDir+"/STOP_BUS.xml";
		String hkFileCcode = outputDir+"/COMPANY_CODE.xml";
		String hkFileStops = outputDir+"/stops.txt";
		readCompanyCodes(hkFileCcode);
		
		readStopsCsv(hkFileStops);
		if(companyType.equals("HongKongGmb")){
			buildGmbData(tmpDir);
			try{
				// Each idmap line is "key,value". If the file cannot be read, gmbIdMap keeps its
				// earlier content.
				String[] lines = FileUtil.read(tmpDir+"/idmap", "UTF-8").split("\n");
				for(int i = 0; i < lines.length; i++){
					String[] items = lines[i].split(",");
					gmbIdMap.put(items[0], items[1]);
				}
			}
			catch(Exception e){
				
			}
			hkFileRoute = outputDir+"/ROUTE_GMB.xml";
			hkFileRstop = outputDir+"/RSTOP_GMB.xml";
			hkFileStop = outputDir+"/STOP_GMB.xml";
		}
		else if(companyType.equals("HongKongTram")){
			hkFileRoute = outputDir+"/ROUTE_TRAM.xml";
			hkFileRstop = outputDir+"/RSTOP_TRAM.xml";
			hkFileStop = outputDir+"/STOP_TRAM.xml";
		}
		else if(companyType.equals("HongKongFerry")){
			hkFileRoute = outputDir+"/ROUTE_FERRY.xml";
			hkFileRstop = outputDir+"/RSTOP_FERRY.xml";
			hkFileStop = outputDir+"/STOP_FERRY.xml";
		}
		writeRoutesJson(hkFileRoute,routeJO);
		HashMap stopId2Name = new HashMap();
		writeRouteStopsJson(hkFileRstop,stopId2Name,rstopJO);
		writeStopsJson(companyType,hkFileStop,stopId2Name,stopJO);
		// Only the bus type passes the three filled objects on to HkBusExporter.
		if(companyType.equals("HongKongBus")){
			new HkBusExporter().export(routeJO, rstopJO, stopJO);
		}
	}
	
	/**
	 * Downloads the fare attribute and fare rule files into the working directory and loads them
	 * with importFareCsv. A failed download returns before the database is touched.
	 */
	public void importFares(Connection conn){
		String urlf1 = ApiEndpoints.getPrefix(0)+"static.data.gov.hk/td/pt-headway-en/fare_attributes.txt";
		String urlf2 = ApiEndpoints.getPrefix(0)+"static.data.gov.hk/td/pt-headway-en/fare_rules.txt";
		String fn1 = "fareAttr.txt";
		String fn2 = "fareRule.txt";
		boolean success = downloadHttp(urlf1,fn1);
		if(!success)
			return;
		success = downloadHttp(urlf2,fn2);
		if(!success)
			return;
		importFareCsv(conn,fn1,fn2);
	}
	
	/**
	 * Replaces the mrtfare rows for prefix with rows from a CSV with a header. Its columns are
	 * route, 1-based direction, origin sequence, destination sequence and fare. Both stops are
	 * resolved with findStopInfo, and rows with an unresolved stop are skipped. Nothing is
	 * committed here; with auto-commit off, the caller decides. Exceptions are swallowed and the
	 * rows inserted so far remain pending.
	 */
	public void importFareRules(Connection conn,String prefix,String file){
		try{
			File f = new File(file);
			FileInputStream fs = new FileInputStream(f);
			InputStreamReader ir = new InputStreamReader(fs, "UTF-8");
			BufferedReader br = new BufferedReader(ir);
			int lineNo = 0;
			PreparedStatement deleteStmt = conn.prepareStatement("delete from mrtfare where cityCode=?");
			deleteStmt.setString(1, prefix);
			deleteStmt.executeUpdate();
			deleteStmt.close();
			PreparedStatement stmt = conn.prepareStatement("insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values"+
					"(?,?,?,?,?,?,'','','','')");
			for(;;){
				String line = br.readLine();
				if(line == null)
					break;
				lineNo++;
				if(lineNo == 1)
					continue;
				if(line.startsWith(bom))
					line = line.substring(1);
				// Direction "2" becomes goBack "1", matching the rebasing in findStopInfo.
				String[] fareitems = line.split(",");
				String routeId = prefix + fareitems[0]; //route_id
				String goBack = (Integer.parseInt(fareitems[1]) - 1)+""; //Direction
				int src = Integer.parseInt(fareitems[2]);
				int dst = Integer.parseInt(fareitems[3]);
				String fare = fareitems[4];
				StopInfo si = findStopInfo(routeId,goBack+"",src);
				if(si == null)
					continue;
				StopInfo dsti = findStopInfo(routeId,goBack+"",dst);
				if(dsti == null)
					continue;
				
				stmt.setString(1, prefix);
				stmt.setString(2, si.name());
				stmt.setString(3, routeId);
				stmt.setString(4, dsti.stopId);
				stmt.setString(5, dsti.name());
				stmt.setString(6, fare);
				stmt.executeUpdate();
				// Progress is printed every 10000 input lines.
				if(lineNo % 10000 == 0){
					System.out.println(lineNo);
				}
			}
			
			br.close();
			fs.close();
			ir.close();
			stmt.close();
		}
		catch(Exception e){
		}
	}
	
	
	
	static Object lock = new Object();
	/**
	 * Scrapes the English schedule index. Each scheduleBox holds list_btn links whose title is a
	 * route code and whose text reads "code Src - Dst". The code is removed from both ends and
	 * schedules gets code → "src@dst". Circular routes use the same text for both ends. Texts that
	 * do not split into exactly two parts on '-' are skipped.
	 */
	public void fetchMtrSchedules(HashMap schedules){
		String html = downloadText(ApiEndpoints.getPrefix(1)+"www.mtr.com.hk/en/customer/services/schedule_index.html",5,1000,4000);
		int next = 0;
		HashSet circularRouteIds = new HashSet();
		for(;;){
			int startPos = html.indexOf("<div class=\"scheduleBox\">",next);
			if(startPos < 0){
				break;
			}
			// A box runs to the first </div> after its opening tag, and the next search resumes
			// just after that point.
			int endPos = html.indexOf("</div>", startPos+1);
			String box = html.substring(startPos,endPos);
			Pattern p = Pattern.compile("<a class=\"list_btn\" title=\"(.*?)\".*?\">(.*?)</a>");
			Matcher m = p.matcher(box);
			while(m.find()){
				String code = m.group(1).trim();
				
				String route = m.group(2).trim();
				route = route.replace("&#x7DAB;", "線");
				String srcz;
				String dstz;
				if(route.contains("Circular Route")){
					route = route.replace("Circular Route", "");
					circularRouteIds.add("");
					srcz = route.replace(code, "").trim();
					dstz = route.replace(code, "").trim();
				}
				else{
				String[] array = route.split("-");
				if(array.length != 2){
					System.err.println("Invalid route src/dest: " + route);
					continue;
				}
				String src = array[0].trim();
				String dst = array[1].trim();
				srcz = src.replace(code,"").trim();
				dstz = dst.replace(code,"").trim();
				}
				// A later link with the same code overwrites the earlier entry.
				schedules.put(code, srcz+"@"+dstz);
			}
			next = endPos + 1;
		}
	}
	
	/**
	 * Returns the first stop in direction dr whose stopId, without its three-character prefix and
	 * "_" suffix, equals locationId; for example "abc123_0" gives "123". Returns null when no stop
	 * matches.
	 */
	public StopInfo findStopInfoByLocation(String routeId, String dr, String locationId){
		ArrayList list = ReadStopInfo.getStopInfoByRouteId(routeId);
		for(Iterator j = list.iterator(); j.hasNext();)
		{	
			StopInfo si = (StopInfo)j.next();
			if(!si.goBack.equals(dr)){
				continue;
			}
			// The stop id must be at least three characters long, or substring throws.
			String location = si.stopId.substring(3).split("_")[0];
			if(location.equals(locationId))
				return si;
		}
		
		return null;
	}
	
	/**
	 * Builds stop, stoplocation and route files for rail lines. The Chinese and English system-map
	 * pages give parallel name lists for translateLineName. hkmtr/route-stop.csv holds "Line:ID
	 * Name" header lines followed by "code Name" station lines, and each finished line goes
	 * through writeLineEntries. Station coordinates come from hkrstoplocation, then from
	 * loadMtrStations, and otherwise default to 0,0. Any exception aborts silently, possibly
	 * before the files are written.
	 */
	public void buildMtrData(String outputDir){
		try{
		HashMap mtroCoordinates = loadMtrStations();
		String scheduleText = downloadText(ApiEndpoints.getPrefix(1)+"www.mtr.com.hk/ch/customer/services/system_map.html",5,1000,4000);
		FileUtil.writeFile("mtrzh.html", scheduleText);
		ArrayList linesTch = parseSystemMapLines(scheduleText);
		String scheduleText2 = downloadText(ApiEndpoints.getPrefix(1)+"www.mtr.com.hk/en/customer/services/system_map.html",5,1000,4000);
		FileUtil.writeFile("mtren.html", scheduleText2);
		ArrayList linesTen = parseSystemMapLines(scheduleText2);
		
		System.out.println(linesTch.size()+ " " + linesTch);
		System.out.println(linesTen.size()+ " " + linesTen);
		System.err.println("Please update hkmtr/route-stop.csv manually if updated!!!!");
		String []routeStopLines = FileUtil.readLine("hkmtr/route-stop.csv");
	
		StringBuilder route = new StringBuilder();
		
		ArrayList coordinates = new ArrayList();
		
		StringBuilder rstop = new StringBuilder();
		
		HashMap stopNames = new HashMap();
		HashMap stopLocations = new HashMap();
		String lineId = "";
		String lineNameZh = "";
		String lineNameEn = "";
		for(int i = 0; i < routeStopLines.length; i++){
			String line = routeStopLines[i];
		
			// Everything after the first word is rejoined with single spaces, so "Line:ABC Foo
			// Line" yields lineId "hkrABC" and name "Foo Line".
			String[] elements = line.split(" ");
			String name = "";
			for(int j= 1;j < elements.length; j++){
				if(j > 1)
					name += " ";
				name += elements[j];
			}
			if(!elements[0].startsWith("Line:"))
			{
				String stopCode = elements[0];
				if(name.equals("Price Edward"))
					name = name.replace("Price Edward", "Prince Edward");
				String nameZh = translateLineName(linesTch,linesTen, name);
				coordinates.add(stopCode + "@" + nameZh + "@" + name);
				continue;
			}
			// Writes the previous line's stations before a new header takes over; the first header
			// finds the list empty and writes nothing.
			if(coordinates.size() > 0){
				writeLineEntries("hkr",lineId,lineNameZh,lineNameEn, coordinates, route,rstop,
						stopNames, stopLocations);
			}
			coordinates.clear();
			lineId = "hkr" + elements[0].substring(5);
			lineNameZh = translateLineName(linesTch,linesTen, name);
			System.out.println("Line: "+ lineId + " " + lineNameZh + " " + 
					name);
			lineNameEn = name;
		}
		// The last line has no following header, so it is written here.
		if(coordinates.size() > 0){
			writeLineEntries("hkr",lineId,lineNameZh,lineNameEn, coordinates, route,rstop,
					stopNames, stopLocations);
		}
		StringBuilder stoplocationText = new StringBuilder();
		ArrayList stopIds = new ArrayList();
		stopIds.addAll(stopNames.keySet());
		// Rows are written in stop-id order, with longitude before latitude in each row.
		Collections.sort(stopIds, new StringComparator());
		for(Iterator it = stopIds.iterator(); it.hasNext();){
			String stopId = (String)it.next();
			String[] zhen = ((String) stopNames.get(stopId)).split(",");
			String nameZh = zhen[0];
			String nameEn = zhen[1];
			String coordinate = (String)stopLocations.get(stopId);
			double lat,lon;
			if(coordinate !=null){
				String cd[] =  coordinate.split(",");
				lat = Double.parseDouble(cd[0].trim());
				lon = Double.parseDouble(cd[1].trim());
			}
			else{
				// loadMtrStations keys by station code, so the three-character company prefix is
				// dropped.
				coordinate = (String)mtroCoordinates.get(stopId.substring(3));
				if(coordinate != null){
				String cd[] =  coordinate.split(",");
				lat = Double.parseDouble(cd[0]);
				lon = Double.parseDouble(cd[1]);
				}
				else{
					System.out.println("Can't find location: " + nameZh + " " + nameEn + " " + stopId);
					lat = 0;
					lon = 0;
				}
			}
			String line = stopId+","+lon+","+nameZh+","+lat+","+nameEn+","+nameZh;
			stoplocationText.append(line+"\n");
		}
		
		File dir = new File(outputDir);
		if(!dir.exists())
			dir.mkdirs();
		FileUtil.writeFile(outputDir+"/stop", rstop.toString());
		FileUtil.writeFile(outputDir+"/stoplocation", stoplocationText.toString());
		FileUtil.writeFile(outputDir+"/route", route.toString());
		System.out.println("If you want to get new MRT fare data, please call getMTRFare(\""+outputDir+"\")");
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Writes hkmtr/fare.sql, which first deletes the hkfare3 rows for the city code taken from the
	 * first route id's first three characters. The stations CSV maps city code + column 2 to
	 * column 3. The fares CSV maps "column1-column3" to columns 7, 11 and 12 joined with '@'. For
	 * each stored location with a code, one insert is emitted per direction-0 stop on every route
	 * whose code pair has a fare.
	 */
	public void buildHkMtrFareSql(String cityCodeSource){
		try{
			ReadBusInfoDB.initialize(cityCodeSource,"Zh_tw");
			String cityCode = "";
			for(Iterator it = ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();){
				String routeId = (String)it.next();
				cityCode = routeId.substring(0,3);
				break;
			}
		String csv = downloadText(ApiEndpoints.getPrefix(1)+"opendata.mtr.com.hk/data/mtr_lines_and_stations.csv",5,1000,4000);
		FileUtil.writeFile("hkmtr/mtrlinesstations.csv", csv);
		csv = csv.replace("\r\n", "\n");
		String lines[] = csv.split("\n");
		
		HashMap mtrLocIdMap = new HashMap();
		String fields[] = lines[0].split(",");
		for(int i = 1; i < lines.length;i++){
			String field[] = lines[i].split(",");
			// Quotes are removed after splitting, so a quoted value containing a comma changes the
			// column count and the row is skipped.
			if(field.length == fields.length){
				for(int j = 0; j < field.length; j++){
					field[j] = field[j].replace("\"","");
				}
				mtrLocIdMap.put(cityCode+field[2],field[3]);
			}
			else
				System.err.println("Error csv columns: "+lines[i]); 
		}
		
		
		String fareText = downloadText(ApiEndpoints.getPrefix(1)+"opendata.mtr.com.hk/data/mtr_lines_fares.csv",5,1000,4000);
		FileUtil.writeFile("hkmtr/mtrfare.csv", fareText);
		fareText = fareText.replace("\r\n", "\n");
		String flines[] = fareText.split("\n");
		
		HashMap mtrLocFareMap = new HashMap();
		String ffields[] = flines[0].split(",");
		for(int i = 1; i < flines.length;i++){
			String field[] = flines[i].split(",");
			if(field.length == ffields.length){
				for(int j = 0; j < field.length; j++){
					field[j] = field[j].replace("\"","");
				}
				mtrLocFareMap.put(field[1]+"-"+field[3],field[7]+"@"+field[11]+"@"+field[12]);
			}
			else
				System.err.println("Error csv columns: "+flines[i]); 
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/*!40101 SET NAMES utf8 */;\n");
		sb.append("delete from hkfare3 where citycode='"+cityCode+"';\n");
		int totalSize = 0;
		// This loops over every stored location, every route and every stop, so its cost grows
		// with their product.
		for(Iterator it = ReadBusInfoDB.stopLocationIdMap.keySet().iterator();it.hasNext();){
			String locId = (String)it.next();
			StopLocation sl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(locId);
			String src = sl.name;
			String srcCode = (String)mtrLocIdMap.get(sl.locationId);
			if(srcCode == null)
				continue;
			for(Iterator j = ReadBusInfoDB.allRouteIdList.iterator();j.hasNext();){
				String routeId = (String)j.next();
				ArrayList stopl = ReadStopInfo.getStopInfoByRouteId(routeId);
				for(int i = 0; i < stopl.size(); i++){
					StopInfo si = (StopInfo)stopl.get(i);
					if(!si.goBack.equals("0"))
						continue;
					String dst = si.name();
					String dststopid = si.stopId;
					String dstLocId = (String)mtrLocIdMap.get(si.stopLocationId);
					if(dstLocId == null){
						continue;
					}
					String value = (String)mtrLocFareMap.get(srcCode+"-"+dstLocId);
					if(value == null){
						continue;
					}
					
					String[] purses = value.split("@");
					String insertsql = "insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values "+
						"('"+cityCode+"','"+sqlText(src)+"','"+routeId+"','"+dststopid+"','"+sqlText(dst)+"',";
					insertsql += "'"+purses[0]+"','"+purses[1]+"','"+purses[2]+"','')";
					insertsql += ";";
					sb.append(insertsql+"\n");
					totalSize++;
				}
			}
		}
		System.out.println("Total got fare info size: " + totalSize);
		FileUtil.writeFile("hkmtr/fare.sql", sb.toString());
		System.out.println("SQL write to " + "hkmtr/fare.sql");
		// Blocks for a console line; only an answer starting with 'y' uploads the script.
		Scanner scanner = new Scanner(System.in);
		System.out.println("Upload fare data to server?(y/n)");
		String line = scanner.nextLine();
		if(line.startsWith("y")){
			uploadFareFile("hkmtr/fare.sql");
		}
		}catch(Exception e){
		}
	}
	
	// a name as the text of an SQL string literal
	private static String sqlText(String name){
		// Backslashes are doubled before quotes are doubled, so the added escapes are not escaped
		// again: it's becomes it''s and a\b becomes a\\b.
		return name.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Same flow as buildHkMtrFareSql for light-rail fares. Station codes are the location ids
	 * without their three-character prefix, fare keys are "column0-column1", and the three fare
	 * values come from columns 8, 9 and 10. Output goes to hkmtr/lrtfare.sql.
	 */
	public void buildLrtFareSql(String cityCodeSource){
		try{
			ReadBusInfoDB.initialize(cityCodeSource,"Zh_tw");
			String cityCode = "";
			for(Iterator it = ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();){
				String routeId = (String)it.next();
				cityCode = routeId.substring(0,3);
				break;
			}
		
		String fareText = downloadText(ApiEndpoints.getPrefix(1)+"opendata.mtr.com.hk/data/light_rail_fares.csv",5,1000,4000);
		FileUtil.writeFile("hkmtr/lrtrailfare.csv", fareText);
		fareText = fareText.replace("\r\n", "\n");
		String flines[] = fareText.split("\n");
		
		HashMap mtrLocFareMap = new HashMap();
		String ffields[] = flines[0].split(",");
		for(int i = 1; i < flines.length;i++){
			String field[] = flines[i].split(",");
			if(field.length == ffields.length){
				for(int j = 0; j < field.length; j++){
					field[j] = field[j].replace("\"","");
				}
				mtrLocFareMap.put(field[0]+"-"+field[1],field[8]+"@"+field[9]+"@"+field[10]);
			}
			else
				System.err.println("Error csv columns: "+flines[i]); 
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/*!40101 SET NAMES utf8 */;\n");
		sb.append("delete from hkfare3 where citycode='"+cityCode+"';\n");
		int totalSize = 0;
		for(Iterator it = ReadBusInfoDB.stopLocationIdMap.keySet().iterator();it.hasNext();){
			String locId = (String)it.next();
			StopLocation sl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(locId);
			String src = sl.name;
			String srcCode = sl.locationId.substring(3);
			if(srcCode == null)
				continue;
			for(Iterator j = ReadBusInfoDB.allRouteIdList.iterator();j.hasNext();){
				String routeId = (String)j.next();
				ArrayList stopl = ReadStopInfo.getStopInfoByRouteId(routeId);
				for(int i = 0; i < stopl.size(); i++){
					StopInfo si = (StopInfo)stopl.get(i);
					if(!si.goBack.equals("0"))
						continue;
					String dst = si.name();
					String dststopid = si.stopId;
					String dstLocId = si.stopLocationId.substring(3);
					String value = (String)mtrLocFareMap.get(srcCode+"-"+dstLocId);
					if(value == null){
						continue;
					}
					
					String[] purses = value.split("@");
					String insertsql = "insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values "+
						"('"+cityCode+"','"+sqlText(src)+"','"+routeId+"','"+dststopid+"','"+sqlText(dst)+"',";
					insertsql += "'"+purses[0]+"','"+purses[1]+"','"+purses[2]+"','')";
					insertsql += ";";
					sb.append(insertsql+"\n");
					totalSize++;
				}
			}
		}
		System.out.println("Total got fare info size: " + totalSize);
		FileUtil.writeFile("hkmtr/lrtfare.sql", sb.toString());
		System.out.println("SQL write to " + "hkmtr/lrtfare.sql");
		Scanner scanner = new Scanner(System.in);
		System.out.println("Upload fare data to server?(y/n)");
		String line = scanner.nextLine();
		if(line.startsWith("y")){
			uploadFareFile("hkmtr/lrtfare.sql");
		}
		}catch(Exception e){
		}
	}
	
	/**
	 * Builds route, stop and stoplocation files for feeder-bus routes with ids "hkm" + code from
	 * two open-data CSVs. Route names are split on 至 and details on " to "; the second part is the
	 * source and the first the destination. Circular routes, whose detail contains "Circular", get
	 * an empty destination. Route rows must have one column fewer than the header. Any exception
	 * aborts silently.
	 */
	public void buildLrtRoutes(String outputDir){
		try{
		String csv2 = downloadText(ApiEndpoints.getPrefix(1)+"opendata.mtr.com.hk/data/mtr_bus_routes.csv",5,1000,4000);
		String []lines = csv2.replace("\r\n", "\n").split("\n");
		StringBuilder route = new StringBuilder();
		HashSet circularRouteIds = new HashSet();
		String[] rfields = lines[0].split(",");
		for(int i = 1; i < lines.length; i++){
			String[] rvalues = lines[i].split(",");
			// Rows with any other column count are reported and skipped.
			if(rvalues.length != rfields.length -1){
				System.out.println("Columns not equal with first line: "+lines[i]);
				continue;
			}
			for(int j = 0; j < rvalues.length; j++)
				rvalues[j] = rvalues[j].replace("\"","");
			String routeId = "hkm"+rvalues[0];
			String commonRouteName = rvalues[0];
			String routeDetail = rvalues[2].replace(",","");
			String routeName = rvalues[1].replace(",","");
			boolean bCircular = false;
			if(routeDetail.contains("Circular"))
			{
				bCircular = true;
				circularRouteIds.add(routeId);
			}
			String dst ="";
			// For circular routes only one endpoint exists, so the destination fields stay empty.
			if(!bCircular)
				dst = routeName.split("至")[0].replace(",", "").replace(" ","");
			String src = routeName.split("至")[1].replace(",","").replace(" ","");
			src+="@@"+routeName;
			String dstText = "";
			if(!bCircular)
				dstText = routeDetail.split(" to ")[0].replace(",","");
			String srcText = routeDetail.split(" to ")[1].replace(",","");
			route.append(src+","+dst+","+commonRouteName+"##港鐵巴士,"+routeId+","+commonRouteName+"##LRT,"+srcText+","+dstText+","+commonRouteName+"\n");
		}
		System.out.println("CircularRoutes: " + circularRouteIds);
		String csv3 = downloadText(ApiEndpoints.getPrefix(1)+"opendata.mtr.com.hk/data/mtr_bus_stops.csv",5,1000,4000);
		String [] lines2 = csv3.replace("\r\n", "\n").split("\n");
		StringBuilder stop = new StringBuilder();
		StringBuilder stoplocation = new StringBuilder();
		
		HashSet stopLocIds = new HashSet();
		String[] locfields = lines2[0].split(",");
		int lastOutBound = 0;
		for(int i = 1; i < lines2.length; i++){
			String[] locvalues = ApiVersionPath.splitFields(lines2[i]);
			if(locfields.length != locvalues.length){
				System.err.println("not equal columns: " + lines2[i]);
				continue;
			}
			for(int j = 0; j < locvalues.length; j++)
				locvalues[j] = locvalues[j].trim();
			String englishStopName = locvalues[7].replace(",", " ");
			// A name whose byte length in the platform charset differs from its character count
			// contains non-ASCII characters, and the row is skipped.
			if(englishStopName.length() != englishStopName.getBytes().length){
				System.err.println("Line#"+(i+1)+":Not english name:"+englishStopName);
				continue;
			}
			String chineseStopName = locvalues[6].replace(",","").replace(" (","(");
			String stopLocationId = "hkm"+locvalues[3];
			String latStop = locvalues[4];
			String longStop = locvalues[5];
			String routeCode = "hkm"+locvalues[0];
			String goBack="0";
			if(locvalues[1].equals("O")){
				goBack = "0";
			}
			else if(locvalues[1].equals("I")){
				goBack = "1";
			}
			// Sequence values such as "3.00" lose ".00" before parsing.
			int seqNo = Integer.parseInt(locvalues[2].replace(".00", ""));
			
			// inbound sequence numbers continue after the outbound ones
			if(goBack.equals("0")){
				lastOutBound = seqNo;
			}
			// lastOutBound is the last outbound sequence seen in the file, so rows must come route
			// by route with outbound first. With outbound stops 1 to 8, inbound 1 becomes 9.
			if(goBack.equals("1")){
				seqNo += lastOutBound;
			}
			String thisline = goBack+","+seqNo+","+ routeCode+","+stopLocationId+"_"+
					goBack+","+stopLocationId;
			stop.append(thisline+"\n");
			// Each location is written once, even when several routes use it.
			if(!stopLocIds.contains(stopLocationId)){
				stoplocation.append(stopLocationId+","+longStop+","+
					chineseStopName+","+latStop
					+","+englishStopName+","+chineseStopName+"\n");
				stopLocIds.add(stopLocationId);
			}
		}
		
		File dir = new File(outputDir);

		if(!dir.exists())

			dir.mkdirs();
		
		FileUtil.writeFile(outputDir+"/stop", stop.toString());
		FileUtil.writeFile(outputDir+"/stoplocation", stoplocation.toString());
		FileUtil.writeFile(outputDir+"/route", route.toString());
		
	}
	catch(Exception e){
		
	}
	}
	
	/**
	 * Builds light-rail files. hkblrt/stop.csv lines read "code English words… Chinese" and give
	 * two-way name maps with ids "hkl" + code. English route ends come from fetchMtrSchedules;
	 * Chinese ends and stop lists come from the Chinese schedule page. Stops get direction 0 in
	 * page order, and non-circular routes also get direction 1 in reverse. Each stop's location is
	 * looked up once by Chinese name in hkblrt/stoplocation.csv, defaulting to 0,0.
	 */
	public void buildLrtData(String outputDir){
		HashSet stopLocations = readStopLocationCsv();
		String[] stopLines = FileUtil.readLine("hkblrt/stop.csv");
		StringBuilder route = new StringBuilder();
		StringBuilder stop = new StringBuilder();
		StringBuilder stoplocation = new StringBuilder();
		
		HashSet stopids = new HashSet();
		HashMap stopIdsName2Id = new HashMap();
		HashMap stopIdsId2Name = new HashMap();
		for(int i = 0; i < stopLines.length; i++){
			String[] stopFields = stopLines[i].split(" ");
			String stopName = "";
			// Fields between the first (code) and the last (Chinese name) form the English name.
			for(int j = 1; j < stopFields.length - 1; j++){
				if(!stopName.isEmpty()){
					stopName += " ";
				}
				stopName += stopFields[j];
			}
			stopName = stopName.replace(",", " ");
			if(stopName.length() != stopName.getBytes().length){
				System.out.println("Line#"+(i+1)+":Not english name:"+stopName);
				continue;
			}
			String stopNameZ = stopFields[stopFields.length - 1];
			// Commas are removed, then numeric entities such as "&#12345;" are turned into
			// characters.
			stopNameZ = decodeHtmlEntities(stopNameZ.replace(",", ""));
			String stopId = "hkl"+stopFields[0];
			stopIdsId2Name.put(stopId, stopNameZ+"@"+stopName);
			stopIdsName2Id.put(stopNameZ, stopId);
		}
		
		HashMap schedules = new HashMap();
		fetchMtrSchedules(schedules);
		
		
		String scheduleText = downloadText(ApiEndpoints.getPrefix(1)+"www.mtr.com.hk/ch/customer/services/schedule_index.html",5,1000,4000);

		HashMap lrtColorMap = new HashMap();
		for(int i = 0; i < routeColorPairs.length; i+=2){
			lrtColorMap.put(routeColorPairs[i], routeColorPairs[i+1]);
		}
		
		HashSet circularRouteIds = new HashSet();
		int next = 0;
		for(;;){
			int startPos = scheduleText.indexOf("<div class=\"scheduleBox\">",next);
			if(startPos < 0){
				break;
			}
			int endPos = scheduleText.indexOf("</div>", startPos+1);
			String box = scheduleText.substring(startPos,endPos);
			Pattern p = Pattern.compile("<a class=\"list_btn\" title=\"(.*?)\".*?\">(.*?)</a>");
			Matcher m = p.matcher(box);
			// The stop table parsed below belongs to mtrRouteId, the last route link found in the
			// same box.
			String mtrRouteId = "";
			
			while(m.find()){
				String code = m.group(1).trim();
				String schedule = (String)schedules.get(code);
				mtrRouteId = "hkl"+code;
				String routeText = m.group(2).trim();
				routeText = routeText.replace("&#x7DAB;", "線");
				String srcz;
				String dstz;
				String routeNameEn;
				if(routeText.contains("循環線")){
					routeText = routeText.replace("循環線", "");
					circularRouteIds.add(mtrRouteId);
					srcz = routeText.replace(code, "").trim();
					dstz = routeText.replace(code, "").trim();
					String circularName = code+"循環線";
					// Circular routes 705 and 706 get different suffixes, so their route names
					// stay distinct.
					if(circularName.startsWith("705")){
						circularName += "(逆行)";
					}
					else if(circularName.startsWith("706")){
						circularName += "(順行)";
					}
					routeNameEn = code + " Circular Route";
					code = circularName;
				}
				else{
				String[] array = routeText.split("-");
				if(array.length != 2){
					System.err.println("Invalid route src/dest: " + routeText);
					continue;
				}
				String first;
				String second;
				// For 761P the two ends of the link text are swapped before use.
				if(code.equals("761P")){
					first = array[1].trim();
					second = array[0];
				}
				else{
					first = array[0].trim();
					second = array[1];
				}
				second = second.trim();
				srcz = first.replace(code,"").trim();
				dstz = second.replace(code,"").trim();
				routeNameEn = code;
				}
				String srcE;
				String dstE;
				// English ends come from the English schedule page when the code is known there;
				// otherwise the Chinese ends are reused.
				if(schedule != null){
					srcE = schedule.split("@")[0].trim().replace(",", " ");
					dstE = schedule.split("@")[1].trim().replace(",", " ");
				}
				else{
					dstE = dstz;
					srcE = srcz;
				}
				System.out.println(mtrRouteId+" "+srcz+" "+dstz);
				String color = "";
				if(lrtColorMap.get(mtrRouteId)!=null){
					color = "#"+(String)lrtColorMap.get(mtrRouteId);
				}
				// Route row: Chinese destination, Chinese source, name with a tag and optional
				// "#hex", route id, English name with a tag, English destination, English source,
				// then the name again.
				route.append(dstz+","+srcz+","+code+"##輕鐵"+color+","+
						mtrRouteId+","+routeNameEn+"##LRT2"+color+","+dstE+","+
						srcE+","+code+"\n");
			}
			
			String aBox = scheduleText.substring(startPos,endPos);
			aBox = aBox.replace("\r\n", "");
			aBox = aBox.replace("\n", "");
			aBox = aBox.replaceAll("<!--.*?-->", "");
			Pattern p2 = Pattern.compile("<tr><td>(.*?)</td>.*?</tr>");
			Matcher m2 = p2.matcher(aBox);
			ArrayList stopIds = new ArrayList();
			int seqNo = 1;
			while(m2.find()){
				// Spaces are removed, one character variant is replaced, and names containing
				// "田景(" are cut to that name, so page names match the keys built from stop.csv.
				String stopName = m2.group(1).replace(" ","").replace("天恆", "天恒");
				if(stopName.contains("田景(")){
					stopName = "田景";
				}
				System.out.println(stopName);
				String stopId = (String)stopIdsName2Id.get(stopName);
				if(stopId == null){
					System.err.println("Can't find stopId: " + stopName);
					continue;
				}
				String stopNameZ = ((String)stopIdsId2Name.get(stopId)).split("@")[0];
				String stopNameE = ((String)stopIdsId2Name.get(stopId)).split("@")[1];
				String thisline = 0+","+seqNo+","+mtrRouteId+","+stopId+"_0,"+stopId;
				stop.append(thisline+"\n");
				if(!stopids.contains(stopId))
				{
					String latlon = null;
					// Linear scan of the location lines, whose set order is unspecified; the first
					// line whose first field equals the Chinese name wins.
					for(Iterator it = stopLocations.iterator();it.hasNext();){
						String[] items = ((String)it.next()).split(",");
						if(items[0].equals(stopNameZ)){
							latlon = items[1]+","+items[2];
							break;
						}
					}
					String lat;
					String lon;
					if(latlon == null){
						System.err.println("Cant find stoplocation: " + stopNameZ);
						lat = "0";
						lon = "0";
					}
					else{
						lat = latlon.split(",")[0];
						lon = latlon.split(",")[1];
					}
					String stopLine = stopId+","+lon+","+stopNameZ+","+
							lat+","+stopNameE+","+stopNameZ;
					stoplocation.append(stopLine+"\n");
					stopids.add(stopId);
				}
				stopIds.add(stopId);
				seqNo++;
			}
			
			// Non-circular routes get a reversed direction-1 list whose sequence numbers continue
			// from the outbound count.
			if(!circularRouteIds.contains(mtrRouteId))
			{
				for(int i = stopIds.size()-1; i >= 0; i--){
					String stopId = (String)stopIds.get(i);
					String thisline = 1+","+seqNo+","+mtrRouteId+","+stopId+"_1,"+stopId;
					stop.append(thisline+"\n");
					seqNo++;
				}
			}
			next = endPos + 1;
		}
		stoplocation.append("hklxxx,0.0,xxx,0.0,xxx,xxx\n");
		File dir = new File(outputDir);

		if(!dir.exists())

			dir.mkdirs();
		
		FileUtil.writeFile(outputDir+"/stop", stop.toString());
		FileUtil.writeFile(outputDir+"/stoplocation", stoplocation.toString());
		FileUtil.writeFile(outputDir+"/route", route.toString());
		System.err.println("You can download LRT Fare by calling to getLRTFare(\""+outputDir+"\")");
		
	}
	/**
	 * Returns the raw lines of hkblrt/stoplocation.csv as a set, so duplicate lines collapse. A
	 * read failure returns whatever was added.
	 */
	public HashSet readStopLocationCsv(){
		HashSet result = new HashSet();
		try{
			String locationcsv = "hkblrt/stoplocation.csv";
			String[] csvLines = FileUtil.readLine(locationcsv);
			for(int j = 0; j < csvLines.length; j++){
				result.add(csvLines[j]);
			}
		}
		catch(Exception e){
			return result;
		}
		return result;
	}
	/**
	 * Streams an HTTPS response to filename and returns true only for status 200 with the copy
	 * finished. There is one attempt and a 990-second read timeout; the connect timeout is left at
	 * its default.
	 */
	public boolean downloadHttps(String url, String filename) {
    	// Every '+' is sent as "%20", so a literal plus cannot appear in the request.
    	url = url.replace("+", "%20");
        boolean success = false;
        try {
        	if(verbose)
        	    System.out.println("[BUS] Downloading ...." + url);   
            URL obj = new URL(url);
			installPlatformSsl();
            HttpsURLConnection con =(HttpsURLConnection) obj.openConnection();
        
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", userAgent);
            con.setReadTimeout(990000);
    
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = con.getInputStream();
                FileOutputStream out = new FileOutputStream(filename);
    
                int bytesRead = -1;
                byte[] buffer = new byte[8192];
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
    
                out.close();
                inputStream.close();
                success = true;
                if(verbose)
                	System.out.println("File downloaded to "+filename);
            } else {          
            	if(verbose)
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
	 * Splits a line like "<NAME>value</NAME>" into {"NAME", "value"}. The tag lies between the
	 * first '<' and '>', and the value runs to the next '<'. "<A></A>" gives {"A", ""}, while
	 * "<A>" or "<A/>" with no later '<' returns null.
	 */
	public String[] parseTagPair(String input)
	{
		int tagStart = input.indexOf("<",0);
		if(tagStart < 0)
			return null;
		int tagEnd = input.indexOf(">",tagStart);
		if(tagEnd < 0)
			return null;
		int valueStart = tagEnd;
		int valueEnd = input.indexOf("<",valueStart);
		if(valueEnd < 0)
			return null;
		String[] result = {input.substring(tagStart+1,tagEnd),
				input.substring(valueStart+1,valueEnd)};
		return result;
	}
	/**
	 * Reloads stopCoordinates from a CSV with a header. Column 0 is the key, and columns 2 and 3
	 * are stored as "c2,c3", which other methods read as lat,lon. Lines without exactly seven
	 * fields are reported and skipped. A file that cannot be opened leaves the map empty.
	 */
	public void readStopsCsv(String stopsCsv){
		stopCoordinates.clear();
		try {
				File f = new File(stopsCsv);
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
				BufferedReader br = new BufferedReader(ir);
				int lineNo = 0;
				for(;;){
					String line = br.readLine();
					if(line == null)
						break;
					lineNo++;
					if(lineNo == 1)
						continue;
					if(line.startsWith(bom))
						line = line.substring(1);
					// Commas inside quoted values are removed and the quotes dropped, so a quoted
					// name such as "A, B" no longer shifts the later columns.
					line = stripQuotedCommas(line);
					line = line.replaceAll("\"(.*?)\"","$1");
					String[] values = line.split(",");
					if(values.length != 7){
						System.out.println("Err format line"+line);
						continue;
					}
					
					stopCoordinates.put(values[0], values[2]+","+values[3]);
				}
				br.close();
		}catch(Exception e){
		}
	
	}
	
/**
 * Plain-HTTP counterpart of downloadHttps, without a read timeout and with the same status-200
 * rule.
 */
public boolean downloadHttp(String url, String fileName){
	url = url.replace("+", "%20");
	// Any URL containing "https" anywhere, not only as its scheme, goes to downloadHttps.
	if(url.contains("https")){
		return downloadHttps(url, fileName);
	}
	boolean success = false;
	try {
		if(verbose)
				System.out.println("[BUS] Downloading ...." + url);   
	    URL obj = new URL(url);
	    HttpURLConnection con =(HttpURLConnection) obj.openConnection();
	
	    con.setRequestMethod("GET");
	    con.setRequestProperty("User-Agent", userAgent);
	
	    int responseCode = con.getResponseCode();
	    if (responseCode == HttpURLConnection.HTTP_OK) {
	        InputStream inputStream = con.getInputStream();
	        FileOutputStream out = new FileOutputStream(fileName);
	
	        int bytesRead = -1;
	        byte[] buffer = new byte[8192];
	        while ((bytesRead = inputStream.read(buffer)) > 0) {
	            out.write(buffer, 0, bytesRead);
	        }
	
	        out.close();
	        inputStream.close();
	        success = true;
	        if(verbose)
	        	System.out.println("File downloaded to "+fileName);
	    } else {          
	        if(verbose)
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

public void readCompanyCodes(String fileName){
	try{
		ArrayList values = readXmlRecords(fileName,"COMPANY_CODE",
				"COMPANY_CODE,COMPANY_NAMEC,COMPANY_NAMEE");
		companyNames.clear();
		for(int i = 0; i < values.size(); i++){
			String [] fieldValues = (String[])values.get(i);
			companyNames.put(fieldValues[0], fieldValues[1]+"@@"+fieldValues[2]);
		}
	}
	catch(Exception e){
		
	}
}

/**
 * For each quoted segment, removes commas and turns tabs into spaces: a,"b,c",d becomes a,"bc",d.
 */
public String stripQuotedCommas(String text){
	try{
		Pattern quotedPattern = Pattern.compile("\"(.*?)\"");
		Matcher quotedMatcher = quotedPattern.matcher(text);
		while(quotedMatcher.find()){
			String old = quotedMatcher.group(1);
			String newStr = old.replace(",","");
			newStr = newStr.replace("\t", " ");
			// The replacement applies to the whole line, so the same text elsewhere outside the
			// quotes changes as well.
			text = text.replace(old,newStr);
		}
	}
	catch(Exception e){
		return text;
	}
	return text;
}
/**
 * Delegates all downloading to RouteDataWriter and always reports success.
 */
public boolean prepareOutputDir(String outputDir){
	RouteDataWriter rdw = new RouteDataWriter();
	rdw.downloadAll(outputDir);
	return true;
}



/**
 * Rewrites outputDir/route, adding "#hex" to fields 2 and 4 when the id in field 3 has an entry in
 * routeColorPairs. Rows need at least eight fields, and a coloured row keeps only the first eight.
 * Any exception leaves the file unchanged, because it is written only after the loop.
 */
public void appendRouteNames(String outputDir){
	try{
	HashMap lrtColorMap = new HashMap();
	for(int i = 0; i < routeColorPairs.length; i+=2){
			lrtColorMap.put(routeColorPairs[i], routeColorPairs[i+1]);
	}
	String routes = outputDir+"/route";
	String []routeLines = FileUtil.readLine(routes);
	StringBuilder log = new StringBuilder();
	for(int i = 0; i < routeLines.length; i++){
		String [] items = routeLines[i].split(",");
		String name = items[3];
		String color = (String)lrtColorMap.get(name);
		if(color == null){
			log.append(routeLines[i]+"\n");
		}
		else{
			String newValue = items[0] + "," +items[1]+","+
					items[2]+"#"+color+","+
					items[3]+","+items[4]+
					"#"+
					color+","+items[5]+","+items[6]+","+items[7];
			log.append(newValue+"\n");
		}
	}
	FileUtil.writeFile(routes, log.toString());
	}
	catch(Exception e){
		
	}
	}

/**
 * Appends the cached minibus route, stop and stoplocation files to outputDir, then writes an idmap
 * without the "gmb" name-key lines, keeping only the id entries.
 */
public void copyGmbCache(String outputDir){
	try{
	appendFile(tmpDir+"/route",outputDir+"/route");
	appendFile(tmpDir+"/stop", outputDir+"/stop");
	appendFile(tmpDir+"/stoplocation", outputDir+"/stoplocation");
	String idmaps[] = FileUtil.readLine(tmpDir+"/idmap");
	StringBuilder idmap_ = new StringBuilder();
	// Lines starting with "gmb" are the name+endpoint keys that only writeRoutesJson needs.
	for(int i = 0; i < idmaps.length; i++){
		if(!idmaps[i].startsWith("gmb"))
			idmap_.append(idmaps[i]+"\n");
	}
	FileUtil.writeFile(outputDir+"/idmap", idmap_.toString());
	}
	catch(Exception e){
	}
}

/**
 * Converts the camera XML to "description,url,lat,lon" lines through org.json's XML conversion.
 * Commas are removed from descriptions. Any failure returns the lines built so far.
 */
public String parseTrafficImageXml(String xml){
	StringBuilder sb = new StringBuilder();
	try{
		
		JSONObject jo = XML.toJSONObject(xml);
		if(verbose)
		System.out.println(jo);
		JSONArray images = jo.getJSONObject("image-list").getJSONArray("image");
		for(int i = 0; i < images.length(); i++){
			JSONObject camera = images.getJSONObject(i);
			String name = camera.getString("description");
			name = name.replace(",", "");
			String lat = camera.get("latitude").toString();
			String lon = camera.get("longitude").toString();
			String url = camera.getString("url");
			if(!sb.toString().isEmpty())
				sb.append("\n");
			sb.append(name+","+url+","+lat+","+lon);
		}
	}
	catch(Exception e){
		
	}
	return sb.toString();
}
/**
 * Downloads the camera list, joins its lines without separators, and writes the parsed rows to
 * path. A status other than 200 writes nothing.
 */
public void downloadTrafficCameras(String path){
	String path2 = ApiEndpoints.getPrefix(1)+"static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_Tc.xml";
	try{
		if(verbose)
			System.out.println("[BUS] Downloading ...." + path2);   
	    URL obj = new URL(path2);
		installPlatformSsl();
	    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	    con.setRequestMethod("GET");
	    con.setRequestProperty("accept", "application/xml");
	    con.setRequestProperty("User-Agent", userAgent);
	    int responseCode = con.getResponseCode();
	    if (responseCode == 200) {
			InputStream is = con.getInputStream(); 
	        
	        InputStreamReader ir = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(ir);
            StringBuilder sb = new StringBuilder();
           
            // On end of stream the readers and connection are closed and the parsed file is
            // written before returning.
            for(;;)
            {
	        	String line = br.readLine();
	        	if(line != null){
	        		sb.append(line);
	        	}
	        	else {
	        		br.close();
		        	ir.close();
			        is.close();
			        con.disconnect();
			        if(verbose)
			        	System.out.println(sb.toString());
			        FileUtil.writeFile(path, parseTrafficImageXml(sb.toString()));
			    	System.out.println("Write traffic image file to " + path);
			        return;
	        	}
	        }
	    }
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}   
}

/**
 * Downloads a KMZ, unzips it to output + "tmp", and scans doc.kml for Placemark blocks, writing
 * "nameZh,nameEn,lat,lon" for each. Any failure is printed and skips writing the output, which
 * happens only after the loop.
 */
public void downloadRlcJunctions(String output){
	String path = ApiEndpoints.getPrefix(1)+"www.td.gov.hk/datagovhk_td/junctions-with-rlc/resources/junctions_with_rlc.kmz";
   try{

	   String output2 = output+".zip";
	installPlatformSsl();
    KmzExtractor.downloadFile(path,output+".zip");
    KmzExtractor.unzip(output2, output+"tmp");
    String kmlText = FileUtil.read(output+"tmp/doc.kml", "UTF-8");
    int next = 0;
    String kmzText = "";
    for(;;){
    	 int startPos = kmlText.indexOf("<Placemark", next);
    	 if(startPos < 0)
    		 break;
    	 next = kmlText.indexOf("</Placemark",startPos+1);
    	 if(next < 0)
    		 break;
    	 // Moves one past the closing tag's '<', so the next search starts after this placemark.
    	 next+=1;
    	 String placemarkText = kmlText.substring(startPos,next);
    	 String name_en = matchFirstGroup(placemarkText, "<SimpleData name=\"SITE_DESC_ENG\">(.*?)</SimpleData>");
    	 String name_tc = matchFirstGroup(placemarkText, "<SimpleData name=\"SITE_DESC_CHI\">(.*?)</SimpleData>");
    	 String coordinates = matchFirstGroup(placemarkText, "<coordinates>(.*?)</coordinates>");
    	 // KML coordinates are "longitude,latitude[,altitude]", so loc[1] is the latitude written
    	 // first.
    	 String[]loc = coordinates.split(",");
    	
    	 String nLoc = name_tc.replace(",", "") + ","+name_en.replace(",","")+","+loc[1]+","+loc[0];
    	 if(!kmzText.isEmpty()){
    		 kmzText += "\n";
    	 }
    	 kmzText += nLoc;
    	 
     }
    FileUtil.writeFile(output, kmzText);
    }
    catch(Exception e){
    	e.printStackTrace();
    }
}
	/**
	 * Compares against route ids: returns the first route whose id, without its three-character
	 * prefix, equals the given code, or null when none does.
	 */
	public String findRouteIdByStopCode(String stopCode){
		for(Iterator it = ReadBusInfoDB.allRouteIdList.iterator(); it.hasNext();){
			String routeId = (String)it.next();
			String code = routeId.substring(3);
			if(stopCode.equals(code)){
				return routeId;
			}
		}
		return null;
	}
/**
 * Builds bus route, stop and stoplocation files with ids "hkbK" + route_serviceType_direction. The
 * XML export and writeRoutesJson run first only to refill kmbCompanyNames and lwbCompanyNames,
 * which later pick the operator label. Route, route-stop and stop JSON are then downloaded unless
 * offline is set. A download failure returns early; other exceptions are printed.
 */
public void buildKmbData(String outputDir){
	try{
	File dir = new File(outputDir);
	if(!dir.exists())
		dir.mkdir();
	File dir2 = new File("HKBusDataNew");
	if(!dir2.exists())
		dir2.mkdir();
	kmbCompanyNames.clear();
	this.lwbCompanyNames.clear();
	RouteDataWriter rdw = new RouteDataWriter();
	// HKBusDataNew is prepared and exported again on every call.
	rdw.prepareDir("HKBusDataNew");
	rdw.exportXmlFiles("HKBusDataNew");
	readCompanyCodes("HKBusDataNew/COMPANY_CODE.xml");
	writeRoutesJson("HKBusDataNew/ROUTE_BUS.xml",new JSONObject());
	
	String url = ApiEndpoints.getPrefix(1)+"data.etabus.gov.hk/v1/transport/kmb/route-stop";
	boolean success = offline ? true : downloadHttp(url,"HKBusDataNew/routestop.json");
	if(!success)
	{
		System.err.println("Error downloading " + url);
		return;
	}
	
	String url2 = ApiEndpoints.getPrefix(1)+"data.etabus.gov.hk/v1/transport/kmb/route";
	success = offline ? true : downloadHttp(url2,"HKBusDataNew/route.json");
	if(!success)
	{
		System.err.println("Error downloading " + url2);
		return;
	}
	
	String url3 = ApiEndpoints.getPrefix(1)+"data.etabus.gov.hk/v1/transport/kmb/stop";
	success = offline ? true : downloadHttp(url3,"HKBusDataNew/stop.json");
	if(!success)
	{
		System.err.println("Error downloading " + url3);
		return;
	}
	
	String strRoute = FileUtil.read("HKBusDataNew/route.json", "UTF-8");
	JSONObject jo = new JSONObject(strRoute);
	JSONArray ja = jo.getJSONArray("data");
	HashMap route2Name = new HashMap();
	for(int i = 0; i < ja.length(); i++){
		JSONObject item = ja.getJSONObject(i);
		String route = item.getString("route");
		String serviceType = item.getString("service_type");
		String direction = item.getString("bound");
		String routeKey = "";
		if(direction.equals("I"))
			direction = "1";
		else if(direction.equals("O"))
			direction = "0";
		else
			System.err.print("Err bound " + direction);
		String origin = item.getString("orig_tc");
		String originE = item.getString("orig_en");
		originE = ApiVersionPath.normalizeName(originE);
		String dest = item.getString("dest_tc");
		String destE = item.getString("dest_en");
		destE = ApiVersionPath.normalizeName(destE);
		String startEnd = origin + "@"+originE +"@@"+dest+"@"+destE;
		String endStart = dest+"@"+destE+"@@"+origin+"@"+originE;
		// routeKey names the opposite direction's entry. If outbound A→B is stored as "1_1_0" and
		// inbound B→A then finds that entry holding its own reversal, "1_1_01" gets the A→B value
		// and "1_1_0" is removed. Arrival in the other order gives the same "_01" value.
		if(direction.equals("0")){
			routeKey = route+"_"+serviceType+"_"+"1";
		}
		else if(direction.equals("1")){
			routeKey = route+"_"+serviceType+"_"+"0";
		}
		// a direction that only reverses the opposite one is stored once under the _01 key
		String routeValue = route2Name.get(routeKey) == null ? "" : (String)route2Name.get(routeKey);
		if(routeValue.equals(endStart)){
			String routeValue0 = direction.equals("0") ? startEnd : (String)route2Name.get(route+"_"+serviceType+"_"+"0");
			if(routeValue0 == null)
				System.err.println("Error newvalue: " + route+"_"+serviceType);
			route2Name.put(route+"_"+serviceType+"_"+"01",routeValue0);
			route2Name.remove(routeKey);
		}
		else{
			route2Name.put(route+"_"+serviceType+"_"+direction,startEnd);
		}
	}
	String strRouteStop = FileUtil.read("HKBusDataNew/routestop.json", "UTF-8");
	JSONObject jo2 = new JSONObject(strRouteStop);
	JSONArray ja2 = jo2.getJSONArray("data");
	
	HashMap routeStops = new HashMap();
	for(int i = 0; i < ja2.length(); i++){
		JSONObject item2 = ja2.getJSONObject(i);
		String direction2 = item2.getString("bound");
		String direction2_ = "";
		if(direction2.equals("O"))
			direction2_ = "0";
		else if(direction2.equals("I")){
			direction2_="1";
		}
		else
			direction2_ = "";
		if(direction2_.isEmpty()){
			System.err.println("no directon: "+item2.getString("route") + " " +direction2);
			continue;
		}
		String serviceType2 = item2.getString("service_type");
		String routeId2 = item2.getString("route")+"_"+serviceType2;
		
		// A route-stop record attaches to its direction key when that key exists, otherwise to the
		// merged "_01" key. Under "_01" both bounds keep separate stop lists.
		if(route2Name.get(routeId2+"_"+direction2_) == null){
			if(route2Name.get(routeId2+"_01") == null){
			System.err.println("Can't find route "+routeId2+"_01");
			continue;
			}
			routeId2 = routeId2+"_01";
		}
		else{
			routeId2 = routeId2+"_"+direction2_;
		}
		// Zero-padding to four digits makes the string sort numeric: "0002" sorts before "0010".
		String seq2 = String.format("%04d", Integer.parseInt(item2.getString("seq")));
		String stopId2 = seq2 + "_" + item2.getString("stop");
		HashMap bound_stops = (HashMap)routeStops.get(routeId2);
		if(bound_stops == null){
			HashMap stops = new HashMap();
			ArrayList sl = new ArrayList();
			sl.add(stopId2);
			stops.put(direction2_, sl);
			routeStops.put(routeId2, stops);
		}
		else{
			ArrayList sl = (ArrayList)bound_stops.get(direction2_);
			if(sl == null){
				ArrayList nl = new ArrayList();
				nl.add(stopId2);
				bound_stops.put(direction2_, nl);
			}
			else{
				sl.add(stopId2);
			}
		}
	}
	StringBuilder stoptxt = new StringBuilder();
	Set set = routeStops.keySet();
	ArrayList sortedList = new ArrayList();
	sortedList.addAll(set);
	Collections.sort(sortedList,new StringComparator());
	for(Iterator it = sortedList.iterator(); it.hasNext();){
		String key = (String)it.next();
		HashMap bounds = (HashMap)routeStops.get(key);
		for(Iterator it2 = bounds.keySet().iterator(); it2.hasNext();){
			String direction = (String)it2.next();
			ArrayList stops = (ArrayList)bounds.get(direction);
			Collections.sort(stops,new StringComparator());
			for(Iterator it3 = stops.iterator(); it3.hasNext();){
				String stopId = (String)it3.next();
				String[] info = stopId.split("_");
				int seq = Integer.parseInt(info[0]);
				// Row layout: direction, sequence, "hkbK" + route key, "hkbK" + stop id with
				// "_direction", and "hkbK" + stop id.
				String thisline = direction+","+seq+","+"hkbK"+key+","+"hkbK"+info[1]+"_"+direction+
						","+"hkbK"+info[1];
				stoptxt.append(thisline+"\n");
			}
		}
	}
	FileUtil.writeFile(outputDir+"/stop", stoptxt.toString());
	
	StringBuilder routetxt = new StringBuilder();
	Set set2 = route2Name.keySet();
	ArrayList sortedList2 = new ArrayList();
	sortedList2.addAll(set2);
	Collections.sort(sortedList2,new StringComparator());
	for(Iterator it = sortedList2.iterator(); it.hasNext();){
		String key = (String)it.next();
		String value = (String)route2Name.get(key);
		String st[] = value.split("@@");
		String origin[] = st[0].split("@");
		String destination[] = st[1].split("@");
		String srcz= origin[0].replace(",", ""), sre=origin[1].replace(",", ""), 
				dstz=destination[0].replace(",","") ,dste=destination[1].replace(",","");
		String route = key.split("_")[0];
		String routeCn = "九巴";
		String routeEn = "KMB";
		// Route names recorded as lwb by writeRoutesJson get that operator's labels; all others
		// keep the default pair.
		if(this.lwbCompanyNames.contains(route)){
			routeCn = "龍運巴士";
			routeEn = "LWB";
		}
		String thisLine = dstz+","+srcz+","+route+"##"+routeCn
				+","+"hkbK"+key+","+route+"##"+routeEn+","+dste+","+sre+","+
				route+"##"+routeCn;
		routetxt.append(thisLine+"\n");
		
	}
	FileUtil.writeFile(outputDir+"/route", routetxt.toString());
	
	String strStop =FileUtil.read("HKBusDataNew/stop.json", "UTF-8");
	JSONObject jo5 = new JSONObject(strStop);
	JSONArray ja5 = jo5.getJSONArray("data");
	ArrayList stopList = new ArrayList();
	StringBuilder stoplocation = new StringBuilder();
	for(int i = 0; i < ja5.length(); i++){
		JSONObject stopItem = ja5.getJSONObject(i);
		
		String stopNameZ = stopItem.getString("name_tc");
		stopNameZ = stopNameZ.replace(",", "");
		String stopNameE = stopItem.getString("name_en");
		stopNameE = stopNameE.replace(",","");
		stopNameE = ApiVersionPath.normalizeName(stopNameE);
		String stopId = stopItem.getString("stop");
		String latStop = stopItem.getString("lat");
		String longStop = stopItem.getString("long");
		String line = "hkbK"+stopId+","+longStop+","+stopNameZ+","+latStop+","+stopNameE+","+stopNameZ;
		stopList.add(line);
	}
	Collections.sort(stopList, new StringComparator());
	for(Iterator it = stopList.iterator(); it.hasNext();){
		String line = (String)it.next();
		stoplocation.append(line+"\n");
	}
	FileUtil.writeFile(outputDir+"/stoplocation", stoplocation.toString());
	}
	catch(Exception e){
		e.printStackTrace();
	}
	
}

/**
 * Builds minibus files under outputDir with ids "hkg" + route variant id. For each area it lists
 * route names, then fetches each route's variants keyed "variantId#name". Each variant gets one
 * route row, idmap entries and a stop list per direction. Stop coordinates are fetched
 * concurrently through fetchStopIds, defaulting to 0,0. A single failed route or stop fetch is
 * printed or ignored, and the loop continues.
 */
public void buildGmbData(String outputDir){
	try{
	if(stopLocationSource != null){
		System.out.println("Use stopLocation Info(lat/lon) from " + stopLocationSource);
		System.out.println("If you want to re-download stoplocation info, remark the next line");
		ReadBusInfoDB.initialize(stopLocationSource,"zh_tw");
	}
	System.out.println("Downloading GMB bus data");
	File dir = new File(outputDir);
	if(!dir.exists())
		dir.mkdir();
	File dir2 = new File("HKBusDataNew");
	if(!dir2.exists())
		dir2.mkdir();
	String[] areas = {"HKI","KLN","NT"};
	StringBuilder idmap = new StringBuilder();
	StringBuilder routetxt = new StringBuilder();
	StringBuilder stoptxt = new StringBuilder();
	HashMap stops = new HashMap();
	HashMap routes = new HashMap();
	
	for(int i = 0; i < areas.length; i++){
		
		String prefix = ApiEndpoints.getPrefix(1);
		
		// The area listing uses downloadText's five tries; a null result throws and ends the whole
		// build through the outer catch.
		String newjsonstr = this.downloadText(prefix+"data.etagmb.gov.hk/route/"+areas[i],5,1000,4000);
		JSONObject jo = new JSONObject(newjsonstr);
		JSONArray ja = jo.getJSONObject("data").getJSONArray("routes");
		for(int j = 0; j < ja.length(); j++){
			String routeId = ja.getString(j);
			System.out.println("Processing route : " + areas[i] + " " + routeId + " " + (j+1) + "/" + ja.length());		
			prefix = ApiEndpoints.getPrefix(1);
			String newjsonurl3 = prefix+"data.etagmb.gov.hk/route/"+areas[i]+"/"+routeId;
			String text = new NetClient().request(newjsonurl3, "get", null, null,3);
			JSONObject json ;
			try{
				json = new JSONObject(text);
				JSONArray routeStops = json.getJSONArray("data");
				for(int k = 0; k < routeStops.length(); k++){
					JSONObject rstop = routeStops.getJSONObject(k);
					String routeId2 = rstop.get("route_id").toString();
					// A later record with the same variant id and route name replaces the earlier
					// one.
					routes.put(routeId2+"#"+routeId, rstop);
				}
			}
			catch(Exception e){
				System.err.println(e);
			}
			
		}
	}
	Set set = routes.keySet();
	ArrayList route_ids = new ArrayList();
	route_ids.addAll(set);
	Collections.sort(route_ids, new StringComparator());
	for(Iterator it = route_ids.iterator(); it.hasNext();){
		String key = (String)it.next();
		String routeId = key.split("#")[1];
		String routeIdSeq = key.split("#")[0];
		System.out.println("Processing "+ key);
		JSONObject rstopNode = (JSONObject)routes.get(key);
		JSONArray ja_r = rstopNode.getJSONArray("directions");
		
		for(int k = 0; k < ja_r.length(); k++){
			
			JSONObject routeStops = ja_r.getJSONObject(k);
			int route_seq = routeStops.getInt("route_seq");
			String origTc = routeStops.getString("orig_tc");
			String origTc_ = origTc.replace(",", "").trim();
			String destTc = routeStops.getString("dest_tc");
			String destTc_ = destTc.replace(",", "").trim();
			String origEn = routeStops.getString("orig_en");
			String destEn = routeStops.getString("dest_en");
			// route_seq is 1-based, so direction 0 is the first direction and 1 the return.
			int direction = route_seq - 1;
			origEn = origEn.replace(",", "").trim();
			destEn = destEn.replace(",", "").trim();
			if(origEn.isEmpty()){
				origEn = origTc_;
			}
			if(destEn.isEmpty()){
				destEn = destTc_;
			}
			
			// Only the first direction writes the route row, with the Chinese destination before
			// the origin.
			if(k == 0){
				String thisline = destTc_+","+origTc_+","+routeId+"##"+"專線小巴"+","+
						"hkg"+routeIdSeq+","+routeId+"##"+"GMB"+","+destEn+","+origEn+","+
						routeId+"##"+"專線小巴";
				routetxt.append(thisline+"\n");
				// Writes an id→id entry and a "gmb" + name + origin + destination key; these are
				// the keys writeRoutesJson checks.
				idmap.append("hkg"+routeIdSeq+","+"hkg"+routeIdSeq+"\n");
				idmap.append("gmb"+routeId+origTc_+destTc_+","+"1\n");
			}
			String prefix = ApiEndpoints.getPrefix(1);
			String newjsonurl3 = prefix+"data.etagmb.gov.hk/route-stop/"+routeIdSeq+"/"+route_seq;
			String text = new NetClient().request(newjsonurl3, "get", null, null,3);
			JSONObject json ;
			try{
			json = new JSONObject(text);
			JSONArray routeStopArray = json.getJSONObject("data").getJSONArray("route_stops");
			for(int m = 0; m < routeStopArray.length(); m++){
				JSONObject seq_stop = routeStopArray.getJSONObject(m);
				String stopId3Digit = seq_stop.get("stop_id").toString();
				
				String stopNameZ = seq_stop.getString("name_tc");
				stopNameZ = stopNameZ.replace(",","");
				String stopNameE = seq_stop.getString("name_en");
				stopNameE = stopNameE.replace(",","");
				int stopSeq = seq_stop.getInt("stop_seq");
				String thisStop = direction+","+stopSeq+","+"hkg"+routeIdSeq+","+"hkg"+stopId3Digit+"_"+
						direction+","+"hkg"+stopId3Digit;
				stoptxt.append(thisStop+"\n");
				stops.put(stopId3Digit,stopNameZ+"@@"+stopNameE);
			}
			}
			catch(Exception ex){
			}
		}
	}
	
	StringBuilder stoplocation = new StringBuilder();
	Set stopset = stops.keySet();
	ArrayList stopids = new ArrayList();
	stopids.addAll(stopset);
	Collections.sort(stopids, new StringComparator());
	// Lookups run in parallel; a stop missing from the result gets latitude and longitude 0.
	HashMap stopIdResults = fetchStopIds(stopids);
	for(Iterator it = stopids.iterator(); it.hasNext();){
		String stopId = (String)it.next();
		String value = (String)stops.get(stopId);
		String[] values = value.split("@@");
		String location = (String)stopIdResults.get(stopId);
		double lat,lon;
		if(location != null){
		// The fetched location text is "lat@lon".
		String[] locations = location.split("@");
		lat = Double.parseDouble(locations[0]);
		lon = Double.parseDouble(locations[1]);
		}
		else{
			lat = 0;
			lon= 0;
		}
		String locLine= "hkg"+stopId+","+lon+","+values[0]+","+lat+","+values[1]+","+values[0];
		stoplocation.append(locLine+"\n");
		String idLine = "hkg"+stopId+","+"hkg"+stopId;
		idmap.append(idLine+"\n");
		
	}
	
	FileUtil.writeFile(outputDir+"/idmap",idmap.toString());
	FileUtil.writeFile(outputDir+"/route", routetxt.toString());
	FileUtil.writeFile(outputDir+"/stop", stoptxt.toString());
	FileUtil.writeFile(outputDir+"/stoplocation", stoplocation.toString());
	
	}
	catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Replaces decimal entities such as "&#36914;" with the character of that code, cast to a 16-bit
 * char. Each entity text is replaced everywhere it occurs.
 */
public String decodeHtmlEntities(String _stopNameZ){
	Pattern entityPattern = Pattern.compile("(\\&#(.*?);)");
	Matcher entityMatcher = entityPattern.matcher(_stopNameZ);
	String newStopNameZ = _stopNameZ;
	while(entityMatcher.find()){
		int code = Integer.parseInt(entityMatcher.group(2));
		char uni = (char)code;
		newStopNameZ=newStopNameZ.replace(entityMatcher.group(1), uni+"");
	}
	if(!newStopNameZ.equals(_stopNameZ)){
		System.out.println("Convert "+_stopNameZ+" -> "+newStopNameZ);
	}
	return newStopNameZ;
}
/**
 * Collects in page order the first cell of each row in every pulldownTable. Rows with at least
 * three td cells give station names, and rows with three th cells give line names. Rows of neither
 * shape are skipped. The Chinese and English pages must produce lists in the same order for
 * translateLineName.
 */
public ArrayList parseSystemMapLines(String html){
	ArrayList stops = new ArrayList();
	html = html.replace("\r\n","\n").replace("\n", "");
	Pattern title = Pattern.compile("<table class=\"table-d table-topline pulldownTable\">(.*?)</table>");
	Matcher mtitle = title.matcher(html);
	while(mtitle.find()){
		String lineStops = mtitle.group(1);
		Pattern stopname = Pattern.compile("<tr>(.*?)</tr>");
		Matcher mstopname = stopname.matcher(lineStops);
		while(mstopname.find()){
			String stopName = "";
			Pattern cellPattern = Pattern.compile("<td>(.*?)</td>.*?<td>.*?</td>.*?<td>.*?</td>");
			Matcher cellMatcher = cellPattern.matcher(mstopname.group(1));
			if(cellMatcher.find()){
				stopName = cellMatcher.group(1).trim();
			}
			else{
				cellPattern = Pattern.compile("<th.*?>(.*?)</th>.*?<th.*?>.*?</th>.*?<th.*?>.*?</th>");
				cellMatcher = cellPattern.matcher(mstopname.group(1));
				if(cellMatcher.find()){
					stopName = cellMatcher.group(1).trim();
					stopName = stopName.replace("&#32171;", "綫");
				}
				else{
					continue;
				}
			}
			
			stops.add(stopName);
		}
	}
	return stops;
}

/**
 * Reads file/stoplocation.txt lines "key,x,y" into key → "y,x", which buildMtrData parses as
 * lat,lon. Empty lines and lines without exactly three fields are skipped.
 */
public HashMap readStopLocationTxt(String file){
	HashMap stopLocations = new HashMap();
	String[] lines = FileUtil.readLine(file+"/stoplocation.txt");
	for(int i = 0; i < lines.length; i++){
		String line = lines[i];
		if(line.isEmpty())
			continue;
		String[] v = line.split(",");
		if(v.length != 3)
			continue;
		// The second and third columns are swapped and trimmed when stored.
		stopLocations.put(v[0], v[2].trim()+","+v[1].trim());
	}
	return stopLocations;
}
/**
 * Returns group 1 of the first match, or null when the pattern does not match.
 */
public String matchFirstGroup(String text, String pattern){
	Pattern p = Pattern.compile(pattern);
	Matcher m = p.matcher(text);
	if(m.find())
	{
		return m.group(1);
	}
	else
		return null;
}
/**
 * Interactive fare refresh. It opens the database, loads four city databases and waits until
 * ReadBusInfoDB reports it is initialized. It deletes the mrtfare rows for hkb, hkf, hkt and hkg,
 * imports new fares, and prints the old and new row counts. It commits only when the console
 * answer starts with 'y'; otherwise nothing is committed before the connection closes.
 */
public void runFareUpdate(){
	   String[] prefixes = {"hkb", "bushongkongbus", "hkf", "bushongkongferry", "hkt", "bushongkongtram",
			   "hkg","bushongkonggmb"};
		Connection conn = openDatabase();

		String allTotal = FareTableCounter.countRows(conn, "mrtfare");
		ArrayList dbnameList = new ArrayList();
		// Database names sit at the odd indexes of prefixes and city codes at the even ones, hence
		// k*2+1 here and j += 2 below.
		for(int k = 0; k < 4; k++){
			dbnameList.add("citydb/"+prefixes[k*2+1]);
		}
		ReadBusInfoDB.initialize(dbnameList,"Zh_tw");
		
		// Polls every 100 ms with no time limit until initialization finishes.
		for(;ReadBusInfoDB.bInitialized == false;){
			try{
		    	Thread.sleep(100);
			   }
			   catch(Exception e){}
		}
		for(int j = 0;j < 8; j+=2){
			String prefix = prefixes[j];
			String sql = "delete from mrtfare where cityCode='"+prefix+"'";
			try{
	    		
	 		   conn.createStatement().executeUpdate(sql);
	 		   }
	 		   catch(Exception e){ 
	 			   
	 		   }

		}
		importFares(conn);
		
		String newTotal = FareTableCounter.countRows(conn, "mrtfare");
		System.out.println("OldMRTFares: "+allTotal + "\n" + "NewMRTFares: "+newTotal);
		Scanner scanner = new Scanner(System.in);
		System.out.println("save the Fare?(y/n)");
		String line = scanner.nextLine();
		
		// Commit is only needed and only called while auto-commit is off, as openDatabase sets it.
		if(line.startsWith("y"))
		{
			try{
				if(!conn.getAutoCommit())
					conn.commit();
				}
				catch(Exception e){
					e.printStackTrace();
				}
		}
	    
		if(conn != null){
		    try{
		    	conn.close();
		    }
		    catch(Exception e){
		    	e.printStackTrace();
		    }
		}
	}
	/**
	 * Inserts mrtfare rows from two CSVs with headers: fare id → price from the attributes file,
	 * and fare id, origin and destination from columns 0, 2 and 3 of the rules file. The fare id
	 * reads "code-direction", so "123-2" gives route code 123 and goBack "1". The route is found
	 * by code, then both stops by location in that direction, and any miss skips the row. Any
	 * exception ends the import, leaving the rows inserted so far.
	 */
	public void importFareCsv(Connection conn, String file1, String file2){
		try{
		PreparedStatement stmt = conn.prepareStatement("insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values"+
				"(?,?,?,?,?,?,'','','','')");
		String[] faresAttr = FileUtil.read(file1,"UTF-8").split("\n");
		HashMap fareAttr = new HashMap();
		for(int i = 1; i < faresAttr.length;i++){
			// Quotes are removed before splitting and both fields are trimmed.
			String attr[] = faresAttr[i].replace("\"", "").split(",");
			fareAttr.put(attr[0].trim(),attr[1].trim());
		}
		String[] faresRules = FileUtil.read(file2,"UTF-8").replace("\r\n", "\n").split("\n");
		int lineNo = 0;
		for(int i = 1; i < faresRules.length; i++){
			String[] items = faresRules[i].replace("\"","").split(",");
			
			String routeId = items[0].trim();
			
			String src = items[2];
			String dst = items[3];
			
			String fare = (String)fareAttr.get(routeId);
			if(fare == null)
				continue;
			
			String routeId2 = routeId.split("-")[0];
			// A fare id without '-' throws here, and the outer catch ends the whole import.
			String goBack2 = (Integer.parseInt(routeId.split("-")[1]) - 1) + "";
			String routeIdHkId = findRouteIdByStopCode(routeId2);
			if(routeIdHkId == null)
				continue;
			// Each row's city code is the matched route id's three-character prefix.
			String prefix = routeIdHkId.substring(0,3);
			
			StopInfo srcStop = findStopInfoByLocation(routeIdHkId,goBack2,src);
			if(srcStop == null)
				continue;
			StopInfo dstStop = findStopInfoByLocation(routeIdHkId,goBack2,dst);
			if(dstStop == null)
				continue;
			stmt.setString(1, prefix);
			stmt.setString(2, srcStop.name());
			stmt.setString(3, routeIdHkId);
			stmt.setString(4, dstStop.stopId);
			stmt.setString(5, dstStop.name());
			stmt.setString(6, fare);
			stmt.executeUpdate();
			lineNo++;
			if(lineNo % 10000 == 0){
				System.out.println(lineNo);
			}
		}
		stmt.close();
	}
	catch(Exception e){
		
	}
}
}
