package com.calretro.busquerysystemman;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

// Texts of the stops and routes, in the app's language (Translation.language)
public class ShowDetailInfo {
	// an estimate in seconds, or its status: -1 not departed, -3 no more service; "" for no estimate
	public static String convertEstimateTime(int estimateTime, String routeId) {
		String language = Translation.language;
		if (estimateTime >= 60)
			return Translation.translation(language, (estimateTime / 60) + "分", (estimateTime / 60) + " min");
		if (estimateTime >= 0)
			return Translation.translation(language, "即將進站", "Arriving");
		if (estimateTime == -1)
			return Translation.translation(language, "尚未發車", "Not departed");
		if (estimateTime == -3)
			return Translation.translation(language, "末班已過", "No more service");
		return "";
	}

	// where the stop's bus goes: the route's destination, or its departure on the way back
	public static String getRouteDestinationFinal(StopInfo stopInfo) {
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
		if (routeInfo == null)
			return "";
		return Translation.translation(Translation.language, "往 ", "To ") + ("1".equals(stopInfo.goBack) ? routeInfo.departure : routeInfo.destination);
	}
}
