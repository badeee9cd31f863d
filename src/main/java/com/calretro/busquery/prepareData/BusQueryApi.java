/*
 * Exposes a set of static entry points that forward each call to a helper class in this package or
 * to the auth, stop-info and train utilities. The setters pass configuration strings, flags, keys
 * and timeouts on; several of them assign a static field directly, so a value set once holds for
 * every later call in the process. For example, setUseServerFare has to run before getCityBusFare
 * for the server fare table to be tried. getCityBusFare, getRouteEventByThread and getStopSchedule
 * choose a data source from the route id prefix, and getGTFSStopSchedule fills in default
 * arguments; the remaining methods pass their arguments straight through.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.train.TrainDataDownloader;
import com.calretro.busquery.util.MotcAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without constructing it.
 */
public class BusQueryApi 
{
	
	/**
	 * Together with the next two methods, this works on RouteDataDiff's per-timestamp valid flag:
	 * clear it, test it, or generate the diff and mark it valid, returning the boolean that
	 * RouteDataDiff gives back.
	 */
	public static void clearValidDiffFolder(String timestamp) {
		RouteDataDiff.deleteValidFlag(timestamp);
	}

	public static boolean isValidDiffFolder(String timestamp) {
		return RouteDataDiff.isValidDir(timestamp);
	}

	public static boolean setValidDiffFolder(String uriName, String timestamp) {
		return RouteDataDiff.generateAndMarkValid(uriName, timestamp);
	}

	public static ArrayList downloadImageZipFile(String folder, String uriName,
			String timestamp) {
		return BusDataLoader2.downloadImageZipFile(folder, uriName, timestamp);
	}

	public static void setIsSuspendedAsIsLastBus(String value) {
		CityBusClient.setIsSuspendedAsIsLastBus(value);
	}

	public static void setMinTimesFavoriteStopBatch(String value) {
		CityBusClient.setMinTimesFavoriteStopBatch(value);
	}

	public static void setEDBRewriteDestinationSet(String value) {
		EdbDataSource.setRewriteDestinationSet(value);
	}

	public static void setSupportedSameBatchStopListCity(String value) {
		CityBusClient.setSupportedSameBatchStopListCity(value);
	}

	/**
	 * Assigns MotcBusReader's static field directly, so the setting applies to every MotcBusReader
	 * use rather than to a single instance.
	 */
	public static void setCheckMOTCUpdateTimePeriod(boolean checkPeriod) {
		MotcBusReader.checkUpdateTimePeriod = checkPeriod;
	}

	public static void setMOTCAutoCountDownCity(String value) {
		MotcBusReader.autoCountDownCity = value;
	}

	public static void setHKNetworkTimeout(String timeout) {
		HkBusExporter.setNetworkTimeout(timeout);
	}

	/**
	 * Unlike setHKNetworkTimeout, which passes a string through a method, this stores the int
	 * straight into HkBusExporter's static field.
	 */
	public static void setHKCacheTimeOut(int i) {
		HkBusExporter.cacheTimeOut=i;
	}

	public static void setArrivalTextMapping(String arrivalTextMapping) {
		CityBusClient.setArrivalTextMapping(arrivalTextMapping);
	}

	public static void setGTFSRTDownloadTimeOut(int mGTFSRTDownloadTimeOut) {
		RealtimeFeedFetcher.setDownloadTimeOut(mGTFSRTDownloadTimeOut);
	}

	public static void setGTFSRTUrl(String url) {
		RealtimeFeedFetcher.setUrl(url);
	}

	public static void setGTFSApiKey(String apikey) {
		RealtimeFeedFetcher.setApiKey(apikey);
	}

	public static void setGTFSShowNext2BusInfo(boolean showNext2BusInfo) {
		GtfsScheduleClient.showNext2BusInfo = showNext2BusInfo;
	}

	public static void setGetTokenFromHostServer(boolean getTokenFromHostServer) {
		MotcAuth.setGetTokenFromHostServer(getTokenFromHostServer);
	}

	/**
	 * Writes BusDataClient's static testingMode, which is shared by all of its callers.
	 */
	public static void setTestingMode(boolean testing_mode) {
		BusDataClient.testingMode = testing_mode;
	}

	public static void setDNSTable(String dns_table) {
		DnsTable.setTable(dns_table);
	}

	public static void setHostKey(String key) {
		MotcAuth.setHostKey(key);
	}

