package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class ArrivalTimeDownloadTask implements Callable {
	final DownloadEstimateTime  downloader;
	String sourceName;
	String routeId;
	boolean forceRefresh;
	
	public ArrivalTimeDownloadTask(    DownloadEstimateTime    context, String plugin, String routeId1, boolean forceRefresh1) {
		downloader = context;
		this.sourceName = plugin;
		routeId = routeId1;
		forceRefresh = forceRefresh1;
	}
	
    public Boolean runDownload() {
    	boolean result = false;
    	try {
    	result = downloader.downloadArrivalTimeKernel(routeId, sourceName, forceRefresh);
    	}catch(Throwable cl) {
    		cl.printStackTrace();
    	}
    	return result;
    }
    
    public Object call() {
    	return runDownload();
    }
}
