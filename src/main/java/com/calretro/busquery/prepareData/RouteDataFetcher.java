/*
 * Scrapes a bus-route web service over HTTPS POST to build route, stop and stop-location JSON,
 * timetables and live arrival estimates. collectAllRoutes lists route options, reads each route
 * page for its direction labels and stop-frame links, and encodes each direction's run id into a
 * route key such as "htp1009|0|綠能線@0x133@1x134". processRoute later splits such a key into runs,
 * posts each run id and stores per-stop estimates in EstimateTimeInfo. Every request goes through
 * postWithRetry or the same POST pattern. processRoute sets the shared pendingMap and lock, and
 * markCompleted needs both.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteDataFetcher {
	public static final String UTF8_BOM = "\ufeff";
	private static final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Set by processRoute; markCompleted changes an existing entry to 1 under lock.
	 */
	HashMap pendingMap;
	Object lock;
	/**
	 * Set false when fetchEstimatedTimes starts and true once all runs have been handled without
	 * an exception, even when some response was not HTTP 200.
	 */
	public boolean fetchSucceeded=false;

	public boolean verbose = false;
	public String message = "";

	/**
	 * Parses a JSON array of stops for one direction, appends one route-stop object per stop, and
	 * adds a stop-location object only for stop ids not yet in stopKeys. Returns the largest "idx"
	 * seen, or -1 for an empty array or unparsable text. A parse failure partway keeps the entries
	 * already appended.
	 */
	private int appendStops(String routeId, String stopsText,String goBack, int startIdx,JSONArray routeStops,JSONArray stopLocations,HashSet stopKeys)
	{
		int result=-1;
		try
		{
			JSONArray stops = new JSONArray(stopsText );
			for (int i=0;i<stops.length();i++)
			{
				JSONObject c = stops.getJSONObject(i);

				String stopId = c.get("stop_id").toString();

				double lat = c.getDouble("lat");
				double lon = c.getDouble("lon");
				String cname = c.getString("name");
				int cseq = c.getInt("idx");
				JSONObject d = new JSONObject();
				d.put("goBack", goBack );
				// startIdx shifts sequence numbers so the second direction follows the first: with
				// a first-direction maximum of 12, a stop with idx 3 in the second direction gets
				// seqNo 15.
				d.put("seqNo", cseq + startIdx );
				d.put("routeId", routeId );
				d.put("stationNameZh", cname );
				// The direction suffix keeps one physical stop distinct per direction, e.g. stop
				// "88" becomes "88_0" and "88_1".
				d.put("stationId", stopId + "_" + goBack );
				d.put("longitude", lon);
				d.put("latitude", lat);
				d.put("stopLocationId", stopId );
				d.put("stationEn", cname );
				routeStops.put( d);
				if (cseq > result )
					result = cseq;

				if (! stopKeys.contains(stopId)){
					JSONObject e = new JSONObject();
					e.put("id", stopId );
					e.put("lon", lon );
					e.put("lat", lat );
					e.put("name", cname );
					e.put("english", cname );

					stopLocations.put( e );
					stopKeys.add(stopId );
				}
			}

		} catch (Exception e) {
		}
		return result;
	}


	/**
	 * Makes up to nTry POST attempts and returns the body of the first HTTP 200 response, decoded
	 * as UTF-8. Any other status or an exception counts as a failed attempt, and null is returned
	 * when all attempts fail or nTry is zero or less. Every caller here passes 1, so there is a
	 * single attempt.
	 */
	private String postWithRetry(String _url, String urlParameters , int nTry) {
				String result=null;
				while (nTry > 0)
				{
					try
					{
						if (verbose)
						{
							System.out.println( "[BUS] Downloading ...." + _url );
						}

						URL url = new URL(_url);

						// Replaces the JVM-wide default HTTPS socket factory before each
						// connection, which also affects other HttpsURLConnection users in the
						// process.
						installPlatformSsl();

						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setRequestProperty("accept", "application/json");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
						conn.setRequestProperty( "charset", "utf-8");

						byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
						conn.setRequestProperty( "Content-Length", "" + postData.length);

						conn.setRequestProperty("User-Agent", USER_AGENT);
						conn.setDoOutput(true);
						conn.getOutputStream().write(postData);			

						int responseCode = conn.getResponseCode();

						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream inputStream;
							inputStream = conn.getInputStream();
							ByteArrayOutputStream result2 = new ByteArrayOutputStream();
							byte[] buffer = new byte[0x2000];
							int length = 0;
							while ((length = inputStream.read(buffer)) > 0) {
								result2.write(buffer, 0, length);
							}

							byte[] data = result2.toByteArray();
							result = new String(data , "UTF-8");

							result2.close();
							inputStream.close();
						} else {
							if (verbose)
								System.out.println("No file to download. Server replied HTTP code: " + responseCode);
						}
						conn.disconnect();
					} 
					catch (MalformedURLException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					if (result != null )
						break;
					--nTry;
					if (verbose)
						System.err.println("Retry downloading http, nTry=" + nTry );
				}
				return result;
	}

	/**
	 * Demo run: prints the timetable link and the times for one sample key, then loads a route
	 * database and fetches estimates for each route id it lists.
	 */
	public static void main(String args[])
	{
		RouteDataFetcher fetcher = new RouteDataFetcher();

		fetcher.verbose = true;

		String timetableLink = fetcher.findTimetableLink();

		System.out.println(timetableLink);

		HashMap routeTimes = fetcher.fetchRouteTimes("htp1009|0|綠能線@0x133@1x134");
		System.out.println(routeTimes);


		ArrayList <String> dbFolders  = new ArrayList<String>();

		dbFolders.add("citydb/bushsinchutechpark");
		ReadBusInfoDB.initialize(dbFolders , "Zh_tw");

		System.out.println( ReadBusInfoDB.allRouteIdList );

		for (String routeKey : (HashSet<String>) ReadBusInfoDB.allRouteIdList )
		{
			boolean ok = fetcher.processRoute( routeKey , new HashMap() , new Object());
			EstimateTimeInfo.printEstimateTime();
			if (!ok)
				System.err.println("Error");
		}

	}

	/**
	 * Fetches live estimates for one route key and then marks the key completed in the caller's
	 * pending map. The first three characters of the key become the city prefix for stop query
	 * ids.
	 */
	public boolean processRoute(String routeKey , HashMap pending , Object lockObject )
	{
		pendingMap = pending;
		lock = lockObject;

		Date tmp = new Date();
		// The epoch-millisecond time supplies the "hash" query parameter; its last seven digits
		// are kept, e.g. 1700000123456 gives "0123456".
		String dtime = "" + tmp.getTime();

		if (dtime.length() > 7 )
			dtime = dtime.substring(dtime.length()-7 , dtime.length());

		dtime = dtime.substring(0,7);

		// buildUrl turns the encoded path into the time-data URL before the hash digits are
		// appended.
		boolean ok1 = fetchEstimatedTimes( routeKey , routeKey.substring(0,3) ,  buildUrl("trafficxx*sipaxx*govxx*twyy*PAGEyy*Mapyy*runyy*getTimeData?hash=") + dtime );

		if (pendingMap!=null  && lock  != null )
				markCompleted( routeKey );
		
		return ok1;
	}


	/**
	 * Posts one request per run listed after the first "@" in the route key and stores an estimate
	 * for each stop returned. A run segment such as "1x134" gives direction "1" and run id "134",
	 * since the character after the direction is skipped. The return value reflects only the last
	 * run processed: true after a parsed 200 response, false after any other status. An exception
	 * ends the loop early.
	 */
	private boolean fetchEstimatedTimes(String routeKey , String cityId,  String timeDataUrl) {

		fetchSucceeded = false;
		boolean result = false;
		try {

			String [] runs = routeKey.split("@");

			for (int i=1;i<runs.length;i++)
			{
				String cdir = runs[i].substring(0,1);
				String runid = runs[i].substring(2);

				if (verbose)
				{
					System.out.println( "[BUS] Downloading ...." + timeDataUrl );
				}

				URL requestUrl = new URL(timeDataUrl);

				installPlatformSsl();

				HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("accept", "application/json");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
				conn.setRequestProperty( "charset", "utf-8");

				String urlParameters =  "run_id=" + runid + "&lan=" ; 

				byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
				conn.setRequestProperty( "Content-Length", "" + postData.length);

				conn.setRequestProperty("User-Agent", USER_AGENT);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postData);			

				int responseCode = conn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) { // 200, success
					InputStream inputStream;
					inputStream = conn.getInputStream();


					InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
					BufferedReader reader = new BufferedReader(isr);
					StringBuilder out = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						out.append(line);
					}

					reader.close();
					isr.close();
					inputStream.close();

					if (verbose)
					{
						System.out.println( out.toString());

					}

					{
						JSONObject jsonObj = new JSONObject( out.toString() );
						JSONArray all = jsonObj.getJSONArray("time");
						for (int j = 0; j < all.length(); j++) {
							JSONObject elem = all.getJSONObject(j);

							String stop_id = elem.get("stop_id").toString();
							// Stop ids are built as city prefix, stop id and direction, e.g. "htp"
							// + "52" + "_1" gives "htp52_1".
							String stopqueryId = cityId + stop_id + "_"+cdir;

							String  bustime = elem.getString("time");

							// Status strings map to seconds or negative codes: not departed gives
							// -1, no more service -3, arriving 15, and "N分" gives N*60, so "5分" is
							// 300. A minutes prefix that fails to parse leaves -1.
							int ctime = -1;	

							if (bustime.equals( "尚未發車" ))
							{
								ctime = -1;				
							}
							else if (bustime.equals("已無班次"))
							{
								ctime = -3;	
							}
							else if (bustime.equals( "即將進站" ))
								ctime = 15 ;				
							else if (bustime.contains( "分" ))
							{
								int idx = bustime.indexOf("分");
								if (idx > 0){
									String minutes = bustime.substring( 0 , idx );
									try{
										ctime = Integer.parseInt( minutes ) * 60;								
									}
									catch (Exception e)
									{

									}
								}
							}
							else
							{
								// Unrecognised status text is stored as-is
								EstimateTimeInfo.insertSingaporeEstimateTime( routeKey , stopqueryId ,null  , bustime, bustime, -98, null  );
								// Skips the numeric insert below, so each stop gets exactly one
								// record.
								continue;
							}					

							EstimateTimeInfo.insertSingaporeEstimateTime( routeKey , stopqueryId ,null  , null, null, ctime ,  null   );

						}


						result = true;

					}

				} else 
				{
					if (verbose)
						System.out.println("No file to download. Server replied HTTP code: " + responseCode + " ");
					result = false;
				}
				conn.disconnect();
			}

			// Reached only when no exception interrupted the loop.
			fetchSucceeded = true;

		} 			
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}



	/**
	 * Base address of the service; every request path is appended to it.
	 */
	private String getBaseUrl()
	{
		return buildUrl("trafficxx*sipaxx*govxx*tw");
	}

	/**
	 * Prepends ApiEndpoints.getPrefix(1) and expands placeholder tokens: "xx*", "aa+" and "bb-"
	 * become "." and "yy*" and "zz*" become "/", so "ayy*bxx*c" becomes "a/b.c". Replacement runs
	 * in this order over the whole string.
	 */
	private String buildUrl(String code)
	{
		String result = ApiEndpoints.getPrefix(1) ;

		result += code;

		result = result.replace("xx*" , ".");
		result = result.replace("yy*" , "/");

		result = result.replace("aa+" , ".");
		result = result.replace("bb-" , ".");
		result = result.replace("zz*" , "/");
		return result;
	}

	private static void installPlatformSsl()
	{
		TrustManager[] trustManagers = null;

		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");

			// Create an ssl socket factory with the platform's default trust managers
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Extracts from a route page the direction labels as "dir0", "dir1" and so on, the outbound
	 * and return timetable text as "d0" and "d1", and the stop-frame links as "stoplink0" and
	 * "stoplink1". Missing pieces are simply absent, and an exception returns whatever was
	 * collected so far.
	 */
	private JSONObject parseRoutePage(String page)
	{
		JSONObject result = new JSONObject();

		try
		{
			// Newlines are removed because "." in the patterns below does not match across lines.
			page = page.replace("\n", "");

			// 行車方向
			int idx=0;
			int nDir=0;
			while (true){

				idx = page.indexOf("行駛方向", idx);

				if (idx < 0)
					break;

				String tmp = page.substring(idx);
				Pattern ptn = Pattern.compile("<label>(.*?)</label>");

				Matcher mtch = ptn.matcher(tmp);
				if (mtch.find())
				{
					String sdir = mtch.group(1);
					result.put("dir" + nDir , sdir );
					nDir++;
				}


				// Moves the search past the current marker so the next indexOf finds a later
				// occurrence.
				idx+=10;
			}

			Pattern ptn = Pattern.compile("<label id=\"TimeGo\">(.*?)</label>");
			Matcher mtch = ptn.matcher(page);
			if (mtch.find())
			{
				result.put("d0" , mtch.group(1));
			}

			ptn = Pattern.compile("<label id=\"TimeBack\">(.*?)</label>");
			mtch = ptn.matcher(page);
			if (mtch.find())
			{
				result.put("d1" , mtch.group(1));
			}

			ptn = Pattern.compile("<iframe id='fstop_go' src='(.*?)' style");
			mtch = ptn.matcher(page);
			if (mtch.find())
			{
				result.put("stoplink0" , mtch.group(1) );
			}
			ptn = Pattern.compile("<iframe id='fstop_back' src='(.*?)' style");
			mtch = ptn.matcher(page);
			if (mtch.find())
			{
				result.put("stoplink1" , mtch.group(1) );
			}

		} catch (Exception e) {
		}

		return result ;
	}

	/**
	 * Maps each option value to its text within the select whose id is DDLRouteByType, ending at
	 * the next closing select tag. A page without that select, or any exception, yields an empty
	 * map.
	 */
	private HashMap parseRouteOptions(String _page)
	{
		HashMap result = new HashMap();

		try
		{
			int idxVal = _page.indexOf("id=\"DDLRouteByType\"" );
			if (idxVal > 0 )
			{
				int idx2 = _page.indexOf("</select>" , idxVal );
				if (idx2 > 0 )
				{
					String selectHtml = _page.substring(idxVal,idx2);
					Pattern ptn = Pattern.compile("<option value=\"(.*?)\">(.*?)<\\/option>");

					Matcher mtch = ptn.matcher(selectHtml);
					while( mtch.find())
					{
						String optionValue = mtch.group(1);
						String optionText = mtch.group(2);

						result.put(optionValue , optionText);
					}

				}
			}

		} catch (Exception e) {
		}

		if (verbose)
			System.out.println(result);

		return result;
	}

	/**
	 * Looks up the route options and queries only the first key in HashMap iteration order,
	 * returning the href of its timetable-download link. Returns null if either request fails or
	 * no link matches.
	 */
	public String findTimetableLink() {

		String result=null;

		try
		{
			String eurl = getBaseUrl();

			String res = postWithRetry( eurl + "/PAGE/RouteQuery/" , "" ,1);
			if (res == null )
				return null;

			HashMap hm = parseRouteOptions(res);

			for (Object k : hm.keySet())
			{
				String val = "routetype=巡巴&route=" + k+"&lan=zh-TW";

				String res2 = postWithRetry( eurl + "/PAGE/RouteQuery/QueryByRoute/" , val ,1);
				if (res2 == null )
					return null;

				Pattern ptn = Pattern.compile("<a href=\"(.*?)\" target=\"_blank\">時刻表下載<\\/a>");
				Matcher mtch = ptn.matcher(res2);
				if (mtch.find())
				{
					result = mtch.group(1);
				}

				break;
			}

		} catch (Exception e) {
		}

		return result ;
	}



	/**
	 * Only keys already present in the pending map are updated; calling this before processRoute
	 * has set lock throws a NullPointerException from the synchronized block.
	 */
	public void markCompleted(String key)
	{
		synchronized( lock ){

			Integer num = (Integer) pendingMap.get(key);
			if (num != null )
				pendingMap.put(key , 1);
		}
	}

	/**
	 * Builds the full route, route-stop and stop-location lists and stores each under "result" in
	 * the passed objects. A route whose page request fails is skipped. The method returns false
	 * only if the initial route list cannot be fetched. verbose is forced on for the whole run.
	 */
	public boolean collectAllRoutes(  String cityid , JSONObject stopJson , JSONObject routeStopJson , JSONObject routeJson  )
	{
		verbose = true;
		String eurl = getBaseUrl();

		String res = postWithRetry( eurl + "/PAGE/RouteQuery/" , "" ,1);
		if (res == null )
			return false;

		HashMap queryRouteHash = parseRouteOptions( res );
		JSONArray stopLocations  = new JSONArray();

		JSONArray routes= new JSONArray();
		JSONArray routeStops=new JSONArray();

		HashSet stopKeys = new HashSet();

		for (String k : (Set<String>) queryRouteHash.keySet())
		{
			String routeName = (String)queryRouteHash.get(k);

			String val = "routetype=巡巴&route=" + k+"&lan=zh-TW";

			String res2 = postWithRetry( eurl + "/PAGE/RouteQuery/QueryByRoute/" , val ,1);
			if (res2 == null )
				continue;

			JSONObject jo = parseRoutePage(res2);

			if (verbose)
			{
				System.out.println(jo);
			}

			String[] goBacks = { "0" , "1"};

			int nGoBack =0;
			for (int idx=0;idx < 2;idx++)
			{
				String goBack = goBacks[idx];
				try{
					String vv = jo.getString( "stoplink" + goBack);

					String res3 = postWithRetry( eurl + vv , "" ,1);

					String rdval = "rd=";

					int idxe = vv.indexOf(rdval);	

					if (idxe >= 0 )
					{
						String rdid = vv.substring(idxe + rdval.length());
						// Appends "@<direction>x<run id>" to the route key, e.g. "1009" with run
						// ids 133 and 134 becomes "1009@0x133@1x134", the format
						// fetchEstimatedTimes splits.
						k +=  ("@" + goBack + "x" + rdid );
						++nGoBack;
					}
				} catch (Exception e ) {}
			}


			String depature = "";
			String destination = "";

			for (int idx=0;idx < 2;idx++)
			{
				String goBack = goBacks[idx];
				try{
					String vv = jo.getString( "stoplink" + goBack);

					int idxe = vv.indexOf("rd=");						
					if (idxe >= 0 )
					{
						vv = jo.getString( "dir" + goBack);
						System.out.println(vv);
						// The direction label is split on "─", or on "→" when that does not give
						// exactly two parts.
						String[] dirs = vv.split("─");
						if (dirs.length != 2 )
						{
							dirs = vv.split("→");	
						}
						// With a single direction its first and last parts give departure and
						// destination. With two directions, the outbound label's last part is the
						// destination and the return label's last part is the departure.
						if (nGoBack == 1)
						{
							depature = dirs[0];
							destination=dirs[dirs.length-1];
						}
						else if (goBack.equals("0"))
						{
							destination=dirs[dirs.length-1];
						}
						else
						{
							depature = dirs[dirs.length-1];
						}
					}

				} catch (Exception e ) {}
			}

			{
				System.out.println( routeName + " " + depature + " " + destination );

				JSONObject c = new JSONObject();
				c.put("routeId" , k );
				c.put("name" , routeName );
				c.put("departure" , depature );
				c.put("destination" , destination  );

				c.put("english" , routeName  );
				c.put("departureen" , depature  );
				c.put("destinationen" , destination  );

				routes.put( c );

			}

			// Accumulates each direction's highest stop index so the second direction's sequence
			// numbers continue after the first's.
			int idxAllStops =0;
			for (int idx=0;idx < 2;idx++)
			{
				String goBack = goBacks[idx];

				try
				{
					String vv = jo.getString( "stoplink" + goBack);

					String rdval = "rd=";

					int idxe = vv.indexOf(rdval);	

					if (idxe >= 0 )
					{
						String rdid = vv.substring(idxe + rdval.length());

						String tmp2 = new Date().getTime() + ""; 
						if (tmp2.length() > 7 )
							tmp2 = tmp2.substring(tmp2.length()-7,tmp2.length());
						tmp2 = tmp2.substring(0,7);

						String ordFile = eurl;
						ordFile += "/PAGE/Map/run/getRoadLine?hash=" + tmp2;
						String urlParameters = "run_id=" + rdid + "&lan=" ;						

						System.out.println(urlParameters);

						String queryResult = postWithRetry( ordFile , urlParameters ,1);

						if (verbose)
						{
							System.out.println(queryResult);
						}

						// appendStops returns -1 when no stops were parsed, which lowers the
						// offset used for the next direction.
						idxAllStops += appendStops( k , queryResult, goBack,  idxAllStops, routeStops ,  stopLocations , stopKeys  );
					}

				} catch (Exception e ){  }
			}
		}

		// The caller's JSON objects receive the results; the return value only reports whether the
		// route list was reached.
		stopJson.put( "result" , stopLocations );
		routeStopJson.put( "result" , routeStops );
		routeJson.put( "result" , routes );

		System.out.println(routes);

		return true;
	}

	/**
	 * Takes a route key, drops its first three characters and everything from the first "@", and
	 * posts the rest as the route name, so "htp1009|0|綠能線@0x133@1x134" queries "1009|0|綠能線".
	 * Returns a map from direction "0" or "1" to a list of departure times. A direction without
	 * timetable text is absent, a failed page request returns null, and any other exception
	 * returns what was built so far.
	 */
	public HashMap fetchRouteTimes(String url)
	{
		HashMap result = new HashMap();

		try
		{
			String tmp = url.substring(3);
			String tmp2 [] = tmp.split("@");
			tmp = tmp2[0];

			String eurl = getBaseUrl();
			String val = "routetype=巡巴&route=" + tmp+"&lan=zh-TW";

			String res2 = postWithRetry( eurl + "/PAGE/RouteQuery/QueryByRoute/" , val ,1);
			if (res2 == null )
				return null;

			JSONObject jo = parseRoutePage(res2);

			if (verbose)
			{
				System.out.println(jo);
			}

			String goBacks[] = { "0"  , "1"};

			for (int i=0;i<goBacks.length;i++)
			{
				String gback = goBacks[i];

				String timeText = null;

				try{
					timeText = jo.getString( "d" + gback);
				}catch (Exception e) {
				}

				ArrayList times=null;

				if (timeText != null )
				{

					String tmp3[]  = timeText.split(";");
					times = new ArrayList();

					for (int ii=0;ii<tmp3.length;ii++)
					{
						String dd = tmp3[ii].trim();

						if (dd.length() <4 )
							continue;

						// Entries shorter than four characters are skipped; the first four digits
						// become HH:MM, e.g. "0730" gives "07:30".
						dd = dd.substring(0,2) + ":" + dd.substring(2,4);

						times.add(dd);
					}

					result.put(gback , times);

				}

			}

		} catch ( Exception e ){

		}

		return result;


	}

}
