package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Client of the Taiwan city bus operators' own servers (fares, batches of favourite stops, cookies).
// Settings store their values. Stand-in members, reached by no job: getFareTch, getFareTao, getFareTan and
// getFareKsn return no fares.
public class CityBusClient {
	public static int pauseThreadDelayTime = 0;
	public static boolean useIntCookie = false;
	static String isSuspendedAsIsLastBus = null;
	static String minTimesFavoriteStopBatch = null;
	static String supportedSameBatchStopListCity = null;
	static String arrivalTextMapping = null;
	static String cookie = null;
	static String svInfo = null;

	public static void setIsSuspendedAsIsLastBus(String value) {
		isSuspendedAsIsLastBus = value;
	}

	public static void setMinTimesFavoriteStopBatch(String value) {
		minTimesFavoriteStopBatch = value;
	}

	public static void setSupportedSameBatchStopListCity(String value) {
		supportedSameBatchStopListCity = value;
	}

	public static void setArrivalTextMapping(String value) {
		arrivalTextMapping = value;
	}

	public static void resetCookie() {
		cookie = null;
	}

	public void setSVInfo(String value) {
		svInfo = value;
	}

	public HashMap getFareTch(String routeId, String srcStopId, String dstStopId, String server) {
		return null;
	}

	public HashMap getFareTao(String routeId, String srcStopId, String dstStopId, String server) {
		return null;
	}

	public HashMap getFareTan(String routeId, String srcStopId, String dstStopId, String server) {
		return null;
	}

	public HashMap getFareKsn(String routeId, String srcStopId, String dstStopId, String server) {
		return null;
	}
}
