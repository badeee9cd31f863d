/*
 * Runs one downloadFile call from url to path on its own thread and stores whether it succeeded in
 * the owner's downloadSucceeded flag.
 */
package com.calretro.busquery.prepareData;

public class BusDataDownloadThread extends Thread {
	final BusDataLoader owner;
	private String url;
	private String path;

	public BusDataDownloadThread(BusDataLoader owner, String url, String path) {
		this.owner = owner;
		this.url = url;
		this.path = path;
	}

	@Override
	public void run() {
		this.owner.downloadSucceeded = this.owner.downloadFile(this.url, this.path);
	}
}
