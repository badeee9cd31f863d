/*
 * Holds route, stop, run and name strings, tied to one loader.
 */
package com.calretro.busquery.prepareData;

public class StopQuery
{
	String routeId;
	String stopId;
	String runId;
	String name;
	/**
	 * Set once in the constructor; the string fields start null.
	 */
	final MetroDataLoader owner;
	public StopQuery(MetroDataLoader owner)
	{
		this.owner = owner;
	}
}
