/*
 * Represents one stop of one route in one direction and can be serialized. Its position, name and
 * bearing are not stored but looked up on each call from ReadBusInfoDB.stopLocationIdMap through
 * stopLocationId. When that id is unknown, the lookups fall back to 0.0 or an empty string.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.MRTRoute;

import java.io.Serializable;
import java.util.ArrayList;

public class StopInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String routeId;
	public String stopLocationId;
	public String goBack;
	public String plateNum;
	public String platform;
	public String stopId;
	public int sequenceNo;
	public String extraInfo = null;
	public String transferPlatform;
	public String nameEng;
	/**
	 * Repeat-visit number set by ReadStopInfo; it is 0 for a first visit.
	 */
	public int visit;
	public int estimateTime;
	
	public StopInfo(String inpRouteId, String inpStopId, String inpStopLocationId, String inpGoBack, int inpSequenceNo, int inpEstimateTime, String inpPlatform, String inpPlateNum) {
		routeId = inpRouteId;
		stopId = inpStopId;
		stopLocationId = inpStopLocationId;
		goBack = inpGoBack;
		sequenceNo = inpSequenceNo;
		estimateTime = inpEstimateTime;
		
		platform = inpPlatform;
		plateNum = inpPlateNum;
		
		visit = 0;
	}
	
	/**
	 * Returns a boxed value, and 0.0 when the location id is unknown.
	 */
	public Double lat () {
		StopLocation tmpStopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId); 
		if (tmpStopLocation == null) {
			return 0.0;
		} else {
			return tmpStopLocation.lat;
		}
	}
	
	/**
	 * Returns the location's lon value, or 0.0 when the location is unknown.
	 */
	public Double log () {
		StopLocation tmpStopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId); 
		if (tmpStopLocation == null) {
			return 0.0;
		} else {
			return tmpStopLocation.lon;
		}
	}
	
	public String name() {
		StopLocation tmpStopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
		if (tmpStopLocation == null) {
			return "";
		} else {
			return tmpStopLocation.name;
		}
	}
	
	public String nameSrc() {
		StopLocation tmpStopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId); 
		if (tmpStopLocation == null) {
			return "";
		} else {
			return tmpStopLocation.nameSrc;
		}
	}
	public String routeName() { return ReadBusInfoDB.getRouteName(routeId); }
	
	/**
	 * For a stop on the return direction of an MRT route, uses the reversed bearing of the stop at
	 * the mirrored index in the route's sorted list. For example, with 10 stops, sequenceNo 3 maps
	 * to index 6.
	 */
	public String bearing() {		
		StopLocation tmpStopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId); 
		if (tmpStopLocation == null) return "";
		
		try {
			// MRT return direction: take the bearing of the mirrored stop and reverse it
			if (MRTRoute.isMRTRouteCode(routeId.substring(0,3)) && goBack.equals("1")) {
				// The sorted list holds stops of both directions, with goBack "0" stops first.
				ArrayList routeStopList = ReadStopInfo.getStopInfoByRouteId(this.routeId);
				int nStop = routeStopList.size();
				int sequenceNo = this.sequenceNo;
				
				int calcSequenceNo;
				
				if (sequenceNo == nStop) {
					calcSequenceNo = nStop - sequenceNo - 2;
				} else {
					calcSequenceNo = nStop - sequenceNo - 1;
				}
				
				tmpStopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(((StopInfo)(routeStopList.get(calcSequenceNo))).stopLocationId);
				if (tmpStopLocation != null) {
					return GPSDistance.reverseBearing(tmpStopLocation.bearing);
				}
			}
		} catch(Exception ex) {
			;
		}
		
		// Reached for stops that are not on an MRT return direction, and when a step above throws
		// before the location is replaced.
		return tmpStopLocation.bearing;
	}
	
	public void setVisit(int inpVisit) {
		visit = inpVisit;
	}
}
