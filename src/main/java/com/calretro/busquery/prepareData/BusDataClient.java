package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import com.calretro.busquery.util.ZipUtil;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

// Client of the program's own backend: ApiEndpoints.getSvr() + getServicePath() + "/<function>" + getPathSuffix(),
// and the files of its web root.
// Stand-in members, reached by no job: getValidRouteIds returns no list (no route filter).
public class BusDataClient {
	public static boolean sendCookie = false;
	public static boolean httpFallback = false;
	static String tks = null;
	static String role = null;
	private static boolean httpsReady = false;

	public static HashSet getValidRouteIds(String routeId) {
		return null;
	}

	public static void setRole(String newRole) {
		role = newRole;
	}

	// "xx*" and the other tokens of the scrambled addresses
	public static String dec(String text) {
		return text.replace("xx*", ".").replace("yy*", "/").replace("zz*", "/").replace("aa+", ".").replace("bb-", ".");
	}

	// the body of a GET, or null
	public static String downloadHostMonsterInfo(String url) {
		try {
			HttpURLConnection con = open(url, 10000);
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
		return downloadHostMonsterInfo(ApiEndpoints.getSvr() + getServicePath() + "/getRouteSchedule" + getPathSuffix() + "?routeid="
				+ URLEncoder.encode(routeId, StandardCharsets.UTF_8) + getAuthParam());
	}

	// a failed download moves the next ones to another server when switchMirror is set
	public static boolean downloadFile(String filePath, String url, boolean switchMirror) {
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
		String path = saveDir + "/" + name.substring(name.lastIndexOf('/') + 1);
		if (!save(ApiEndpoints.getSvr() + name, path, timeoutMs))
			return false;
		if (!bNeedUnzip)
			return true;
		boolean ok = ZipUtil.unzip(path, saveDir, extFileFilter);
		new File(path).delete();
		return ok;
	}

	private static HttpURLConnection open(String url, int timeoutMs) throws Exception {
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
		return tks == null ? "" : "&tk=" + tks;
	}

	// once https has failed, the servers are reached over http
	public static void updateHttpFallback() {
		httpFallback = true;
	}

	public static String resolveUrl(String url) {
		return httpFallback ? url.replace("https://", "http://") : url;
	}

	// the mirrors' certificates are accepted as they are
	public static synchronized void setupHttps() {
		if (httpsReady)
			return;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustAllManager3() }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
			httpsReady = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
