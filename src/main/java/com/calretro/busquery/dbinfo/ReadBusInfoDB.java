/*
 * Loads a bus network database from a directory of text files into static collections shared by
 * the whole process, then answers lookups about routes, stops, companies and colors. Each reader
 * takes a full file and an optional diff file, merges them through mergeDiffFile and
 * mergeDiffLines, skips lines that became "-", and fills one or more of the shared maps.
 * loadDatabase fixes the reading order: routes (plus the id map when the first route asks for it),
 * sub-routes, discounts, ReadStopInfo stops, stop locations, station maps and route-city sets. The
 * synchronized list form of initialize clears everything, loads the first directory itself and
 * passes the whole list to a DbInitThread, while the getters read the same static collections.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusDataGateway;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.TextLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadBusInfoDB {
	/**
	 * Returned by isInitialized; clear sets it back to false.
	 */
	public static boolean bInitialized = false;
	/**
	 * When true, initialize first prepares ApiAiId data from the base path and gives up if that
	 * fails.
	 */
	public static boolean bReadApiAiData = true;
	/**
	 * Every loaded StopLocation in file order; findPossibleStopNames scans this list linearly on
	 * each query.
	 */
	public static ArrayList stopLocationList = new ArrayList();
	/**
	 * Location id to StopLocation, filled alongside stopLocationList.
	 */
	public static HashMap stopLocationIdMap = new HashMap();
	/**
	 * Stop name to an ArrayList of location ids, because several locations can share one name.
	 */
	public static HashMap stopLocationNameMap = new HashMap();
	public static HashSet stopLocationNameList = new HashSet();
	/**
	 * Every route id that got a RouteInfo in readRouteInfoFile.
	 */
	public static HashSet allRouteIdList = new HashSet();
	/**
	 * Route id to RouteInfo; only the first line seen for an id builds one, later lines with the
	 * same id are ignored.
	 */
	public static HashMap routeInfoMap = new HashMap();
	/**
	 * Route name to an ArrayList of RouteInfo, since different companies can use the same route
	 * name.
	 */
	public static HashMap routeInfoMapByName = new HashMap();
	/**
	 * Forward and reverse maps filled together by readLondonLaptIdStopId; a repeated key keeps the
	 * later line's value.
	 */
	public static HashMap londonLaptIdStopId = new HashMap();
	public static HashMap londonStopIdLaptId = new HashMap();
	/**
	 * Filled by readStopIdStationIdMap and then readStationIdStopIdMap, so the second file wins on
	 * equal keys.
	 */
	public static HashMap stopIdStationIdMap = new HashMap();	// stop_id -> station_id
	public static TextLogger logHelper = null;
	public static boolean enableLog = false;
	public static String logFolder = "";
	/**
	 * Set to true by the list form of initialize before it loads; a later call polls it for up to
	 * about ten seconds.
	 */
	public static boolean mIsReadingDB = false;
	
	/**
	 * Names of routes whose id matched a no-service prefix; a later in-service line with the same
	 * name takes the name out again.
	 */
	private static HashSet noServiceRouteNames = new HashSet();
	private static HashMap noServiceLongNames = new HashMap();
	/**
	 * Company names collected while reading routes, sorted afterwards; a name's position picks its
	 * color pair and its two-digit code.
	 */
	private static ArrayList companyNameList = new ArrayList();
	/**
	 * Company name to its index in companyNameList as a zero-padded string, e.g. index 3 gives
	 * "03"; indexes above 99 give three digits.
	 */
	public static HashMap companyNameSetIndexMap = new HashMap();
	private static ArrayList companyNamesZh = new ArrayList();
	private static ArrayList companyNamesEn = new ArrayList();
	/**
	 * Raw "/"-joined company strings already handled, so addCompanyNames skips a string it has
	 * seen before.
	 */
	private static HashSet processedCompanyNames = new HashSet();
	/**
	 * Route id to the set of its sub-route ids; routeIdBySubRouteId holds the reverse direction.
	 */
	private static HashMap subRouteIdSets = new HashMap();
	private static HashMap routeIdBySubRouteId = new HashMap();
	/**
	 * Route id to the text after "@@" on its line in the discount file.
	 */
	private static HashMap transferDiscountRoutes = new HashMap();
	/**
	 * Route ids that BusDataClient reports as valid; used to filter routes whose agency field is
	 * "ck".
	 */
	public static HashSet allValidRoutes = new HashSet();
	public static HashMap mergeVisitToStopIdMap = new HashMap();
	/**
	 * Key from the first token of a route-city line to the set of comma-separated ids that follow
	 * it.
	 */
	public static HashMap intercityRouteCity = new HashMap();
	// Pairs of background and text colors, indexed by company
	private static String companyColors[] = { "009B3A", "FFFFFF", "00A1DE", "FFFFFF", "522398", "FFFFFF",
			"62361B", "FFFFFF", "C60C30", "FFFFFF", "E27EA6", "FFFFFF", "F9461C", "FFFFFF", "F9E300", "000000",
			"0078AD", "FFFFFF", "00C8FF", "FFFFFF", "0A3C0A", "FFFFFF", "338C26", "FFFFFF", "36578C", "FFFFFF",
			"64D214", "FFFFFF", "94C9FD", "000000", "976A0E", "FFFFFF", "991F36", "FFFFFF", "996308", "FFFFFF",
			"9978B8", "FFFFFF", "9EBFE3", "000000", "B085B3", "FFFFFF", "B5BA05", "000000", "C30C3E", "FFFFFF",
			"C4008F", "FFFFFF", "D2FF0A", "000000", "DE3B21", "FFFFFF", "E3BA12", "000000", "E6B012", "FFFFFF",
			"E87D0D", "FFFFFF", "F25482", "000000", "F57000", "FFFFFF", "F7E017", "000000", "FC8306", "FFFFFF",
			"FF00FF", "FFFFFF", "FF9EC2", "000000", "FFF06E", "000000", };
	
	
	/**
	 * Group 1 captures only the leading digits, e.g. "12A" gives "12"; a name starting with a
	 * letter does not match.
	 */
	public static Pattern patternShortName = Pattern.compile("^(\\d+).*");  // Match if short name startWithDigit
		
	/**
	 * Clears only the route and stop-location collections listed here, leaving company, sub-route,
	 * discount and station data untouched, and returns flag + 1, e.g. 4 becomes 5.
	 */
	static private int resetCaches(int flag) {
		stopLocationList.clear();
		stopLocationIdMap.clear();
		allRouteIdList.clear();
		routeInfoMap.clear();
		routeInfoMapByName.clear();
		londonLaptIdStopId.clear();
		stopLocationNameMap.clear();
		
		return flag + 1;
	}
		

	static private HashSet findPossibleStopNames(String cityId, String stopName, HashSet noBuiltinLocationType) {
		HashSet stopNameCapitalList = new HashSet();
		
		int laptIdIndex = 3;
		String lowerStopname = stopName.toLowerCase();
		// Combines city id and query; only the "syd" branch uses it, as a prefix test on the whole
		// location id.
		String searchLocationId = cityId+lowerStopname;
		Iterator iterator = stopLocationList.iterator();
		
		while (iterator.hasNext()) {
			StopLocation location = (StopLocation)iterator.next();
			
			if (cityId.equals("syd")) {
				// The prefix test applies only when the query is longer than three characters, so
				// very short queries match by name alone.
				if (location.locationId.startsWith(searchLocationId) && lowerStopname.length() > laptIdIndex) {
					String laptId = location.locationId.substring(laptIdIndex);
					stopNameCapitalList.add(location.name + " #"+laptId+"@@"+location.locationId.substring(0, laptIdIndex));
				}
				if (location.name.toLowerCase().contains(lowerStopname))
					stopNameCapitalList.add(location.name + " #"+location.locationId.substring(laptIdIndex)+"@@"+location.locationId.substring(0, laptIdIndex));
				
			} else if (cityId.equals("nyc")) {
				if (location.name.toLowerCase().contains(lowerStopname)) {
					stopNameCapitalList.add(location.name);
				}
				
			} else if (BusDataGateway.isShowStopLocationIdGTFSCity(cityId) || cityId.equals("wil") || cityId.equals("ire") || cityId.equals("sin")
					|| DownloadEstimateTime.isCTAGroupCity(cityId) || DownloadEstimateTime.isOCTGroupCity(cityId) || cityId.equals("bar") 
					|| cityId.equals("cra") || cityId.equals("lot") || cityId.equals("ptl") || BusDataGateway.isShowStopLocationIdGTFSCity(cityId)) {
				String laptId = location.locationId.substring(laptIdIndex);
				// For "bar", an id containing "." is matched only on the part after the first dot,
				// e.g. id "12.45" matches query "45", and the continue skips the name test for
				// that location.
				if (cityId.equals("bar")) {
					String tmp[] = laptId.split("\\.");
					if (tmp.length > 1) {
						if (tmp[1].contains(lowerStopname))
							stopNameCapitalList.add(location.name + " #"+laptId+"@@"+location.locationId.substring(0, laptIdIndex));
						continue;
					}
				} 
				
				// For these cities the id shown is the stop id mapped through londonLaptIdStopId,
				// or the raw id when no mapping exists.
				if (BusDataGateway.isShowStopLocationIdGTFSCity(cityId) || cityId.equals("oct") || cityId.equals("dub") || cityId.equals("iri")) {
					String stopId = (String) londonLaptIdStopId.get(laptId);
					if (stopId == null)
						stopId = laptId;
					
					if (stopId != null && stopId.contains(lowerStopname)) {
						String name = location.name + " #"+stopId+"@@"+location.locationId.substring(0, laptIdIndex);
						stopNameCapitalList.add(name);
					}
				} else {
					// The remaining cities in this group match the query against the full location
					// id, prefix included.
					if (location.locationId.contains(lowerStopname)) {
						String name = location.name + " #"+laptId+"@@"+location.locationId.substring(0, laptIdIndex);
						
						stopNameCapitalList.add(name);
					}
				}
				// The name match runs in addition to the id match, so a stop can be found either
				// way.
				if (location.name.toLowerCase().contains(lowerStopname))
					stopNameCapitalList.add(location.name + " #"+laptId+"@@"+location.locationId.substring(0, laptIdIndex));
			} else {
				// Locations whose three-character prefix is in noBuiltinLocationType are left out
				// of the default branch.
				if (noBuiltinLocationType.contains(location.locationId.substring(0, laptIdIndex)))
					continue;
				if (location.name.toLowerCase().contains(lowerStopname)) {
					stopNameCapitalList.add(location.name);
				}
			}
		}
			
		return stopNameCapitalList;
	}	

	static private void applyRouteInfo(String line) {
		
	}
	
	/**
	 * Splits a "/"-separated company string and appends each name not yet in companyList, keeping
	 * first-seen order; errors are swallowed, so a bad string only loses its names.
	 */
	static private void addCompanyNames(ArrayList companyList, String names) {
		try {
			if (processedCompanyNames.contains(names)) {
				return;
			}
			processedCompanyNames.add(names);
			
			// Both rewrites run before the split; the second removes a "/" inside one name so that
			// it stays a single entry.
			names = names.replace("龍運巴士", "龍運");
			names = names.replace("落馬洲/皇崗過境巴士", "落馬洲皇崗過境巴士");
			String companyNames[] = names.split("/");
			for (int index = 0; index < companyNames.length; index++) {
				if (!companyList.contains(companyNames[index])) {
					companyList.add(companyNames[index]);
				}
			}
		}catch (Exception ex) {
		}
		
	}
	
	/**
	 * Reads lines of the form "routeId sub1 sub2 ..." split on spaces, e.g. "r1 a b" gives
	 * subRouteIdSets r1 = {a, b} and maps a and b back to r1. A sub-route listed under two routes
	 * maps to the later one, and a missing file counts as success.
	 */
	static private boolean readSubRouteIdMap(String subRouteIdMapPath, String subRouteIdMapDiffPath) {
		try {
			String lines[] = mergeDiffFile(subRouteIdMapPath, subRouteIdMapDiffPath);
			if (lines == null)
				return true;
			
			for (int index = 0; index < lines.length; index++) {
				if (lines[index].equals("-") || lines[index].isEmpty())
					continue;
				
				String tmpArray[] = lines[index].split(" ");
				// A line with only a route id has no sub-routes and is skipped.
				if (tmpArray.length < 2)
					continue;
				HashSet tmp = new HashSet();
				for (int index2 = 1; index2 < tmpArray.length; index2++) {
					tmp.add(tmpArray[index2]);
					routeIdBySubRouteId.put(tmpArray[index2], tmpArray[0]);
				}
				subRouteIdSets.put(tmpArray[0], tmp);

			}
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}	
		return false;		
	}
	
	static private boolean readRouteInfoFile(String path, String language, String ckRouteIdPath,
			ArrayList noServiceRouteIdStartWith, String routePathDiff, String ckRouteIdPathDiff) {
		try {
			boolean bFirstEntry = true;
			boolean bReadLaptId = false;
			String lines[] = null;
			lines = mergeDiffFile(path, routePathDiff);
			// A missing or empty route file counts as success and leaves the maps empty.
			if (lines == null || lines.length == 0)
				return true;
			
			// Ensures BusDataClient is asked for valid ids at most once per call, on the first
			// "ck" route.
			boolean bReadCKBusInfo = false;
			
			for (int index = 0; index < lines.length; index++) {
				if (lines[index].equals("-")) {
					continue;
				}
				String info[] = lines[index].split(",");
				String companyName_En = null;
				String companyName = null;
				String companyName2 = null;
				
				String route_id = info[3];
				String cityOfBusPrefix = route_id.substring(0, 3);
				String route_name = info[2];
				
				String companyName_Zh2 = "";
				if (route_name.contains("##")) {
					String[] tmpCompanyName = route_name.split("##");
					companyName_Zh2 = tmpCompanyName[1];
					// For route ids starting with "hk", a "#" in the company part splits off a
					// second company, e.g. "Foo##A#B" gives name "Foo", company "A" and
					// companyName2 "#B".
					if (cityOfBusPrefix.startsWith("hk") && tmpCompanyName[1].contains("#")) {
						String[] tmpCompanyName2 = tmpCompanyName[1].split("#");
						companyName_Zh2 = tmpCompanyName2[0];
						
						companyName2 = "#" + tmpCompanyName2[1];
					}
					addCompanyNames(companyNamesZh, companyName_Zh2);
					route_name = tmpCompanyName[0];
				}
				
				String tag = info[1];
				String routeCode = info[0];
				String origUrl = null;
				String routeLogoUrl = null;
				// A part after "@@" that starts with "&" is a logo URL, otherwise an original URL;
				// "X@@" splits into one element, so routeCode becomes "X" and origUrl "".
				if (routeCode.contains("@@")) {
					String tmpOrigUrls[] = routeCode.split("@@");
					if (tmpOrigUrls.length == 2) {
						routeCode = tmpOrigUrls[0];
						if (tmpOrigUrls[1].startsWith("&")) {
							routeLogoUrl =  tmpOrigUrls[1].substring(1);
						}
						else
							origUrl = tmpOrigUrls[1];
					}
					else if (tmpOrigUrls.length == 1) {
						routeCode = tmpOrigUrls[0];
						origUrl = "";
					}
				}
				
				// Routes whose id starts with any given prefix are only recorded as no-service
				// names, with their original URL if any, and never reach the route maps.
				if (noServiceRouteIdStartWith != null && noServiceRouteIdStartWith.size() > 0) {
					boolean bNoService = false;

					for (String noServiceRouteIdStart : (ArrayList<String>)noServiceRouteIdStartWith) {
						if (route_id.startsWith(noServiceRouteIdStart)) {
							bNoService = true;
							break;
						}
					}
					
					if (bNoService) {
						noServiceRouteNames.add(route_name);
						if (origUrl != null)
							noServiceLongNames.put(route_name, origUrl);
						continue;
					}
				}
				
				// A later in-service line with the same name cancels an earlier no-service entry,
				// so the order of lines decides the result.
				if (noServiceRouteNames.contains(route_name)) {
					noServiceRouteNames.remove(route_name);
					noServiceLongNames.remove(route_name);
				}
				
				String routeNameEn = info[4];
				companyName_En = "";
				if (routeNameEn.contains("##")) {
					String[] tmpCompanyName = routeNameEn.split("##");
					
					companyName_En = tmpCompanyName[1];
					if (cityOfBusPrefix.startsWith("hk")) {
						if (tmpCompanyName[1].contains("#")) {
							String[] tmpCompanyName2 = tmpCompanyName[1].split("#");
							companyName_En = tmpCompanyName2[0];
							
							companyName2 = "#" + tmpCompanyName2[1];
						}
					}
					addCompanyNames(companyNamesEn, companyName_En);
					
					routeNameEn = tmpCompanyName[0];
				} 
				
				// A missing name in one language is filled from the other
				if (!companyName_Zh2.isEmpty() && companyName_En.isEmpty()) {
					companyName = companyName_Zh2;
					companyName_En = companyName_Zh2;
				} else if (companyName_Zh2.isEmpty() && !companyName_En.isEmpty()) {
					companyName = companyName_En;
				} else {
					companyName = companyName_Zh2;
				}
				
				String route_name_long = info[6];
				
				// The part before "@@" is the name source; the part after, if present, becomes
				// subRouteInfo.
				String subRouteTag[] = info[7].split("@@");
				String nameSrc = subRouteTag[0];
				
				String agencyId = null;
				if (nameSrc.contains("##")) {
					String[] tmpArray = nameSrc.split("##");
					nameSrc = tmpArray[0];
					
					// The agency id is the third "##" field, e.g. "src##x##ck" gives "ck"; fewer
					// fields leave it empty.
					if ((tmpArray.length >= 3)) {
						agencyId = tmpArray[2];
					} else 
						agencyId = "";
					
					try {
						if (agencyId.equals("ck")) {
							if (bReadCKBusInfo == false) {
								HashSet validList = BusDataClient.getValidRouteIds(route_id);
								if (validList != null)
									allValidRoutes.addAll(validList);
								bReadCKBusInfo = true;
							}
							
							// The "ck" filter applies only when some valid ids are known; if
							// BusDataClient returns none, every "ck" route is kept.
							if (allValidRoutes.size() > 0) {
								if (!allValidRoutes.contains(route_id))
									continue;
							}
						}
					} catch (Exception ex) {
					}
				} else {
					agencyId = "";
				}
				
				String subRouteInfo = "";
				
				if (subRouteTag.length > 1)
					subRouteInfo = subRouteTag[1];
				
				// For these id prefixes the shown route name comes from the name source field
				// instead of field 2.
				if (route_id.startsWith("ntp") || route_id.startsWith("kin") || route_id.startsWith("len") || route_id.startsWith("pen")) {
					route_name = nameSrc;
				}
				
				String routeNameLongSuffix = null;
				if (route_name_long.contains("@@")) {
					String array2Temp[] = route_name_long.split("@@");
					if (array2Temp.length == 2) {
						route_name_long = array2Temp[0];
						routeNameLongSuffix = array2Temp[1];
					}
				}
				
				String routeNameAlt = info[5];
				
				// For "En" the English fields take the primary slots: code from the alternate
				// name, tag from the long name, name from the English name, with the secondary
				// fields cleared; "Zh_tw" only clears the secondary fields, and any other language
				// keeps them all.
				if (routeInfoMap.get(route_id) == null) {
					if (language != null && language.equals("En")) {
						routeCode = routeNameAlt;
						companyName = companyName_En;
						tag = route_name_long;
						routeNameAlt = null;
						route_name_long = null;
						route_name = routeNameEn;
						routeNameEn = null;
					}
					if (language != null && language.equals("Zh_tw")) {
						route_name_long = null;
						routeNameEn = null;
						routeNameAlt = null;
					}
					
					// When no second company was found yet, a "name@@company" route name supplies
					// one, e.g. "7@@X" gives name "7" and companyName2 "X".
					String tmpString[] = route_name.split("@@");
					if (companyName2 == null) {
						if (tmpString.length == 2) {
							route_name = tmpString[0];
							companyName2 = tmpString[1];
						}
					}
					
					// An empty value or a bare "#" counts as no second company.
					if (companyName2 != null && (companyName2.isEmpty() || companyName2.equals("#")))
						companyName2 = null;
					
					RouteInfo routeInfo = new RouteInfo(route_id, route_name, tag, routeCode, routeNameEn, 
							route_name_long, routeNameAlt, routeNameLongSuffix, origUrl, companyName2, subRouteInfo, companyName);
					routeInfoMap.put(route_id, routeInfo);
					routeInfo.setNameSrc(nameSrc);
					
					try {
						// E.g. "12A" sets shortName "12" and startWithDigit true, while "N5" keeps
						// "N5" and false.
						Matcher matcherName = patternShortName.matcher(route_name);
						if (matcherName.find()) {
							String shortName = matcherName.group(1);
							routeInfo.shortName = shortName;
							routeInfo.startWithDigit = true;
						} else {
							routeInfo.shortName = route_name;
							routeInfo.startWithDigit = false;
						}
						// The logo URL is stored as headSign for every language except "En".
						if (routeLogoUrl != null && (language == null || !language.equals("En"))) {
							routeInfo.headSign = routeLogoUrl;
						}
					} catch (Exception ex) {
					}
					
					if (!agencyId.isEmpty()) {
						routeInfo.setAgencyId(agencyId);
					}
					if (!companyName_En.isEmpty()) {
						routeInfo.setCompanyNameEn(companyName_En);
					}
					
					ArrayList companyListTemp = (ArrayList)routeInfoMapByName.get(route_name);
					if (companyListTemp == null) {
						ArrayList tmp = new ArrayList();
						tmp.add(routeInfo);
						routeInfoMapByName.put(route_name, tmp);
					} else {
						companyListTemp.add(routeInfo);
					}

					allRouteIdList.add(route_id);
					
					// Only the first route decides whether the id map is read
					if (bFirstEntry) {
						// If the first route's id has one of these prefixes, the id map file is
						// read once after the loop.
						if (route_id.startsWith("hsc") || route_id.startsWith("hsn") || route_id.startsWith("int") 
								|| route_id.startsWith("kee") || route_id.startsWith("ctaL") || route_id.startsWith("las")
								|| route_id.startsWith("rta") || route_id.startsWith("mar") || route_id.startsWith("hon")
								|| route_id.startsWith("kic") || route_id.startsWith("com") || route_id.startsWith("sea")
								|| route_id.startsWith("pho") || route_id.startsWith("pt2") || route_id.startsWith("rom")
								|| route_id.startsWith("amb") || route_id.startsWith("wd2") || route_id.startsWith("vcv")
								|| route_id.startsWith("hkg") || route_id.startsWith("edb") || route_id.startsWith("tpe")
								|| route_id.startsWith("sin") || route_id.startsWith("lon") || route_id.startsWith("ntp")
								|| route_id.startsWith("oct") || route_id.startsWith("dub") || route_id.startsWith("iri")
								|| route_id.startsWith("hkb")) {
							bReadLaptId = true;
						}
						bFirstEntry = false;
					}
					
					// Names that compare as strings between "16228" and "16254" are listed as
					// "DistrictBus"; the RouteInfo built above keeps the original name.
					if (!companyName.isEmpty() && isDistrictBus(companyName))
						companyName = "DistrictBus";
					if (!companyName.isEmpty() && !companyNameList.contains(companyName))
						companyNameList.add(companyName);
				}
			}
			
			if (bReadLaptId)
				readLondonLaptIdStopId(ckRouteIdPath, ckRouteIdPathDiff);
			
			// Sorting happens before numbering, so the two-digit codes follow StopNameComparator
			// order, not file order.
			if (companyNameList.size() > 0)
				Collections.sort(companyNameList, new StopNameComparator());
			
			for (int index = 0; index < companyNameList.size(); index++) {
				companyNameSetIndexMap.put(companyNameList.get(index), String.format("%02d", index));
			}
			
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	static private boolean readStopLocationFile(String stopLocationInfoPath, String language, HashSet usedStopLocationIdList, String stopLocationInfoPathDiff) {
		try {
			String lines[] = mergeDiffFile(stopLocationInfoPath, stopLocationInfoPathDiff);
			
			for (int index = 0; index < lines.length; index++) {
				if (lines[index].equals("-"))
					continue;
				String info[] = lines[index].split(",");
				
				String tmpName = "";
				String name = info[2];
				String region = info[5];
				String nameAlt = info[4];
				if (nameAlt.contains("@")) {
					String nameAlt2[] = nameAlt.split("@");
					if (nameAlt2.length == 2) {
						nameAlt = nameAlt2[0];
						tmpName = nameAlt2[1];
						if (tmpName.equals("_"))
							tmpName = "";
					}
				}
				// For "En" the alternate name becomes the main name; "Zh_tw" only drops the
				// alternate.
				if (language != null && language.equals("En")) {
					name = nameAlt;
					nameAlt = null;
				}
				if (language != null && language.equals("Zh_tw"))
					nameAlt = null;
				
				String locationId = info[0];
				if (usedStopLocationIdList != null && usedStopLocationIdList.size() > 0) {
					if (!usedStopLocationIdList.contains(locationId)) {
						continue;
					}
				}
					
				double x;
				try {
					x = Double.parseDouble(info[1]);
				} catch (Exception ex) {
					x = 0.0;
				}
				
				double y;
				try {
					y = Double.parseDouble(info[3]);
				} catch (Exception ex) {
					y = 0.0;
				}
				StopLocation stopLocation = new StopLocation(locationId, name, nameAlt, region, y, x, tmpName);
				stopLocationList.add(stopLocation);
				stopLocationIdMap.put(locationId, stopLocation);
				
				// Ids are appended per name, so an id listed twice in the file appears twice in
				// its list.
				ArrayList namedList = (ArrayList)stopLocationNameMap.get(name);
				if (namedList == null) {
					namedList = new ArrayList();
					namedList.add(locationId);
					stopLocationNameMap.put(name, namedList);
				} else {
					namedList.add(locationId);
				}
					
				stopLocationNameList.add(name);
			}
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}		
		return false;
	}
	
	static private void readTransferDiscount(String stopLocationInfoPath, String stopLocationInfoPathDiff) {
		try {
			String lines[] = mergeDiffFile(stopLocationInfoPath, stopLocationInfoPathDiff);
			
			if (lines == null) {
				return;
			}
			for (int index = 0; index < lines.length; index++) {
				if (lines[index].equals("-"))
					continue;
				String array[] = lines[index].split("@@");
				if (array.length == 2) {
					transferDiscountRoutes.put(array[0], array[1]);
				}
			}
		}
		catch (Exception ex) {
		}		
	}
	
	/**
	 * Compares strings character by character, not numbers, so "16230" and also "162300" fall in
	 * the range while "1623" does not.
	 */
	static private boolean isDistrictBus(String companyName) {
		try {
			if ((companyName.compareTo("16228") >= 0) && (companyName.compareTo("16254") <= 0))
				return true;
		} catch (Exception ex1) {
			
		}
		return false;
	}

	
	/**
	 * dirPrefix may be "base;diff", in which case each reader also gets the same file name under
	 * the diff directory. Only a failure in the route, stop or stop-location reader returns false;
	 * results from the other readers are ignored. When no-service prefixes are given, stop
	 * locations are limited to ReadStopInfo.usedStopLocationId, which requires readStopInfo to run
	 * first.
	 */
	static boolean loadDatabase(String dirPrefix, String language, ArrayList noServiceRouteIdStartWith) {
		long time1 = System.currentTimeMillis();
		
		String diffPrefixPath = null;
		String tmp[] = dirPrefix.split(";");
		
		if (tmp.length == 2) {
			dirPrefix = tmp[0];
			diffPrefixPath = tmp[1];
		}
		
		if (!new File(dirPrefix).exists()) {
			// If the base directory is missing, its last two characters are dropped, e.g.
			// "/d/abcde" becomes "/d/abc"; a path shorter than two characters throws.
			dirPrefix = dirPrefix.substring(0, dirPrefix.length()-2);
		}
		
		if (!readRouteInfo(dirPrefix+"/route", language, dirPrefix+"/idmap", noServiceRouteIdStartWith, 
				diffPrefixPath == null ? null : diffPrefixPath+"/route", diffPrefixPath == null ? null : diffPrefixPath+"/idmap")) {
			return false;
		}
		readSubRouteIdMap(dirPrefix+"/subroute", diffPrefixPath == null ? null : diffPrefixPath+"/subroute");
		readTransferDiscount(dirPrefix+"/discount", diffPrefixPath == null ? null : diffPrefixPath+"/discount");

		if (!ReadStopInfo.readStopInfo(dirPrefix+"/stop", dirPrefix+"/mergevisit", language, noServiceRouteIdStartWith, diffPrefixPath == null ? null : diffPrefixPath+"/stop")) {
			return false;
		}
		
		if (noServiceRouteIdStartWith == null || noServiceRouteIdStartWith.size() == 0) {
			if (!readStopLocation(dirPrefix+"/stoplocation", language, null, diffPrefixPath == null ? null : diffPrefixPath+"/stoplocation")) {
				return false;
			}
		} else {
			if (!readStopLocation(dirPrefix+"/stoplocation", language, ReadStopInfo.usedStopLocationId, diffPrefixPath == null ? null : diffPrefixPath+"/stoplocation")) {
				return false;
			}
		}
		
		readStopIdStationIdMap(dirPrefix+"/station", diffPrefixPath == null ? null : diffPrefixPath+"/station");
		readStationIdStopIdMap(dirPrefix+"/stationstopid", diffPrefixPath == null ? null : diffPrefixPath+"/stationstopid");
		readIntercityRouteCity(dirPrefix+"/routecity", diffPrefixPath == null ? null : diffPrefixPath+"/routecity");
		long time3 = System.currentTimeMillis();
		
		log("initializeDB: "+dirPrefix + " Taking "+(time3-time1) + " ms");
		
		return true;
	}

	/**
	 * Empties every shared collection, private ones included, and resets bInitialized;
	 * mIsReadingDB is not changed here.
	 */
	public static void clear() {
		stopLocationList.clear();
		stopLocationIdMap.clear();
		allRouteIdList.clear();
		routeInfoMap.clear();
		routeInfoMapByName.clear();
		londonLaptIdStopId.clear();
		stopLocationNameMap.clear();
		stopLocationNameList.clear();
		noServiceRouteNames.clear();
		noServiceLongNames.clear();
		londonStopIdLaptId.clear();
		stopIdStationIdMap.clear();
		companyNameList.clear();
		companyNamesZh.clear();
		companyNamesEn.clear();
		companyNameSetIndexMap.clear();
		processedCompanyNames.clear();
		subRouteIdSets.clear();
		routeIdBySubRouteId.clear();
		transferDiscountRoutes.clear();
		allValidRoutes.clear();
		mergeVisitToStopIdMap.clear();
		intercityRouteCity.clear();
		bInitialized = false;
	}


	static public ArrayList getCompanyNameList() {
		return companyNameList;
	}
	
	/**
	 * Any language containing "en", ignoring case, gets the English list, e.g. "En"; "Zh_tw" and
	 * others get the Chinese list, and null throws.
	 */
	static public ArrayList getCompanyNameList(String language) {
		if (language.toLowerCase().contains("en"))
			return companyNamesEn;
		else
			return companyNamesZh;
	}

	/**
	 * The company's index in companyNameList, taken modulo the 36 color pairs, chooses element
	 * index*2, e.g. index 37 gives element 2; unknown routes, empty names and names outside the
	 * list give "".
	 */
	static public String getCompanyRouteColor(String routeId) {
		try {
			RouteInfo routeInfo = getRouteInfo(routeId);
			if (routeInfo == null)
				return "";
			String companyName = routeInfo.companyName;
			if (companyName != null && !companyName.isEmpty()) {
				if (isDistrictBus(companyName)) {
					companyName = "DistrictBus";
				}
				int index = companyNameList.indexOf(companyName);
				if (index < 0)
					return "";
				
				return companyColors[(index % (companyColors.length / 2))*2];
			}
		} catch (Exception ex) {
		}
		return "";
	}

	
	/**
	 * Same lookup as getCompanyRouteColor but returns the second string of the pair, element
	 * index*2 + 1.
	 */
	static public String getCompanyRouteTextColor(String routeId) {
		try {
			RouteInfo routeInfo = getRouteInfo(routeId);
			if (routeInfo == null)
				return "";
			String companyName = routeInfo.companyName;
			if (companyName != null && !companyName.isEmpty()) {
				if (isDistrictBus(companyName)) {
					companyName = "DistrictBus";
				}
				int index = companyNameList.indexOf(companyName);
				if (index < 0)
					return "";
				
				return companyColors[(index % (companyColors.length / 2)) * 2 + 1];
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * Returns the values found in both the set stored under city1 and the set stored under city2,
	 * in city1's set order; if either key is missing the result is an empty list.
	 */
	static public ArrayList getIntercityRoutesByCity(String city1, String city2) {
		ArrayList routeIds = new ArrayList();
		
		try {
			HashSet city1Routes = (HashSet)intercityRouteCity.get(city1);
			HashSet city2Routes = (HashSet)intercityRouteCity.get(city2);
			if (city1Routes == null || city2Routes == null)
				return routeIds;
			Iterator iterator = city1Routes.iterator();
			while (iterator.hasNext()) {
				String routeId = (String)iterator.next();
				if (city2Routes.contains(routeId)) {
					routeIds.add(routeId);
				}
			}
		} catch (Exception ex) {
		}
		
		return routeIds;
	}
	
	static public HashSet getNoServiceRouteName() {
		return noServiceRouteNames;
	}
	
	/**
	 * Returns the original URL recorded for a no-service route name, or null if none was recorded.
	 */
	static public String getNoServiceRouteNameLongName(String routeShortName) {
		return (String)noServiceLongNames.get(routeShortName);
	}

	static public HashSet getPossibleStopName(String cityId, String stopName, HashSet noBuiltinLocationType) {
		return findPossibleStopNames(cityId, stopName, noBuiltinLocationType);
	}

	/**
	 * Returns the ids of all routes sharing this name in file order, or null when the name is
	 * unknown.
	 */
	static public ArrayList getRouteId(String routeShortName) {
		ArrayList tmp = (ArrayList)routeInfoMapByName.get(routeShortName);
		if (tmp != null) {
			ArrayList result = new ArrayList();
			
			for (RouteInfo routeInfo : (ArrayList<RouteInfo>)tmp) {
				result.add(routeInfo.routeId);
			}
			return result;
		}
		
		return null;
	}

	static public String getRouteIdFromSubRouteId(String route_name) {
		if (routeIdBySubRouteId == null)
			return null;
		return (String)routeIdBySubRouteId.get(route_name);
	}

	static public RouteInfo getRouteInfo(String routeId) {
		return (RouteInfo)routeInfoMap.get(routeId);
	}

	static public HashMap getRouteInfoMap() {
		return routeInfoMap;
	}
	
	static public String getRouteName(String routeId) {
		RouteInfo routeInfo = (RouteInfo)routeInfoMap.get(routeId);
		if (routeInfo != null)
			return routeInfo.name;
		return null;
	}
	
	/**
	 * Returns "" rather than null for an unknown location id.
	 */
	static public String getStopLocationIdName(String locationId) {
		StopLocation stopLocation = (StopLocation) stopLocationIdMap.get(locationId);
		if (stopLocation == null)
			return "";
		else
			return stopLocation.name;
			
	}

	static public HashSet getSubRouteIdMap(String routeId) {
		if (subRouteIdSets == null)
			return null;
		return (HashSet) subRouteIdSets.get(routeId);
	}

	static public String getTransferDiscountRouteInfo(String routeId) {
		if (transferDiscountRoutes == null)
			return null;
		return (String) transferDiscountRoutes.get(routeId);
	}	
	
	public static boolean initialize(String dirPrefix, String language) {
		return initialize(dirPrefix, language, null);
	}

	/**
	 * Only the base part before ";" goes to ApiAiId. This form does not clear earlier data, so it
	 * adds to whatever the collections already hold.
	 */
	public static boolean initialize(String dirPrefix, String language, ArrayList noServiceRouteIdStartWith) {
		if (bReadApiAiData) {
			String path[] = dirPrefix.split(";");
			if (!ApiAiId.prepareApiAiId(path[0]))
				return false;
		}
		return loadDatabase(dirPrefix, language, noServiceRouteIdStartWith);
	}

	
	static public boolean initialize(ArrayList dirPrefixList, String language) {
		return initialize(dirPrefixList, language, null);
	}
	
	/**
	 * Synchronized on the class, so two list loads never run this body at once. It clears
	 * ReadBusInfoDB and ReadStopInfo, loads the first directory on the calling thread, and starts
	 * a DbInitThread with the full list; the return value reflects only the first directory.
	 */
	static public synchronized boolean initialize(ArrayList dirPrefixList, String language, ArrayList noServiceRouteIdStartWith) {
		
		if (enableLog) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
			Date date = new Date();
			logHelper = new TextLogger(logFolder+"/log_"+dateFormat.format(date)+".txt");
		}
		
		ReadBusInfoDB.log("ReadBusInfoDB initial start!");
		int trial = 0;
		// Wait up to about 10 seconds for a running load to finish
		while (mIsReadingDB) {
			try {
				Thread.sleep(100);
				trial++;
				// After 100 sleeps of 100 ms the wait ends even if mIsReadingDB is still true.
				if (trial > 100)
					break;
			} catch (Exception ex) {
				
			}
		}
		ReadBusInfoDB.log("ReadBusInfoDB initial starting ( atfer mIsReadingDB)!");
		mIsReadingDB = true;
		
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		boolean loaded = ReadBusInfoDB.initialize((String)dirPrefixList.get(0), language, noServiceRouteIdStartWith);
		log("ReadBusInfoDB initial finish "+(String)dirPrefixList.get(0));
		DbInitThread dbInitThread = new DbInitThread(dirPrefixList, language, noServiceRouteIdStartWith);
		dbInitThread.start();
		
		return loaded;
	}
	
	static public boolean isInitialized() {
		return bInitialized;
	}

	/**
	 * True only when the discount file had a line for this route id.
	 */
	static public boolean isTransferDiscountRoute(String routeId) {
		if (transferDiscountRoutes == null)
			return false;
		
		return transferDiscountRoutes.containsKey(routeId);	
	}
	
	/**
	 * Does nothing until the list form of initialize has created logHelper with enableLog set.
	 */
	public static void log(String text) {
		if (logHelper != null) {
			logHelper.logMessage(false, true, text);
		}
	}

	/**
	 * Rebuilds the sub-route text format, one "routeId sub1 sub2" line per route joined by
	 * newlines, so readSubRouteIdMap can read it back; route and sub-route order follow hash
	 * iteration and can differ from the file.
	 */
	static public String makeSubRouteIdCsv() {
		StringBuilder stringBuilder = new StringBuilder();
		
		try {
		
			Iterator iterator2 = subRouteIdSets.keySet().iterator();
			while (iterator2.hasNext()) {
				String directRouteId = (String) iterator2.next();
				
				HashSet subRouteIdSet = (HashSet)subRouteIdSets.get(directRouteId);
				String line = "";
				Iterator iterator = subRouteIdSet.iterator();
				
				while (iterator.hasNext()) {
					line = line + " "+(String) iterator.next();
				}
				
				if (!stringBuilder.toString().isEmpty())
					stringBuilder.append("\n");
				stringBuilder.append(directRouteId+""+line);
			}
			
		}catch (Exception ex) {
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * The second argument is the diff file. A previously saved oldPath + "_merge" file is returned
	 * as is; otherwise the base and diff lines are merged. Any exception falls back to reading the
	 * base file alone.
	 */
	static public String[] mergeDiffFile(String newPath, String oldPath){
		try {
			if (oldPath == null)
				return FileUtil.readLine(newPath);

			
			String mergeFilePath = oldPath+"_merge";
			String lines[] = FileUtil.readLine(mergeFilePath);
			if (lines != null)
				return lines;
			
			String linesNew[] = FileUtil.readLine(newPath);
			String linesOld[] = FileUtil.readLine(oldPath);
			
			lines = mergeDiffLines(linesNew, linesOld);
			
			return lines;
		} catch (Exception ex) {
		}
		
		return FileUtil.readLine(newPath);
	}
	
	/**
	 * Diff format: the last line lists base line indexes to remove, joined by "-"; a line "$" +
	 * six-digit index + number replaces field 1 of that base line; every other diff line is
	 * appended after the base lines. E.g. base ["r0", "r1,x,y", "a,b,c"] and diff ["$00000277",
	 * "n,e,w", "0-"] give ["-", "r1,x,y", "a,77,c", "-", "n,e,w"], length 3 + 3 - 1. linesNew is
	 * changed in place, and an exception returns it as modified so far.
	 */
	static public String[] mergeDiffLines(String []linesNew, String []linesOld) {
		if (linesOld == null)
			return linesNew;
		
		try {
			// A one-line diff holds only the removal line, so the base is returned without
			// changes.
			if (linesOld.length < 2) {
				return linesNew;
			}
			
			String result[] = new String[linesNew.length + linesOld.length - 1];
			
			// The last line of the diff lists the removed line indexes separated by "-"
			String indexToIgnore[] = linesOld[linesOld.length - 1].split("-");
			
			for (int index = 0; index < indexToIgnore.length; index++) {
				if (!indexToIgnore[index].isEmpty()) {
					linesNew[Integer.parseInt(indexToIgnore[index])] = "-";
				}
			}
			
			for (int index = 0; index < linesOld.length - 1; index++) {
				if (linesOld[index].startsWith("$")) {
					try {
						// Characters 1 to 6 give the base line index and the rest gives the
						// number, e.g. "$00000277" gives index 2 and value 77.
						int index2 = Integer.parseInt(linesOld[index].substring(1, 7));
						int stopId = Integer.parseInt(linesOld[index].substring(7));
					
						String [] array = linesNew[index2].split(",");
						array[1] = ""+stopId;
						StringBuilder stringBuilder = new StringBuilder();
						for (int index3 = 0; index3 < array.length; index3++) {
							if (!stringBuilder.toString().isEmpty()) {
								stringBuilder.append(",");
							}
							stringBuilder.append(array[index3]);
						}
						linesNew[index2] = stringBuilder.toString();
						
					} catch (Exception ex) {
					}
				}
			}
						
			int index3 = 0;
			int index2 = 0;
			while (index3 < linesNew.length) {
				result[index2] = linesNew[index3++];
				index2++;
			}
			index3 = 0;
			
			while (index3 < linesOld.length - 1) {
				// Removal and "$" lines become "-" in the appended part so that readers skip them.
				if (linesOld[index3].startsWith("-")) {
					linesOld[index3] = "-";
				} else if (linesOld[index3].startsWith("$")) {
					linesOld[index3] = "-";
				}
				result[index2++] = linesOld[index3++];
			}
			
			return result;
		} catch (Exception ex) {
			return linesNew;
		}
	}
	
	/**
	 * Reads "key a,b,c" lines; a line without exactly two space-separated tokens is skipped, and a
	 * repeated key keeps the later set.
	 */
	static public boolean readIntercityRouteCity(String fnFullPath, String fnDiffFullPath) {
		try {
			String lines[] = mergeDiffFile(fnFullPath, fnDiffFullPath);
			if (lines == null) {
				return true;
			}
			for (int index = 0; index < lines.length; index++) {
				if (lines[index].equals("-"))
					continue;
				String line[] = lines[index].split(" ");
				if (line.length == 2) {
					String cityIds[] = line[1].split(",");
					HashSet cityIdsSet = new HashSet();
					for (String cityId : cityIds) {
						cityIdsSet.add(cityId);
					}
					intercityRouteCity.put(line[0], cityIdsSet);
				}
			}
			
			return true;
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads "a,b" lines where both fields are non-empty, filling the forward and reverse maps
	 * together; a missing file counts as success.
	 */
	static public boolean readLondonLaptIdStopId(String fnFullPath, String fnDiffFullPath) {
		String lines[];
		try {
			lines = mergeDiffFile(fnFullPath, fnDiffFullPath);
			if (lines == null) {
				return true;
			}
			for (int index = 0; index < lines.length; index++) {
				if (lines[index].equals("-"))
					continue;
				String array[] = lines[index].split(",");
				
				if (array.length == 2 && !array[0].isEmpty() && !array[1].isEmpty()) {
					londonLaptIdStopId.put(array[0], array[1]);
					londonStopIdLaptId.put(array[1], array[0]);
				}
			}
			
			return true;
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		return false;
	}	
	
	static public boolean readRouteInfo(String fnFullPath, String language, String fnFullPath2, ArrayList noServiceRouteIdStartWith, String fnDiffFullPath, String fnDiffFullPath2) {
		return readRouteInfoFile(fnFullPath, language, fnFullPath2, noServiceRouteIdStartWith, fnDiffFullPath, fnDiffFullPath2);
	}

	/**
	 * A one-field line sets the current group key and the following lines map key + each later
	 * field to their first field, e.g. "G" then "S1,a,b" store "Ga" and "Gb" pointing to "S1".
	 * Lines before any group use an empty key.
	 */
	static public boolean readStationIdStopIdMap(String fnFullPath, String fnDiffFullPath) {
		String lines2[];
		try {
			lines2 = mergeDiffFile(fnFullPath, fnDiffFullPath);
			if (lines2 == null) {
				return true;
			}
			String stationId = "";
			// A single-field line starts a new group whose key prefixes the following stop ids
			for (int index = 0; index < lines2.length; index++) {
				if (lines2[index].equals("-"))
					continue;
				String array[] = lines2[index].split(",");
				if (array.length == 1) {
					stationId = array[0];
				} else {
					for (int index2 = 1; index2 < array.length; index2++)
						stopIdStationIdMap.put(stationId+array[index2], array[0]);
				}
			}
			
			return true;
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		return false;
	}

	/**
	 * Only lines with exactly two comma-separated fields are stored, the first mapped to the
	 * second.
	 */
	static public boolean readStopIdStationIdMap(String fnFullPath, String fnDiffFullPath) {
		String lines2[];
		try {
			lines2 = mergeDiffFile(fnFullPath, fnDiffFullPath);
			if (lines2 == null) {
				return true;
			}
			for (int index = 0; index < lines2.length; index++) {
				if (lines2[index].equals("-"))
					continue;
				String array[] = lines2[index].split(",");
				if (array.length == 2) {
					stopIdStationIdMap.put(array[0], array[1]);
				}
			}
			
			return true;
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		return false;
	}	
	
	/**
	 * A null or empty allowedStopLocationId loads every location.
	 */
	static public boolean readStopLocation(String fnFullPath, String language, HashSet allowedStopLocationId, String fnDiffFullPath) {
		return readStopLocationFile(fnFullPath, language, allowedStopLocationId, fnDiffFullPath);
	}

	/**
	 * Delegates to resetCaches, so calling it clears the route and stop-location caches as well as
	 * returning flag + 1.
	 */
	static public int setFlag(int flag) {
		return resetCaches(flag);
	}
	
	static public void setRouteInfo(String line) {
		applyRouteInfo(line);	
	}
}