	/**
	 * getCityBusFare below reads this flag to decide whether to look up the server fare table
	 * before using the per-city fare methods.
	 */
	public static void setUseServerFare(boolean useServerFare) {
		BusDataClient.useServerFare = useServerFare;
	}

	public static HashMap getFareSection(String routeId) {
		return BusDataClient.getFareSection(routeId);
	}

	/**
	 * Hands from, to and routeId to BusDataClient.getFare in that order; getCityBusFare calls the
	 * same method with the city prefix and a stop name instead.
	 */
	public static HashMap getMRTFare(String from, String to,String routeId) {
		return BusDataClient.getFare(from, to, routeId);
	}

	public static void getMRTTravelTime(String routeId) {
		BusDataClient.getMRTTravelTime(routeId);
	}

	public static void setWriteLogFlag(boolean bWriteLog) {
		BusDataClient.setWriteLogFlag(bWriteLog);
	}

	public static String getPopularNearbyTypeJson(String server,String lang, String type, String start_xy_in) {		
		return BusDataClient.getPopularNearbyTypeJson(server,lang,type,start_xy_in);
	}

	/**
	 * Only route ids starting with "cta" get an event lookup, made on a new CtaBusDataBuilder each
	 * call; any other id yields the empty string rather than null, and a null routeId throws from
	 * startsWith.
	 */
	public static String getRouteEventByThread(String routeId) {
		if(routeId.startsWith("cta"))
			return new  CtaBusDataBuilder ().getRouteEvent(routeId);
		else 
			return "";
	}

	/**
	 * Forwards to ApiEndpoints; this method and the next six expose its server choice either by
	 * index or by host string, and resetHosts passes it a new host array.
	 */
	public static int getNextSvr() {
		return ApiEndpoints.getNextSvr();
	}

	public static int getSvrIndex(String host) {
		return ApiEndpoints.getSvrIndex(host);
	}

	public static String getSvr() {
		return ApiEndpoints.getSvr();
	}

	public static int getRandomSvr() {
		return ApiEndpoints.getRandomSvr();
	}

	public static int getNumHosts() {
		return ApiEndpoints.getNumHosts();
	}

	public static void setSvr(int iSvr) {
		ApiEndpoints.setSvr(iSvr);
	}

	public static void resetHosts(String[] hosts) {
		ApiEndpoints.resetHosts(hosts);
	}

	/**
	 * appendKey, addRequestCount and resetRequestCount all go to MotcAuth, with addRequestCount
	 * counting per key string.
	 */
	public static void appendKey(String key) {
		MotcAuth.appendKey(key);
	}

	public static void addRequestCount(String key) {
		MotcAuth.incrementCount(key);
	}

	public static void resetRequestCount() {
		MotcAuth.reset();
	}

	/**
	 * Calls setSVInfo on a new CityBusClient instance, unlike the other CityBusClient setters
	 * here, which are static calls.
	 */
	public static void setSVInfo(String sv_info) {
		new CityBusClient().setSVInfo(sv_info);
	}

	public static String getPrivacyPolicyUrl(String lang) {
		return BusDataClient.getPrivacyPolicyUrl(lang);
	}

	public static String getUsageUrl(String lang) {
		return BusDataClient.getUsageUrl(lang);
	}

	public static String getDataSource(String lang) {
		return BusDataClient.getDataSource(lang);
	}

	public static JSONObject getConfigAndWriteLog(String server, String host_key, String routeId, int version, ArrayList arStopId
			, String language, String phone_type, boolean isFavorite, String list_mode, String list_city, String app_version) {
		return BusDataClient.getConfigAndWriteLog(server,host_key,routeId,version,arStopId
				,language,phone_type,isFavorite,list_mode,list_city,app_version);
	}

	/**
	 * Takes the same parameter list as getConfigAndWriteLog and differs only in which
	 * BusDataClient method receives it.
	 */
	public static JSONObject getConfigAndWriteLogCorrectOne(String server, String host_key, String routeId, int version, ArrayList arStopId
			, String language, String phone_type,boolean isFavorite, String list_mode, String list_city, String app_version) {
		return BusDataClient.getConfigAndWriteLogCorrectOne(server,host_key,routeId,version,arStopId 
				,language,phone_type,isFavorite,list_mode,list_city,app_version);
	}

	/**
	 * Sets the key on a new HonRouteSource instance created for this call.
	 */
	public static void setHonoLuLuAppKey(String appkey) {
		new HonRouteSource().setAppKey(appkey);
	}

