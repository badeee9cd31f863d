package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;

public class Util {
	// copies the downloaded estimates into the stops: the seconds (or a status code), the time or text of the estimate
	// as the platform, the vehicle. A loader keys a stop by its stop id, or by the city code and the stop id.
	public static void refreshArrivalTime(ArrayList<StopInfo> stops) {
		for (StopInfo stop : stops) {
			ArrayList<EstimateTimeInfo> estimates = EstimateTimeInfo.get(stop.routeId, stop.stopId);
			if (estimates == null)
				estimates = EstimateTimeInfo.get(stop.routeId, stop.routeId.substring(0, 3) + stop.stopId);
			if (estimates == null)
				continue;
			EstimateTimeInfo first = estimates.get(0);
			stop.estimateTime = first.seconds;
			stop.platform = first.arrivalTime;
			stop.plateNum = first.plateNum;
		}
	}
}
