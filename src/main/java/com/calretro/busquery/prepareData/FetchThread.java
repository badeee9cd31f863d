/*
 * Runs one download for a route and direction on its own thread, then stores the result in the
 * downloader's shared fetchSucceeded flag.
 */
package com.calretro.busquery.prepareData;

public class FetchThread extends Thread
{
	final BusDownloader owner;
	private String routeId;
	private String direction;

	public FetchThread(BusDownloader downloader, String routeId, String direction)
	{
		owner = downloader;

		this.routeId = routeId;
		this.direction = direction;
	}

	@Override
	public void run()
	{
		// Each run overwrites the flag, so after several threads finish it holds only the last
		// result written.
		owner.fetchSucceeded = owner.downloadFile(this.routeId, this.direction);
	}
}