	public static void setSkipDefaultCTAAppKey(String key) {
		CtaBusDataBuilder.setSkipDefaultAppKey(key);
	}

	public static void appendCTAKey(String key) {
		CtaBusDataBuilder.appendKey(key);
	}

	public static String downloadPopularRoute(String city) {
		return BusDataClient.downloadPopularRoute(city);
	}

	public static String composeServerUrl(String server) {
		return BusDataClient.composeServerUrl(server);
	}

	public static JSONObject getCarInfo(final String routeId, final String stopId, final int version,
										String language, final String sid) {
		return BusDataClient.getCarInfo(routeId,stopId,version,language,sid);
	}

	/**
	 * The overload that takes a CarInfo passes it as a sixth argument; the shorter form passes
	 * only the five ids and settings.
	 */
	public static JSONObject getCarInfo(String routeId, String stopId, int version,
			String language,String sid,CarInfo car) {
		return BusDataClient.getCarInfo(routeId,stopId,version,language,sid,car);
	}

	public static void setTks(String tks) {
		BusDataClient.setTks(tks);
	}
	public static String downloadHostMonsterInfo(String server) {
		return BusDataClient.downloadHostMonsterInfo(server);
	}

	public static void appendOCTKey(String key) {
		OttawaBusClient.appendKey(key);
	}

	public static boolean downloadBusDB(String server , String city) {
		return BusDataClient.downloadBusDB(server, city);
	}

	public static boolean downloadDiffBusDB(String server , String city) {
		return BusDataClient.downloadDiffBusDB(server, city);
	}

	public static String dec(String str) {
		return BusDataClient.dec(str);
	}

	public static void setLine(String line)
	{
		LineSettings.setLine(line);
	}

	public static void resetTokenMap(){
		MotcAuth.resetTokenMap();
	}

	/**
	 * Parameters arrive as url, then filePath, but they are handed to BusDataClient as filePath,
	 * then url, so keep that mapping when changing either signature.
	 */
	public static boolean downloadFile(String url, String filePath,
			boolean switchMirror) {
		return BusDataClient.downloadFile(filePath, url, switchMirror);

	}

	/**
	 * Despite the MOTC prefix, this setter and the next one write static flags on DiagnosticLog.
	 */
	public static void setMOTCUseTimeHash(boolean bUseTimeHash) {
		DiagnosticLog.useTimeHash = bUseTimeHash;
	}

	public static void setMOTCNoUpdateTime(boolean noUpdateTime) {
		DiagnosticLog.noUpdateTime = noUpdateTime;
	}

	public static void setTdxTokenCacheTime(int tdx_token_cache_time) {
		MotcAuth.setTdxTokenCacheTime(tdx_token_cache_time);
	}

	public static void setSkipDefaultAppKey(String skipDefaultAppKey) {
		MotcAuth.setSkipDefaultAppKey(skipDefaultAppKey);
	}

	public static void setMOTCTRAVersion(String version) {
		MotcAuth.setTRAVersion(version);
	}

	public static void setDefaultNeedSignature(boolean default_need_signature) {
		MotcAuth.setDefaultNeedSignature(	default_need_signature);
	}

	/**
	 * Returns whatever findTimetableLink yields from a new RouteDataFetcher created for this call.
	 */
	public static String getHTPScheduleURL() {
		return new RouteDataFetcher().findTimetableLink();
	}

	public static void appendSYDKey(String key) {
		SydKeyStore.appendKey(key);
	}

	public static void appendTOUKey(String key) {
		TouKeyStore.appendKey(key);
	}

	public static void setSydTimeout(int connectTimeout, int readTimeout) {
		SydKeyStore.setTimeout(connectTimeout, readTimeout);
	}

	public static void setCountDownUrl(String url) {
		ApiVersionPath.setCountDownUrl(url);
	}

	/**
	 * Fills in timeRange 4 and a null sid; for example, getGTFSStopSchedule(s, r, "X", 5) becomes
	 * GtfsScheduleClient.getStopSchedule(s, r, "X", 5, 3, 4, null), with the stop id in the
	 * directionId slot.
	 */
	public static String getGTFSStopSchedule(String server, String routeId,String stopId, int limit) {
		return getGTFSStopSchedule(server, routeId, stopId, limit, 4, null);
	}

