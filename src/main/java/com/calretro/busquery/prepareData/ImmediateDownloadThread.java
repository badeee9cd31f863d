/*
 * One-shot thread that registers the given keys with BusDataLoader2 and then downloads their
 * arrival times at once with the force flag set; the scheduled thread passes false.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.HashSet;

class ImmediateDownloadThread extends Thread {
	final DownloadEstimateTime downloader;
	HashSet keys;
	String sourceTag;
	
    public ImmediateDownloadThread(   DownloadEstimateTime downloader, HashSet  keys, String sourceTag) {
		this.downloader = downloader;
		this.keys = keys;
		this.sourceTag = sourceTag;
	}

    public void run() {
    	ReadBusInfoDB.log("Download now...."+keys);
    	 BusDataLoader2.addDownloadKeys( keys);
    	 downloader.downloadArrivalTimeInBackgroud(keys, sourceTag, true);
    }

}
