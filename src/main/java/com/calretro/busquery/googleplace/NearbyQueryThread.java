/*
 * Runs one nearby-search request on its own thread and leaves the outcome in the shared NearbyAPI
 * object's nearbyQueryInfo field instead of returning it. run first unpacks a Singapore paging
 * token. It then picks a source by service type and city code: city-specific parsers for cameras,
 * attractions, fuel, supermarkets, parking, taxi stands and bikes, a bus-position service, or the
 * generic place query through fetchJson and parseNearbyJson. Several types share static list
 * caches on NearbyAPI that later threads copy instead of reloading, and the bike and bus caches
 * expire by age.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.BikeDataParser;
import com.calretro.busquery.prepareData.BusDataPreparer2;
import com.calretro.busquery.prepareData.BusPositionService;
import com.calretro.busquery.prepareData.CtaBusDataBuilder;
import com.calretro.busquery.prepareData.GetParkingLot;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.prepareData.LondonCameraParser;
import com.calretro.busquery.prepareData.NycSpeedCameraParser;
import com.calretro.busquery.prepareData.RealtimeFeedFetcher;
import com.calretro.busquery.prepareData.SingaporeDataParser;
import com.calretro.busquery.prepareData.WashingtonSpeedCameraParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

class NearbyQueryThread extends Thread
{
  /**
   * Shared with the caller; run writes its only output to api.nearbyQueryInfo, so that field is
   * meaningful only once this thread has finished.
   */
  final NearbyAPI api;
  String serviceType;
  double latitude, longitude;
  int resultLimit;
  double radius;
  /**
   * rawData is pre-fetched source text handed to the parsers; for BusPosition it acts as a flag
   * instead, where "0" prefers the cache and values other than "1" turn off realtime fetching.
   */
  String pageToken, language, rawData;

  public NearbyQueryThread(NearbyAPI api, String language, double latitude, double longitude, String serviceType, double radius, String pageToken, int resultLimit, String rawData)
  {
    super();
    this.api = api;
    this.serviceType = serviceType;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.pageToken = pageToken;
    this.resultLimit = resultLimit;
    this.language = language;
    this.rawData =rawData;
  }

  @Override
  public void run()
  {
  	// Cleared first so that an early return, an unsupported type or an IOException leaves null
  	// rather than a previous request's result.
  	api.nearbyQueryInfo = null;

  	try
  	{
	  	//處理sin的多頁query
      if (pageToken != null && pageToken.startsWith("SPTOKEN:")) //singapore token
      {
      	// Strips the 8-character "SPTOKEN:" prefix. The rest holds the real service type before
      	// the first colon and the page token after it, so "SPTOKEN:parkinglot:2" gives serviceType
      	// "parkinglot" and pageToken "2"; without a colon both fields stay unchanged.
      	String sptoken = pageToken.substring(8);
      	int i = sptoken.indexOf(":");
      	if (i >= 0)
      	{
	      	serviceType = sptoken.substring(0, i);
	      	pageToken = sptoken.substring(i + 1);
      	}
      }

	    // Traffic cameras come from a per-city parser; a city code not matched by these four
	    // checks falls through to the generic place query at the end.
	    if (serviceType.equals("trafficcamera") && api.cityCode!=null && api.cityCode.equals("sin"))
	    {
  			SingaporeDataParser singaporeParser = new SingaporeDataParser();
 	     	api.nearbyQueryInfo = singaporeParser.getTrafficCameras();
        	return;
	    }

	    if (serviceType.equals("trafficcamera") && api.cityCode!=null && api.cityCode.equals("ttc"))
	    {
  			BusDataPreparer2 torontoParser = new BusDataPreparer2();
 	     	api.nearbyQueryInfo = torontoParser.fetchTrafficCameras();
        	return;
	    }

	    if (serviceType.equals("trafficcamera") && api.cityCode!=null && api.cityCode.equals("lon"))
	    {
  			LondonCameraParser londonParser = new LondonCameraParser();
 	     	// Only London's parser also receives the position and page token besides the raw data.
 	     	api.nearbyQueryInfo = londonParser.parseTrafficCameras(latitude, longitude, rawData, pageToken);
        	return;
	    }
	    
    if (serviceType.equals("trafficcamera") && api.cityCode!=null && (api.cityCode.equals("syd") || api.cityCode.equals("hkb") || api.cityCode.equals("tan")
    					|| api.cityCode.equals("tch") || api.cityCode.equals("tpe") || api.cityCode.equals("ntp") || api.cityCode.equals("ksn")))
    {
    	GetTpeNtpTrafficImageData imageData = new GetTpeNtpTrafficImageData();
    	api.nearbyQueryInfo = imageData.parseTrafficImage(rawData);
	    return;
    }
	    
    // Highway cameras, tourism groups, fuel and supermarket data are parsed from rawData whatever
    // the city code is.
    if (serviceType.equals("highwaycamera"))
    {
    	GetTpeNtpTrafficImageData imageData = new GetTpeNtpTrafficImageData();
    	api.nearbyQueryInfo = imageData.parseHighwayImage(rawData);
	    return;
    }

    
    if (NearbyAPI.isTourismGroup(serviceType))
    {
    	GetTpeNtpTrafficImageData imageData = new GetTpeNtpTrafficImageData();
    	api.nearbyQueryInfo = imageData.parseNearbyAttraction(serviceType, rawData);
	    return;
    }


    if (serviceType.equals("TAIWANOIL"))
    {
    	GetTpeNtpTrafficImageData imageData = new GetTpeNtpTrafficImageData();
    	api.nearbyQueryInfo = imageData.parseOilData(rawData);
	    return;
    }

    if (serviceType.equals("TWSUPERMART"))
    {
    	GetTpeNtpTrafficImageData imageData = new GetTpeNtpTrafficImageData();
    	api.nearbyQueryInfo = imageData.parseSuperMarket(rawData);
	    return;
    }

    
	    // The string built here is used only by the final generic branch, where fetchJson turns it
	    // into JSON; the typed branches below ignore it.
	    String jsonStr = api.nearbyPlaceQuery(language, latitude, longitude, serviceType, radius, pageToken, resultLimit);
	    if (api.DEBUG)
	    {
	      System.out.println(jsonStr);
				System.out.println("");
	    }
	    
	    if (serviceType.equalsIgnoreCase("speedcamera"))
	    {
	      // Speed cameras are loaded once per process: the first successful city parse is copied
	      // into the static cache, and later requests get a copy of it whatever their position or
	      // city.
	      if (NearbyAPI.speedCameraCache == null)
	      {
	      	if (api.cityCode!=null && api.cityCode.equals("sin"))
	      	{
	      		// Without raw data these cities leave the result null and do not touch the cache.
	      		if (rawData == null) return;
	      		
	      		SingaporeDataParser singaporeParser = new SingaporeDataParser();
	 	     	api.nearbyQueryInfo = singaporeParser.parseSpeedCameras(rawData);
	 	     	
	 	     	// Cloned so that adding or removing entries in the returned list cannot change the
	 	     	// cached list; the null check keeps the first stored list if another thread filled
	 	     	// the cache meanwhile.
	 	     	if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
	 	     		NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	 	     	
	 	     	return;
	      	}
	      	
	      	if (api.cityCode!=null && api.cityCode.equals("cta"))
	      	{
	      		if (rawData == null) return;
	      		
	      		CtaBusDataBuilder ctaParser = new CtaBusDataBuilder();
	 	     	api.nearbyQueryInfo = ctaParser.getCameras(rawData);
	 	     	
	 	     	if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
	 	     		NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	 	     	
	 	     	return;
	      	}
	      	
	      	if (api.cityCode!=null && api.cityCode.equals("lon"))
	      	{
	      		if (rawData == null) return;
	      		
	      		LondonCameraParser londonParser = new LondonCameraParser();
	 	     	api.nearbyQueryInfo = londonParser.parseSpeedCameras(rawData);
	 	     	
	 	     	if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
	 	     		NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	 	     				
	 	     	return;
	      	}
	      	
	      	if (api.cityCode!=null && api.cityCode.equals("nyc"))
	      	{
	      		if (rawData == null) return;
	      		
	      		NycSpeedCameraParser nycParser = new NycSpeedCameraParser();
	 	     	api.nearbyQueryInfo = nycParser.parseSpeedCameras(rawData);
	 	     	
	 	     	if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
	 	     		NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	 	     	
	 	     	return;
	      	}
	      	
	      	if (api.cityCode!=null && api.cityCode.equals("wdc"))
	      	{
	      		if (rawData == null) return;
	      		
	      		WashingtonSpeedCameraParser washingtonParser = new WashingtonSpeedCameraParser();
	 	     	api.nearbyQueryInfo = washingtonParser.parseSpeedCameras(rawData);
	 	     	
	 	     	if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
	 	     		NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	 	     				
	 	     	return;
	      	}

	        // Other cities parse rawData through NearbyAPI itself, and this branch assigns nothing
	        // to speedCameraCache.
	        api.nearbyQueryInfo = api.parseSpeedCameraData(rawData);
	      }
	      else
	        api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.speedCameraCache.clone());
	    }
	    else if (serviceType.equalsIgnoreCase("toilet"))
	    {
	      // Toilet data is reused from the static cache whenever it exists; otherwise rawData is
	      // parsed.
	      if (NearbyAPI.toiletCache == null)
	      	api.nearbyQueryInfo = api.parseToiletData(rawData);
	      else
	        api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.toiletCache.clone());
	    }
	    else if (serviceType.equalsIgnoreCase("TAXISTAND"))
	    {
	      // Only Singapore can fill the taxi-stand cache; for other cities with no cache the
	      // result stays null.
	      if (NearbyAPI.taxiStandCache == null)
	      {
        	if (api.cityCode!=null && api.cityCode.equals("sin"))
        	{
            SingaporeDataParser singaporeParser = new SingaporeDataParser();
            api.nearbyQueryInfo = singaporeParser.getTaxiStands();
	          if (api.nearbyQueryInfo != null)
	            NearbyAPI.taxiStandCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
        	}
	      }
	      else
	        api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.taxiStandCache.clone());
	    }
	    else if (serviceType.equalsIgnoreCase("parkinglot"))
	    {
  		  // Unlike the other cached types, parking lots are reloaded on every request. The cache
  		  // is only written, replacing any earlier list, and unsupported city codes return with a
  		  // null result.
  		  ArrayList<NearbyInfo> cacheData = null;
	      if (api.cityCode!=null && api.cityCode.equals("sin"))
	      {
	        SingaporeDataParser singaporeParser = new SingaporeDataParser();
	        api.nearbyQueryInfo = singaporeParser.getParkingLots();

	        // A failed load returns before the cache is touched, so the previous list survives.
	        if (api.nearbyQueryInfo == null) return;
  		    cacheData = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	      }
	      else if (api.cityCode!=null && api.cityCode.equals("tpe"))
	      {
	        GetParkingLot parseParking = new GetParkingLot();
	        api.nearbyQueryInfo = parseParking.parseParkingLotTpe(rawData);

	        if (api.nearbyQueryInfo == null) return;
  		    cacheData = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	      }
	      else if (api.cityCode!=null && api.cityCode.equals("tao"))
	      {
	        GetParkingLot parseParking = new GetParkingLot();
	        api.nearbyQueryInfo = parseParking.parseTaoParkingLot();

	        if (api.nearbyQueryInfo == null) return;
  		    cacheData = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	      }
	      else if (api.cityCode!=null && api.cityCode.equals("ksn"))
	      {
	        GetParkingLot parseParking = new GetParkingLot();
	        api.nearbyQueryInfo = parseParking.parseKsnParkingLot();

	        if (api.nearbyQueryInfo == null) return;
  		    cacheData = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	      }
	      else
	      {
	        return;
	      }
  		    
  		  NearbyAPI.parkingLotCache = cacheData;
	    }
	    else if (serviceType.equalsIgnoreCase("bike"))
	    {
				boolean cacheAvailable = false;
				// The bike cache counts as fresh for 60000 ms, one minute after bikeCacheTime.
				long curTimeMs = (new Date()).getTime();
				if (NearbyAPI.bikeCacheTime!=null && curTimeMs - NearbyAPI.bikeCacheTime.getTime() < 60000)
					cacheAvailable = true;
				
				// The list decides which bike systems are loaded, and cities outside these two
				// groups get an empty list. Its toString form, such as "[cta]", is compared with
				// bikeCacheCity, so a different set of cities invalidates the cache even within
				// the minute.
				ArrayList<String> nearbyCityCodeList = new ArrayList<String>();
				if(api.cityCode!=null && api.cityCode.equals("cta"))
				{
					nearbyCityCodeList = new ArrayList<String>(Arrays.asList("cta"));
				}
				else if (NearbyAPI.isTaiwanCity(api.cityCode))
				{
					nearbyCityCodeList = api.getNearestCity(latitude, longitude, 3);
				}
				
				if (NearbyAPI.bikeCacheCity != null && !NearbyAPI.bikeCacheCity.equals(nearbyCityCodeList.toString()))
					cacheAvailable = false;
					
	        // Singapore always reloads, fetching fresh data for the current position and radius.
	        if (NearbyAPI.bikeCache == null || cacheAvailable == false || (api.cityCode!=null && api.cityCode.equals("sin")))
	        {
	        	if (api.cityCode!=null && api.cityCode.equals("sin"))
	        	{
	  				// Radius is divided by 1000, so 500 becomes 0.5; the result replaces any
	  				// rawData passed in.
	  				rawData = SingaporeDataParser.getBikeData(latitude, longitude, radius/1000.0);
	        	}
	        	
	          BikeDataParser bikeParser = new BikeDataParser();
	          boolean getRealtime = true;
	          
	          // Realtime fetching is off for Singapore, and for every city when
	          // bGetRealtimeMOTCBike is false.
	          if ((api.cityCode!=null && api.cityCode.equals("sin")) || !NearbyAPI.bGetRealtimeMOTCBike)
	          	getRealtime = false;
						api.nearbyQueryInfo = bikeParser.parseBikeData(rawData, getRealtime, nearbyCityCodeList);

	          if (api.nearbyQueryInfo != null)
	          {
	            // Time and city list are stored together with the data so the freshness and city
	            // checks above describe this list.
	            NearbyAPI.bikeCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
	            NearbyAPI.bikeCacheTime = new Date();
	            NearbyAPI.bikeCacheCity = nearbyCityCodeList.toString();
	          }
	        }
	        else
	          api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.bikeCache.clone());
	    }
	    else if (serviceType.equalsIgnoreCase("MASK"))
	    {
	    	// MASK requests end here with a null result.
	    	return;
	    }
      else if (serviceType.equals("BusPosition"))
      {
				// Each entry names a feed. Chicago's entry also carries the position as
				// "cta,lat,lon", and cities without a dedicated case use the nearest-city list.
				ArrayList<String> nearbyCityCodeList = new ArrayList<String>();

				if (api.cityCode!=null && api.cityCode.equals("nyc"))
				{
					nearbyCityCodeList.add("nyc");
				}
				else if (api.cityCode!=null && api.cityCode.equals("cta"))
				{
					nearbyCityCodeList.add("cta," + latitude + "," + longitude);
				}
				else if (api.cityCode!=null && api.cityCode.equals("edb"))
				{
					nearbyCityCodeList.add("edb");
				}
				else if (api.cityCode!=null && api.cityCode.equals("hon"))
				{
					nearbyCityCodeList.add("hon");
				}
				else if (api.cityCode!=null && RealtimeFeedFetcher.isSeattleAgency(api.cityCode))
				{
					nearbyCityCodeList.add(api.cityCode);
				}
				else
				{
					nearbyCityCodeList = api.getNearestCity(latitude, longitude, 3);
				}

				boolean cacheAvailable = false;
				long curTimeMs = (new Date()).getTime();
				// The freshness window is busLocationUpdateInterval seconds converted to
				// milliseconds, so an interval of 30 gives 30000 ms.
				if (NearbyAPI.busPositionCacheTime!=null && curTimeMs - NearbyAPI.busPositionCacheTime.getTime() < NearbyAPI.busLocationUpdateInterval * 1000)
					cacheAvailable = true;

				// rawData "0" forces the cached positions to be used
				if (NearbyAPI.busPositionCache == null || (cacheAvailable == false && (rawData == null || !rawData.equals("0"))))
        {
          // Reached when there is no cache, or when the cache is stale and rawData is not "0";
          // with no cache at all even "0" fetches.
          BusPositionService busPositionService = new BusPositionService();
          boolean getRealtime = true;

          // rawData null or "1" keeps realtime on; any other value, including "0" here, turns it
          // off.
          if (rawData != null && !rawData.equals("1"))
            getRealtime = false;
          
					NearbyQueryInfo busInfo = busPositionService.getNearbyBusInfo(nearbyCityCodeList, getRealtime);
					
					if (busInfo!=null)
					{
						// The same lock guards the copy in the cache branch below, so that read
						// cannot interleave with replacing the list and its timestamp. A null
						// busInfo keeps the old cache and leaves the result null.
						synchronized(NearbyAPI.busPositionLock)
						{
	            NearbyAPI.busPositionCache = (ArrayList<NearbyInfo>)busInfo.nearbyInfoList.clone();
	            NearbyAPI.busPositionCacheTime = new Date();
							api.nearbyQueryInfo = busInfo;
						}
					}
        }
        else
					synchronized(NearbyAPI.busPositionLock)
					{
	          api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.busPositionCache.clone());
					}

	    }
	    else if (serviceType.equalsIgnoreCase("luggage"))
	    {
	    	// Luggage requests also end with a null result.
	    	return;
	    }
	    else
	    {
	    	// With the API disabled, the generic query yields an empty list instead of null.
	    	if (NearbyAPI.apiEnableFlag)
	    	{
					jsonStr = api.fetchJson(jsonStr);
		      api.nearbyQueryInfo = api.parseNearbyJson(jsonStr);
	    	}
	    	else
	    	{
	    		api.nearbyQueryInfo = new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
	    	}
	    }
	  }
	  catch (IOException e)
	  {
	    // Only IOException is caught, and the result keeps whatever was assigned before the
	    // failure, or null if nothing was.
	    e.printStackTrace();
	  }

  }
}
