/*
 * Runs one downloadToFile call from url to path on its own thread, leaving the boolean result in
 * the owner's downloaded field.
 */
package com.calretro.busquery.prepareData;

public class MetroDownloadThread extends Thread {
	final MetroDataLoader owner;
	private String url;
	private String path;

	public MetroDownloadThread(MetroDataLoader owner, String url, String path) {
		this.owner = owner;
		this.url = url;
		this.path = path;
	}

	@Override
	public void run() {
		this.owner.downloaded = this.owner.downloadToFile(this.url, this.path);
	}
}
