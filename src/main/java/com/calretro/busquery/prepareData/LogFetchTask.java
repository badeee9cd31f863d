/*
 * Wraps one GtfsScheduleClient.loadLogMap lookup for a from/to stop id pair as a Callable, so an
 * executor can run it and its HashMap can be collected from the Future.
 */
package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.concurrent.Callable;

class LogFetchTask implements Callable
{

	public LogFetchTask(GtfsScheduleClient reader, String stopId, String nextStopId)
	{
		scheduleClient = reader;
		from = stopId;
		to = nextStopId;
	}

	public HashMap loadMap()
	{
		return scheduleClient.loadLogMap(from, to);
	}

	@Override
	public Object call()
	{
		return loadMap();
	}

	String from;
	String to;
    final GtfsScheduleClient scheduleClient;
}