	public static String getGTFSStopSchedule(final String server, final  String routeId, final  String directionId, final int limit, final int timeRange, final String sid) {
		// A fixed 3 is inserted between limit and timeRange for every call.
		return	new GtfsScheduleClient().getStopSchedule(server, routeId,directionId,limit,3, timeRange, sid);
	}

	public static void setTdxTokenRoot(String root) {
		MotcAuth.setTdxTokenRoot(root);
	}

	public static String getSingleStopSchedule(String city, String routeId, int source,String stop_ids) {
		return BusDataLoader2.getSingleStopSchedule(city , routeId, source,stop_ids);
	}

	public static ArrayList getCarLogByStopId(String city ,String  routeId, String direction,String stopId) {
		return  BusDataClient.getCarLogByStopId(city ,routeId, direction,stopId);
	}

	public static HashMap sortCarLogByTime(HashMap carLog) {
		return BusDataClient.sortCarLogByTime(carLog);
	}

	public static HashMap getCarLog(String city ,String routeId) {
		return  BusDataClient.getCarLog(city ,routeId);
	}

	public static HashMap getStop2StopTravelTime(String routeId, HashSet stopIdSet) {
		return BusDataLoader2.getStop2StopTravelTime(routeId, stopIdSet);
	}

	public static void setRouteInfo(String routeInfo, int i) {
		BusDataLoader2.setRouteInfo(routeInfo, i);
	}

	public static String getBusSchedule(String server, String routeId, String stopId) {
		return BusScheduleReader.getBusSchedule(server, routeId, stopId);
	}

	public static JSONArray getBusSchedule(String[] arStopId, String server, String lang, String phoneType, String appVersion) {
		// Passes a null sid; getBusSchedule2 with a sid reaches the same BusDataClient method, but
		// with null server, language, phone type and app version.
		return BusDataClient.getBusSchedule(arStopId, server, lang, phoneType, appVersion, null);
	}

	public static JSONArray getBusSchedule2(String[] arStopId) {
		return BusDataClient.getBusSchedule2(arStopId);
	}

	public static JSONArray getBusSchedule2(String[] arStopId, String sid) {
		return BusDataClient.getBusSchedule(arStopId, null, null, null, null, sid);
	}

	public static JSONArray getBusSchedule2(String[] arStopId, boolean isSub) {
		return BusDataClient.getBusSchedule2Sub(arStopId);
	}

	public static JSONArray getBusSchedule2Fast(String[] arStopId) {
		return BusDataClient.getBusSchedule2Fast(arStopId);
	}

	/**
	 * Tries the server fare table first when useServerFare is set, then falls back to a per-city
	 * CityBusClient method; any exception in either stage ends in a null return.
	 */
	public static HashMap getCityBusFare(final String routeId, final String sourceStopId, final String destinationStopId, final String server) {
		HashMap localBufferMap = null;
		try{
			// The city is the first three characters of routeId, so "tao123" gives "tao"; an id
			// shorter than three characters throws here, and the outer catch turns that into null.
			final String city = routeId.substring(0,3);
			try {
				if(BusDataClient.useServerFare) {
					// Takes the first stop on the route whose stopId equals sourceStopId; when
					// none matches, si is null and the server lookup is skipped.
					final StopInfo si = (StopInfo) ReadStopInfo.getStopInfoByRouteId(routeId).stream()
					.filter(s -> ((StopInfo) s).stopId.equals(sourceStopId))
					.findFirst().orElse(null);
					if(si != null){
						final String stopName = si.nameSrc();
						if(stopName != null){
							final HashMap fares = BusDataClient.getFare(city,stopName,routeId);
							// The fares map is keyed by destination stop id, and a match yields a
							// one-entry map from destinationStopId to its fare; a null fares map
							// throws and is caught below, which moves on to the per-city branches.
							final Optional<String> mapKey = fares.keySet().stream().filter(s->s.equals(destinationStopId)).findFirst();
							if(mapKey.isPresent()){
								localBufferMap = new HashMap();
								localBufferMap.put(destinationStopId,fares.get(mapKey.get()));
							}
						}
					}
				}

				// This is non-null only when the server lookup found the destination; otherwise
				// control drops to the city checks.
				if(localBufferMap != null){
					return localBufferMap;
				}
			} catch (Exception e) {
			}

			// Only these four city prefixes have a fallback fare method.
			if(city.equals("tch")) {
				return new CityBusClient().getFareTch(routeId, sourceStopId, destinationStopId, server);
			} else if(city.equals("tao")){
				return new CityBusClient().getFareTao(routeId, sourceStopId, destinationStopId, server);
			} else if(city.equals("tan")){
				return new CityBusClient().getFareTan(routeId, sourceStopId, destinationStopId, server);
			} else if(city.equals("ksn")){
				return new CityBusClient().getFareKsn(routeId, sourceStopId, destinationStopId, server);
			}

		} catch (Exception e) {
		}

		// Reached for any other city prefix, or after an exception in the outer block.
		return null;
	}

