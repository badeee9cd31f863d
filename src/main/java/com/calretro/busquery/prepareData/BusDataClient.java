package com.calretro.busquery.prepareData;

import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

// Client of the program's own backend: ApiEndpoints.getSvr() + getServicePath() + "/<function>" + getPathSuffix().
// Stand-in members, reached by no job: getValidRouteIds returns no list (no route filter).
public class BusDataClient {
	public static boolean sendCookie = false;
	public static boolean httpFallback = false;
	static String tks = null;
	private static boolean httpsReady = false;

	public static HashSet getValidRouteIds(String routeId) {
		return null;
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
