/*
 * Wraps GtfsScheduleClient.loadStopMap for one StopInfo as a Callable returning its HashMap; the
 * constructor stores timeRange as index and passes it as loadStopMap's second argument.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class StopFareTask implements Callable
{	

	public StopFareTask(GtfsScheduleClient reader, StopInfo si,int timeRange)
	{
		scheduleClient = reader;
		stop = si;
		index = timeRange;
	}
	public HashMap loadStopMap()
	{
		return scheduleClient.loadStopMap(stop,index);
	}
	@Override
	public Object call()
	{
		return loadStopMap();
	}

	int index;
	StopInfo stop;
	final GtfsScheduleClient scheduleClient;
}
