package com.calretro.busquerysystemman.adaptor;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusDataGateway;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemman.ShowDetailInfo;

import java.util.ArrayList;

// What the route screens' stop lists show of a stop's arrival time
public class AdaptorBusStop {
	// the routes whose arrival times come a stop at a time, asked for when a stop is chosen
	public static boolean showEstimateTimeOnClickStop(String routeId) {
		return BusDataGateway.isHKRealtimeRoute(routeId) && !BusDataGateway.isHKRealtimeWholeRoute(routeId);
	}

	// their stops' markers carry no arrival time
	public static boolean hideEmbeddedArrivalTimeInMarkerRoute(String routeId) {
		return showEstimateTimeOnClickStop(routeId);
	}

	// the stop's arrival time, downloaded now
	public static String getEstimateTimeString(StopInfo stop, String language, boolean full) {
		new DownloadEstimateTime().downloadArrivalTimeKernel(stop.routeId, "", false);
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		stops.add(stop);
		Util.refreshArrivalTime(stops);
		return ShowDetailInfo.convertEstimateTime(stop.estimateTime, stop.routeId);
	}
}
