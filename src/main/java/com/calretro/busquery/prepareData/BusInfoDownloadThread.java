/*
 * Runs the owner's downloadBusInfoInside with url and path on a separate thread, storing its
 * boolean result in the owner's bHttpDownloadOk field.
 */
package com.calretro.busquery.prepareData;

public class BusInfoDownloadThread extends Thread {
	final GetTpeNtpTrafficImageData owner;
	private String url;
	private String path;

	public BusInfoDownloadThread(GetTpeNtpTrafficImageData owner, String url, String path) {
		this.owner = owner;
		this.url = url;
		this.path = path;
	}

	@Override
	public void run() {
		this.owner.bHttpDownloadOk = this.owner.downloadBusInfoInside(this.url, this.path);
	}
}
