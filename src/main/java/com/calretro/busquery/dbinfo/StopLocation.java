/*
 * Holds one stop's identifier, local and English names, name source, coordinates and bearing. Both
 * constructors copy their arguments through initFields, and the shorter one uses an empty bearing.
 */
package com.calretro.busquery.dbinfo;

public class StopLocation {
	public String locationId;
	public String name;
	public String nameEng;
	public double lat;
	public double lon;
	public String nameSrc;
	public String bearing;
	/**
	 * No constructor sets this, so it stays 0.0 until assigned directly.
	 */
	public double distance;
	
	private void initFields (String inpLocationId, String inpName, String inpNameEng, String inpNameSrc, double inpLat, double inpLon, String inpBearing) {
		locationId = inpLocationId;
		name = inpName;
		nameEng = inpNameEng;
		nameSrc = inpNameSrc;
		lat = inpLat;
		lon = inpLon;
		bearing = inpBearing;
	}
	
	public StopLocation(String inpLocationId, String inpName, String inpNameEng, String inpNameSrc, double inpLat, double inpLon) {
		initFields (inpLocationId, inpName, inpNameEng, inpNameSrc, inpLat, inpLon, "");
	}
	
	public StopLocation(String inpLocationId, String inpName, String inpNameEng, String inpNameSrc, double inpLat, double inpLon, String inpBearing) {
		initFields (inpLocationId, inpName, inpNameEng, inpNameSrc, inpLat, inpLon, inpBearing);
	}
	
	
}
