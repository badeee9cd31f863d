package com.calretro.busquery.prepareData;

public class DownloadThread3 extends Thread {
	final BusDataLoader jb;
	private String url;
	private String path;

	public DownloadThread3(BusDataLoader jb, String url, String path) {
		this.jb = jb;
		this.url = url;
		this.path = path;
	}

	@Override
	public void run() {
		this.jb.downloadSucceeded = this.jb.downloadFile(this.url, this.path);
	}
}
