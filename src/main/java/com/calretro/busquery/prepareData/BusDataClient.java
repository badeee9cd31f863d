package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import com.calretro.busquery.util.ZipUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

// Client of the program's own backend: ApiEndpoints.getSvr() + getServicePath() + "/<function>" + getPathSuffix(),
// and the files of its web root. Settings store their values.
// Stand-in members, reached by no job: getValidRouteIds returns no list (no route filter); getFareSection, getFare,
// getPopularNearbyTypeJson, getPrivacyPolicyUrl, getUsageUrl, getDataSource, getConfigAndWriteLogCorrectOne,
// downloadPopularRoute, composeServerUrl, getCarInfo, getCarLogByStopId, sortCarLogByTime, getCarLog, getBusSchedule,
// getBusSchedule2Fast, parseBusSchedule, getReview, getFeedback, getRealTimeEvent and getStopSchedule return no data;
// downloadBusDB and downloadDiffBusDB download nothing; getMRTTravelTime and writeRouteLog send nothing.
public class BusDataClient {
	public static boolean sendCookie = false;
	public static boolean httpFallback = false;
	public static boolean testingMode = false;
	public static boolean useServerFare = false;
	static boolean writeLog = false;
	static String tks = null;
	static String role = null;
	private static boolean httpsReady = false;

	public static void setTks(String newTks) {
		tks = newTks;
	}

	public static void setWriteLogFlag(boolean bWriteLog) {
		writeLog = bWriteLog;
	}

	// the app's settings for a city ({"RefreshTime": seconds, ...}); the backend logs the request. null when unreachable
	public static JSONObject getConfigAndWriteLog(String server, String hostKey, String routeId, int version, ArrayList stopIds, String language,
			String phoneType, boolean isFavorite, String listMode, String listCity, String appVersion) {
		String body = downloadHostMonsterInfo(server + getServicePath() + "/getConfig" + getPathSuffix() + "?city=" + encode(listCity)
				+ "&lang=" + encode(language) + "&version=" + version + "&phone=" + encode(phoneType) + "&appversion=" + encode(appVersion) + getAuthParam());
		// A 200 body that is not a JSON object throws here instead of giving null.
		return body == null ? null : new JSONObject(body);
	}

	// the schedules of the routes or stops named, from the backend's getBusSchedule2 ("sub": their sub-routes)
	public static JSONArray getBusSchedule2(String[] ids) {
		return busSchedule2(ids, "");
	}

	public static JSONArray getBusSchedule2Sub(String[] ids) {
		return busSchedule2(ids, "&sub=1");
	}

	private static JSONArray busSchedule2(String[] ids, String option) {
		String body = downloadHostMonsterInfo(ApiEndpoints.getSvr() + getServicePath() + "/getBusSchedule2" + getPathSuffix() + "?id="
				+ encode(String.join(",", ids)) + option + getAuthParam());
		return body == null ? null : new JSONArray(body);
	}

