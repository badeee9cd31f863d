package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.HashSet;

class ImmediateDownloadThread extends Thread {
	final DownloadEstimateTime downloader;
	HashSet keys;
	String sourceTag;
	
    public ImmediateDownloadThread(   DownloadEstimateTime self, HashSet  cacheKeys, String plugin) {
		downloader = self;
		keys = cacheKeys;
		sourceTag = plugin;
	}

    public void run() {
    	ReadBusInfoDB.log("Download now...."+keys);
    	 BusDataLoader2.addDownloadKeys( keys);
    	 downloader.downloadArrivalTimeInBackgroud(keys, sourceTag, true);
    }

}
