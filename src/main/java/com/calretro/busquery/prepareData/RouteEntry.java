/*
 * Holds one route's name, origin, destination and direction, plus the downloader passed in, as
 * package-visible fields set once at construction.
 */
package com.calretro.busquery.prepareData;

public class RouteEntry
{
	final BusDownloader owner;
	String routeName;
	String origin;
	String destination;
	String direction;

	public RouteEntry(BusDownloader downloader, String routeName, String origin, String destination, String direction)
	{
		owner = downloader;

		this.routeName = routeName;
		this.origin = origin;
		this.destination = destination;
		this.direction = direction;
	}
}
