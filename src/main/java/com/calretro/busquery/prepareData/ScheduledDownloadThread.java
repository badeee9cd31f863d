/*
 * Background loop that runs until the downloader's exitFlag is set. On each pass it collects every
 * queued download key not marked paused and passes them to downloadArrivalTimeInBackgroud without
 * forcing. It clears the exit and terminated flags when it starts and sets
 * bDownloadThreadTerminated when it leaves, so other code can see that it has stopped.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ScheduledDownloadThread extends Thread {
	final DownloadEstimateTime downloader;
	int intervalSeconds;
	String sourceTag;
	
	public ScheduledDownloadThread(   DownloadEstimateTime downloader, String sourceTag, int intervalSeconds) {
		this.downloader = downloader;
		this.intervalSeconds = intervalSeconds;
		this.sourceTag = sourceTag;
	}

    public void run() {
    	downloader.exitFlag = false;
    	downloader.bDownloadThreadTerminated = false;
    	ReadBusInfoDB.log("Scheduled Thread is started!");
    	while(!downloader.exitFlag) {
    		try{
    		// While paused, the loop polls every 100 ms and downloads nothing.
    		if(downloader.pauseFlag) {
                Thread.sleep(100);
                continue;
    		}
    		
    		HashSet<String> keys = new HashSet();
    		// Keys are copied while holding syncKey, so the download itself runs outside the lock.
    		synchronized(downloader.syncKey) {
    		    Iterator<String> iter = ((Set<String>) downloader.downloadQueue.keySet()).iterator();
    		    while( iter.hasNext()) {
    		    	String key = iter.next();
    		    	Boolean bPaused = (Boolean) downloader.pauseQueue.get(key);
                    if( bPaused!=null && bPaused) {
                    	continue;
                    }
                    keys.add(key);
    		    }
    		}
    		if( keys.size()>0) {
        		ReadBusInfoDB.log("Scheduled Download...."+keys);
        		downloader.downloadArrivalTimeInBackgroud(keys, sourceTag, false);
    			
    		}
    		//Sleep
    		int mSec = intervalSeconds * 1000;
    		// The wait has a 10-second floor and is slept in 250 ms steps, so an exit request is
    		// noticed within about a quarter second. For example, 3 seconds becomes 10000 ms,
    		// which is 40 steps.
    		if(mSec<10*1000) {
    		    mSec = 10*1000;
    		}
    		for(int t=0; t<mSec && downloader.exitFlag==false; t+=250) {
    			Thread.sleep(250);
    		}
    		
    		}catch(InterruptedException ce) {
    			// An interrupt is only logged; the loop keeps running until exitFlag is set.
    			ce.printStackTrace();
    		}
    	}
    	downloader.bDownloadThreadTerminated=true;
    	ReadBusInfoDB.log("Scheduled Thread is terminated!");
    }

}
