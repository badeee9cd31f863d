/*
 * Keeps a process-wide map from keys to URL strings, each stamped with the time it was stored, and
 * serves an entry only while it is younger than cacheMillis. cacheLock guards both maps. When the
 * cache is disabled, putUrl stores nothing and getUrl returns null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.Date;
import java.util.HashMap;

public class UrlCache {

	static Object cacheLock = new Object();
	public static HashMap urlCache = new HashMap();
	public static HashMap urlCacheTime = new HashMap();
	public static boolean cacheEnabled = true;
	/**
	 * With 8000, an entry put 5 seconds ago is returned and one put 9 seconds ago is not.
	 */
	public static int cacheMillis = 8000;
	public static boolean cacheLogging = false;

	public static void clearCache() {
		synchronized (cacheLock) {
			urlCache = new HashMap();
			urlCacheTime = new HashMap();
		}
	}
	
	/**
	 * Reads "enabled:millis": "1:5000" enables with a 5 s lifetime, while any other first part
	 * disables and keeps the old lifetime. A bad number is ignored after the flag is already set.
	 */
	public static void setCacheConfig(String text) {
		try {
			ReadBusInfoDB.log("Set UrlCacheTime: " + text);
			String[] ss = text.split(":");
			String value = ss[0];
			cacheEnabled = value.equals("1");
			if (ss.length > 1) {
				cacheMillis = Integer.parseInt(ss[1]);
			}
		} catch (Exception e) {

		}
	}

	

	public static void putUrl(String key, String url) {
		if (!cacheEnabled) {
			return;
		}
		try {
			synchronized (cacheLock) {
				urlCache.put(key, url);
				urlCacheTime.put(key,new Date());
			}
		} catch (Exception e) {

		}
	}
	public static String getUrl(String key)
	{
		if(!cacheEnabled)
		{
			return null;
		}
		try
		{	
			String value = null;
			Date timestamp = null;
		
			synchronized(cacheLock)
			{
				// More than 70 entries empties both maps before the lookup.
				if(urlCache.size()> 70)
				{
					urlCache.clear();
					urlCacheTime.clear();
				}
				timestamp = (Date) urlCacheTime.get(key);
			}
			if(timestamp==null)
				return null;
			long currentTime = new Date().getTime();
			
			// An expired entry stays in the maps but is reported as null.
			if((currentTime-timestamp.getTime())<cacheMillis)
			{
				synchronized(cacheLock)
				{
						value = (String) urlCache.get(key);
				}
				try{
					ReadBusInfoDB.log(">>> GetUrlFromCache: "+key+timestamp);
					if(cacheLogging)
					{
						System.out.println(">>> UseCache: "+key+timestamp);
					}
				}
				catch(Exception e)
				{
					
				}
			}
			return value;
		}
		catch (Exception e)
		{}
		return null;
	}
	
}