	private static String encode(String value) {
		// null becomes an empty value rather than the text "null".
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static HashMap getFareSection(String routeId) {
		return null;
	}

	public static HashMap getFare(String from, String to, String routeId) {
		return null;
	}

	public static void getMRTTravelTime(String routeId) {
	}

	public static String getPopularNearbyTypeJson(String server, String lang, String type, String startXY) {
		return null;
	}

	public static String getPrivacyPolicyUrl(String lang) {
		return null;
	}

	public static String getUsageUrl(String lang) {
		return null;
	}

	public static String getDataSource(String lang) {
		return null;
	}

	public static JSONObject getConfigAndWriteLogCorrectOne(String server, String hostKey, String routeId, int version, ArrayList stopIds,
			String language, String phoneType, boolean isFavorite, String listMode, String listCity, String appVersion) {
		return null;
	}

	public static String downloadPopularRoute(String city) {
		return null;
	}

	public static String composeServerUrl(String server) {
		return null;
	}

	public static JSONObject getCarInfo(String routeId, String stopId, int version, String language, String sid) {
		return null;
	}

	public static JSONObject getCarInfo(String routeId, String stopId, int version, String language, String sid, CarInfo car) {
		return null;
	}

	public static boolean downloadBusDB(String server, String city) {
		return false;
	}

	public static boolean downloadDiffBusDB(String server, String city) {
		return false;
	}

	public static ArrayList getCarLogByStopId(String city, String routeId, String direction, String stopId) {
		return null;
	}

	public static HashMap sortCarLogByTime(HashMap carLog) {
		return null;
	}

	public static HashMap getCarLog(String city, String routeId) {
		return null;
	}

	public static JSONArray getBusSchedule(String[] stopIds, String server, String lang, String phoneType, String appVersion, String sid) {
		return null;
	}

	public static JSONArray getBusSchedule2Fast(String[] ids) {
		return null;
	}

	public static HashMap parseBusSchedule(String timeTableUrl, ArrayList stops, JSONArray line, int bugVersion, HashMap masterTripIds) {
		return null;
	}

	public static String getReview(String server, String routeId, String stopId) {
		return null;
	}

	public static String getFeedback(String server, String language, String subject, String message, String contact, int version, String appVersion) {
		return null;
	}

	public static String getRealTimeEvent(JSONObject config, int version, String language) {
		return null;
	}

	public static void writeRouteLog(int type, String routeId, String stopId, String lat, String lon, double value1, double value2) {
	}

	public static String getStopSchedule(String routeId, String stopId, String directionId, int logInterval, int timeType, int type, String sid,
			int scheduleRange, String appVersion) {
		return null;
	}

	public static HashSet getValidRouteIds(String routeId) {
		return null;
	}

	public static void setRole(String newRole) {
		role = newRole;
	}

	// "xx*" and the other tokens of the scrambled addresses
	public static String dec(String text) {
		// Every token maps to "." or "/", e.g. "DownloadBusDatazz*x.zip" becomes
		// "DownloadBusData/x.zip".
		return text.replace("xx*", ".").replace("yy*", "/").replace("zz*", "/").replace("aa+", ".").replace("bb-", ".");
	}

	// the body of a GET, or null
	public static String downloadHostMonsterInfo(String url) {
		try {
			HttpURLConnection con = open(url, 10000);
			// A non-200 status gives null without a trace. Network and other errors print their
			// trace and also give null.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// the departure table of a route: {"fixed":"0"|"1", "w":[{w,d}], "s":[{d,s,e,t,w}], "e":[notes]}
	public static String fetchRouteSchedule(String routeId, boolean bJsonOnly) {
		// routeId is encoded directly, so a null id throws NullPointerException here.
		return downloadHostMonsterInfo(ApiEndpoints.getSvr() + getServicePath() + "/getRouteSchedule" + getPathSuffix() + "?routeid="
				+ URLEncoder.encode(routeId, StandardCharsets.UTF_8) + getAuthParam());
	}

	// a failed download moves the next ones to another server when switchMirror is set
	public static boolean downloadFile(String filePath, String url, boolean switchMirror) {
		// Takes the path before the url, the reverse of save. A failed file is not retried; only
		// later downloads move to the next server.
		boolean ok = save(url, filePath, 10000);
		if (!ok && switchMirror)
			ApiEndpoints.getNextSvr();
		return ok;
	}

	public static boolean downloadRemoteFile(String remoteName, String saveDir, boolean bNeedUnzip) {
		return downloadRemoteFile(remoteName, saveDir, bNeedUnzip, null, 10000);
	}

	// a file of the backend's web root (remoteName scrambled, e.g. "DownloadBusDatazz*x.zip") into saveDir;
	// a zip is unpacked there, keeping the files whose names end with one of extFileFilter (";"-separated)
	public static boolean downloadRemoteFile(String remoteName, String saveDir, boolean bNeedUnzip, String extFileFilter, int timeoutMs) {
		String name = dec(remoteName);
		new File(saveDir).mkdirs();
		// The file is saved under the last path segment: "DownloadBusData/x.zip" lands at
		// saveDir/x.zip.
		String path = saveDir + "/" + name.substring(name.lastIndexOf('/') + 1);
		if (!save(ApiEndpoints.getSvr() + name, path, timeoutMs))
			return false;
		if (!bNeedUnzip)
			return true;
		// The zip is deleted whether or not unpacking succeeded.
		boolean ok = ZipUtil.unzip(path, saveDir, extFileFilter);
		new File(path).delete();
		return ok;
	}

	private static HttpURLConnection open(String url, int timeoutMs) throws Exception {
		// Only https addresses set up the process-wide socket factory.
		if (url.startsWith("https"))
			setupHttps();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeoutMs);
		con.setReadTimeout(timeoutMs);
		con.setRequestProperty("User-Agent", "Mozilla/5.0");
		return con;
	}

	private static boolean save(String url, String path, int timeoutMs) {
		try {
			HttpURLConnection con = open(url, timeoutMs);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			// A failure midway returns false and leaves the partial file at path.
			try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(path)) {
				in.transferTo(out);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static String getServicePath() {
		return "api";
	}

	public static String getPathSuffix() {
		return ".php";
	}

	public static String getAuthParam() {
		// The token is appended unencoded and begins with "&", so it must follow a query that
		// already has "?".
		return tks == null ? "" : "&tk=" + tks;
	}

	// once https has failed, the servers are reached over http
	public static void updateHttpFallback() {
		// Nothing resets the flag, so resolveUrl rewrites every later address.
		httpFallback = true;
	}

	public static String resolveUrl(String url) {
		return httpFallback ? url.replace("https://", "http://") : url;
	}

	// the mirrors' certificates are checked by the platform's trust manager
	public static synchronized void setupHttps() {
		// synchronized, so concurrent first calls build the context only once.
		if (httpsReady)
			return;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new PlatformTrustManager() }, null);
			// Replaces the default factory for every HttpsURLConnection opened afterwards in the
			// process.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			// Set only on success, so after a failure the next https request tries again.
			httpsReady = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
