/*
 * Runs the owner's downloadToFile with url and path on a separate thread, storing its boolean
 * result in the owner's fetchSucceeded field.
 */
package com.calretro.busquery.prepareData;

public class DownloadThread extends Thread {
	final BusDataPreparer2 owner;
	private String url;
	private String path;

	public DownloadThread(BusDataPreparer2 owner, String url, String path) {
		this.owner = owner;
		this.url = url;
		this.path = path;
	}

	@Override
	public void run() {
		this.owner.fetchSucceeded = this.owner.downloadToFile(this.url, this.path);
	}
}
