/*
 * Builds static in-memory indexes of stop records, keyed by stop location id and by route id, from
 * a comma-separated database merged with a diff file, and answers lookups against them.
 * readStopInfo fills the maps, the getters read them, and getStopInfoByStopName goes through
 * ReadBusInfoDB's name-to-location map. The maps are shared static state, so clear must run before
 * a fresh load or records are appended again. reset nulls two of the maps, so lookups on them
 * throw NullPointerException until they are reassigned.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ReadStopInfo {
	
	/**
	 * Maps a stop location id to the StopInfo of every loaded route stop at that location.
	 */
	public static HashMap stopInfoByStopLocationId = new HashMap();
	/**
	 * Maps a route id to its StopInfo list in file order; getStopInfoByRouteId hands out a sorted
	 * copy instead.
	 */
	public static HashMap stopInfoByRouteId = new HashMap();
	public static HashSet usedStopLocationId = new HashSet();
	/**
	 * These hold the route ids seen with goBack "0" and with goBack "1"; together they decide
	 * isTwoDirectionRoute.
	 */
	public static HashSet routeHasDirection0 = new HashSet();
	public static HashSet routeHasDirection1 = new HashSet();
	
	public static void clear() {
		stopInfoByStopLocationId.clear();
		stopInfoByRouteId.clear();
		usedStopLocationId.clear();
		
		routeHasDirection0.clear();
		routeHasDirection1.clear();
	}
	
	/**
	 * Returns a new list sorted by direction and then sequence, so the stored list keeps file
	 * order. A missing or empty route gives a new empty list. If sorting throws, the stored
	 * unsorted list itself is returned.
	 */
	public static ArrayList getStopInfoByRouteId(String routeId) {
		ArrayList smallList = (ArrayList) stopInfoByRouteId.get(routeId);
		if (smallList == null || smallList.size() == 0) return new ArrayList();
		
		try {
			ArrayList smallListCopy = new ArrayList();
			Iterator iter = smallList.iterator();
			while (iter.hasNext()) {
				smallListCopy.add(iter.next());
			}
			Collections.sort(smallListCopy, new GoBackSequenceComparator());
			return smallListCopy;
		} catch(Exception ex) {
			return smallList;
		}
		
		
	}
	
	
	/**
	 * Returns the stored list itself, or null when the id is unknown.
	 */
	public static ArrayList getStopInfoByStopLocationId(String stopLocationId) {
		return (ArrayList) stopInfoByStopLocationId.get(stopLocationId);
	}
	
	

	/**
	 * An unknown name gives an empty list, and location ids that have no stops are skipped.
	 */
	public static ArrayList getStopInfoByStopName(String stopName) {
		ArrayList resultList = new ArrayList();
		ArrayList locationIdList = (ArrayList) ReadBusInfoDB.stopLocationNameMap.get(stopName);
		if (locationIdList == null) return resultList;
		Iterator iter = locationIdList.iterator();
		while (iter.hasNext()) {
			String locationId = (String) iter.next();
			ArrayList smallList = (ArrayList) stopInfoByStopLocationId.get(locationId);
			if (smallList != null) {
				resultList.addAll(smallList);
			}
		}
		return resultList;
	}
	
	public static HashSet getStopNameList() { return ReadBusInfoDB.stopLocationNameList; }
	
	public static boolean isTwoDirectionRoute(String routeId) {
		
		if (routeHasDirection0.contains(routeId) && routeHasDirection1.contains(routeId))
			return true;
		
		else
			return false;
	}
	
	/**
	 * Same load with no excluded route prefixes.
	 */
	public static boolean readStopInfo(String databaseFile, String mergeVisitFile, String language, String diffFile) {
		return readStopInfo(databaseFile, mergeVisitFile, language, null, diffFile);
	}
	
	
	@SuppressWarnings("unchecked")
	public static boolean readStopInfo(String databaseFile, String mergeVisitFile, String language, ArrayList excludeRoutePrefix, String diffFile) {
		
		try {
			boolean useIndexSuffix = false;
			
			// Only when the visit file holds exactly "1" do repeated stops get suffixed stop ids
			// instead of a visit number.
			String tmpStr = FileUtil.read(mergeVisitFile, "UTF-8");
			if (tmpStr != null && tmpStr.equals("1")) {
				useIndexSuffix = true;
			}

			
			String lines[] = ReadBusInfoDB.mergeDiffFile(databaseFile, diffFile);
			
			String lastRoutePrefix = "";
			
			HashMap stopVisitMap = new HashMap();
			
			boolean bHasRouteResctriction = false;
			// If reading allValidRoutes throws, route filtering stays off.
			try {
				if (ReadBusInfoDB.allValidRoutes.size() > 0) {
					bHasRouteResctriction = true;
				}
			} catch (Exception ex) {
				;
			}
	
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].equals("-") ) continue;
				
				String[] tokens = lines[i].split(",");
				String routeId = tokens[2];
				
				if (excludeRoutePrefix != null) {
					boolean bSkip = false;
					Iterator iter = excludeRoutePrefix.iterator();
					while (iter.hasNext()) {
						if (routeId.startsWith((String)iter.next())) {
							bSkip = true;
							break;
						}
					}
					if (bSkip) continue;
				}
				
				if (bHasRouteResctriction) {
					if (!ReadBusInfoDB.allValidRoutes.contains(routeId)) {
						continue;
					}
				}
				
				String stopId = tokens[3];
				String stopLocationId = tokens[4];
				int sequenceNum = 0;
				// An unparsable sequence number leaves the sequence at 0.
				try { sequenceNum = Integer.parseInt(tokens[1]); } catch(Exception ex2){};
				String goBackDirection = tokens[0];
				
				String estimatedTime = null;
				
				// A field like "L1@@120" splits into location "L1" and estimate 120; any field
				// that does not split into exactly two parts is kept whole.
				if (stopLocationId.contains("@@")) {
					String[] stopTokens = stopLocationId.split("@@");
					if (stopTokens.length == 2) {
						stopLocationId = stopTokens[0];
						estimatedTime = stopTokens[1];
					}
				}
				
				// The estimate stays -99 when the field carries no usable estimate.
				StopInfo nextStopInfo = new StopInfo(routeId, stopId, stopLocationId, goBackDirection, sequenceNum, -99, null, null);
				if (estimatedTime != null) {
					nextStopInfo.estimateTime = Integer.parseInt(estimatedTime);
				}
				// A route id shorter than three characters throws here and aborts the whole load.
				lastRoutePrefix = routeId.substring(0, 3);
				
				// Repeat visits are tracked only for these prefixes. For example, if stop S
				// appears three times on a route, the first keeps visit 0, the second gets visit 1
				// or stopId S_1, and the third gets visit 2 or S_2.
				if (
						lastRoutePrefix.equals("kee") ||
						lastRoutePrefix.equals("tai") ||
						lastRoutePrefix.equals("hua") ||
						lastRoutePrefix.equals("yil") ||
						lastRoutePrefix.equals("nan") ||
						lastRoutePrefix.equals("chc") ||
						lastRoutePrefix.equals("cyc") ||
						lastRoutePrefix.equals("cyi") ||
						lastRoutePrefix.equals("yun") ||
						lastRoutePrefix.equals("mia") ||
						lastRoutePrefix.equals("hsn") ||
						lastRoutePrefix.equals("hsc") ||
						lastRoutePrefix.equals("pin") 
					) {
					
					String s = routeId + "_" + stopId;
					Integer visitCount = (Integer) stopVisitMap.get(s);
					if (visitCount != null) {
						stopVisitMap.put(s, visitCount + 1);
						if (useIndexSuffix) {
							nextStopInfo.stopId = nextStopInfo.stopId + "_" + (visitCount + 1);
						} else {
							nextStopInfo.setVisit(visitCount + 1);
						}
					} else {
						stopVisitMap.put(s, 0);
					}
				}
				
				// The same StopInfo object goes into both maps, so a change made through one map
				// is seen through the other.
				ArrayList stopInfoList = (ArrayList) stopInfoByStopLocationId.get(stopLocationId);
				if (stopInfoList == null) {
					stopInfoList = new ArrayList();
					stopInfoList.add(nextStopInfo);
					stopInfoByStopLocationId.put(stopLocationId, stopInfoList);
				} else {
					stopInfoList.add(nextStopInfo);
				}
	
				
				
				ArrayList destStopInfoList = (ArrayList) stopInfoByRouteId.get(routeId);
				if (destStopInfoList == null) {
					destStopInfoList = new ArrayList();
					destStopInfoList.add(nextStopInfo);
					stopInfoByRouteId.put(routeId, destStopInfoList);
				} else {
					destStopInfoList.add(nextStopInfo);
				}
				
				
				// Direction values other than "0" and "1" are not recorded in either set.
				if (goBackDirection.equals("0") && !routeHasDirection0.contains(routeId)) {
					routeHasDirection0.add(routeId);
				}
				
				if (goBackDirection.equals("1") && !routeHasDirection1.contains(routeId)) {
					routeHasDirection1.add(routeId);
				}
			}
			
			// Only the prefix of the last kept line is stored with the suffix flag, and nothing is
			// stored when no line was kept.
			if (!lastRoutePrefix.isEmpty()) {
				ReadBusInfoDB.mergeVisitToStopIdMap.put(lastRoutePrefix, useIndexSuffix);
			}
			 
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Unlike clear, this leaves the three sets untouched.
	 */
	public static void reset() {
		stopInfoByStopLocationId = null;
		stopInfoByRouteId = null;
	}
}