	public static String getCityNameZh(String city) {
		return CityNameTable.getCityNameZh(city);
	}

	public static String getTRAVersion(String fileType){
		return  TrainDataDownloader.getVersion(fileType);
	}

	public static HashMap parseBusSchedule(String timeTableUrl, ArrayList arStops, JSONArray line, int bugVersion, HashMap masterTripIds) {
		return BusDataClient.parseBusSchedule(timeTableUrl,arStops,line,bugVersion,masterTripIds);
	}

	public static String readRouteInfoFile() {
		return RouteInfoFile.readRouteInfoFile();
	}

	public static HashMap getSameStopNameMap(ArrayList arBusStop, Integer sidesWalkTime) {
		return DownloadEstimateTime.getSameStopNameMapping(arBusStop,sidesWalkTime);
	}

	public static void setMOTCDecodeJsonKey(String decodeJsonKey) {
		DiagnosticLog.setDecodeJsonKey(decodeJsonKey);
	}

	public static void setMOTCTimeOutParam(String timeout_params) {
		MotcAuth.setTimeOutParam(timeout_params);
	}
	
	public static boolean isSupportVehiclePosition(String routeId){
		return RealtimeFeedFetcher.isSupportVehiclePosition(routeId);
	}

	public static String GetCityBusInfo(int serverIndex){
		return new CityBusReader().getCityBusInfo(serverIndex);
	}
    
    public static void setRouteCode(String routeCode){
        CityBusReader.setRouteCode(routeCode);
    }
    
    /**
     * Loads the HK company name map from the given string, while the next method loads
     * BusDataPreparer's default map instead.
     */
    public static void setHKCompanyNameMap(String mapString){
        BusDataPreparer.loadNameMap(mapString);
    }

    public static void setHKCompanyNameMapCTBNWFB(){
        BusDataPreparer.loadDefaultNameMap();
    }

	public static String getReview(String serverAddress, String routeId, String stopId) {
		return BusDataClient.getReview(serverAddress, routeId, stopId);
	}

	public static String getFeedback(String server, String language, String subject, String message, String contact, int version, String app_version) {
		return BusDataClient.getFeedback(server, language, subject, message, contact, version, app_version);
	}

	public static String getRealTimeEvent(JSONObject config, int version, String language) {
		return BusDataClient.getRealTimeEvent(config, version, language);
	}

	public static void writeRouteLog(int i,final String routeId,final String stopId,final String latitude,final String longitude,final double size,final double size2){
		BusDataClient.writeRouteLog(i,routeId,stopId,latitude,longitude,size,size2);
	}


	public static String getStopSchedule(String routeId, String stopId, String directionId, int logInterval, int timeType, String sid) {
		// Defaults scheduleRange to 4 and app_version to null.
		return getStopSchedule(routeId,stopId,directionId,logInterval,timeType,sid,4,null);
	}

	public static String getStopSchedule(String routeId, String stopId, String directionId, int logInterval, int timeType, String sid, int scheduleRange, String app_version) {
		// Routes starting with "lon" use ApiVersionPath, which receives only the stop, direction
		// and range; all others go to BusDataClient with a fixed 1 after timeType, and a null
		// routeId throws.
		if(routeId.startsWith("lon"))
			return ApiVersionPath.getStopSchedule(routeId,stopId,directionId,scheduleRange);
		else
			return BusDataClient.getStopSchedule(routeId,stopId,directionId,logInterval,timeType,1,sid,scheduleRange,app_version);
	}

	/**
	 * This method and setUseIntCookie assign CityBusClient static fields, so the values are shared
	 * by every CityBusClient.
	 */
	public static void setPauseThreadDelayTime(int pauseThreadDelayTime) {
		CityBusClient.pauseThreadDelayTime = pauseThreadDelayTime;
	}

	public static void setUseIntCookie(boolean use_int_cookie)
	{
		CityBusClient.useIntCookie = use_int_cookie;
	}

	public static void resetCookie()
	{
		CityBusClient.resetCookie();
	}
}
