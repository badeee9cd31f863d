/*
 * Wraps one arrival-time download for a route so it can be submitted to an executor. call
 * delegates to runDownload, which forwards the route, source name and force flag to
 * DownloadEstimateTime.downloadArrivalTimeKernel.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class ArrivalTimeDownloadTask implements Callable {
	final DownloadEstimateTime  downloader;
	String sourceName;
	String routeId;
	boolean forceRefresh;
	
	public ArrivalTimeDownloadTask(    DownloadEstimateTime    downloader, String sourceName, String routeId, boolean forceRefresh) {
		this.downloader = downloader;
		this.sourceName = sourceName;
		this.routeId = routeId;
		this.forceRefresh = forceRefresh;
	}
	
    public Boolean runDownload() {
    	boolean result = false;
    	try {
    	result = downloader.downloadArrivalTimeKernel(routeId, sourceName, forceRefresh);
    	}catch(Throwable ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }
    
    public Object call() {
    	return runDownload();
    }
}
