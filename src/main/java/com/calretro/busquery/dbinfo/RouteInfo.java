/*
 * Holds one transit route's local and English names, endpoints, colour, company and an optional
 * parsed schedule. Both constructors pass through initFields, which copies the arguments. Only
 * when the schedule string is non-empty does initFields parse it into routeSchedule as four item
 * lists. Agency, extra info, name source and English company name start unset and are filled
 * afterward through the setters.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

public class RouteInfo {
	/**
	 * Null unless the schedule parsed into exactly four sections; otherwise it holds four
	 * ArrayLists of String items, in section order.
	 */
	public ArrayList routeSchedule;
	public String agencyId;
	public String headSign;
	public boolean startWithDigit;
	public String name;
	public String departure;
	public String destination;
	public String nameEng;
	public String departureEng;
	public String destinationEng;
	public String bufferInfo;
	public String longName;
	public String color;
	public String shortName;
	public String routeId;
	public String nameSrc;
	public String extracRouteInfo;
	public String companyName;
	public String companyNameEn;

	public RouteInfo(String routeId, String name, String departure, String destination, String nameEng, String departureEng, String destinationEng, String bufferInfo, String longName) {
		// The short form supplies no colour or schedule, so routeSchedule stays null, and the
		// company name is empty rather than null.
		initFields(routeId, name, departure, destination, nameEng, departureEng, destinationEng, bufferInfo, longName, null, null, "");
	}

	public RouteInfo(String routeId, String name, String departure, String destination, String nameEng, String departureEng, String destinationEng, String bufferInfo, String longName, String color, String schedule, String companyName) {
		initFields(routeId, name, departure, destination, nameEng, departureEng, destinationEng, bufferInfo, longName, color, schedule, companyName);
	}

	// Schedule format: four "$"-separated sections, each a "@"-separated list or "-" when empty
	private void parseRouteSchedule(String routeId, String schedule) {
		try {
			String[] sections = schedule.split("\\$");
			// String.split drops trailing empty strings, so "a$b$c$" yields three sections and is
			// rejected, leaving routeSchedule null.
			if (sections.length != 4) {
				return;
			}
			
			ArrayList scheduleList = new ArrayList();
			
			for (String section : sections) {
				String[] items = section.split("@");
				ArrayList itemList = new ArrayList();
				
				// A "-" section becomes an empty list; elsewhere blank items and the literal text
				// "null" are skipped, so "a@b$-$c@null$d" gives [[a,b],[],[c],[d]].
				if (!section.equals("-")) {
					for (String item : items) {
						if ((!item.isEmpty()) && 
						(!item.equals("null")))
							itemList.add(item);
					}
				}
				
				scheduleList.add(itemList);
			}
			
			this.routeSchedule = scheduleList;
		} catch (Exception ex) {
		}
	}

	private void initFields(String routeId, String name, String departure, String destination, String nameEng, String departureEng, String destinationEng, String bufferInfo, String longName, String color, String schedule, String companyName) {
		this.color = color;
		this.name = name;
		this.routeId = routeId;
		this.departure = departure;
		this.destination = destination;
		this.nameEng = nameEng;
		this.departureEng = departureEng;
		this.destinationEng = destinationEng;
		this.bufferInfo = bufferInfo;
		this.longName = longName;
		this.companyName = companyName;
		if ((schedule != null) && (!schedule.isEmpty())) {
			parseRouteSchedule(routeId, schedule);
		}
		// These run after the schedule parse, so they hold their defaults until the setters are
		// called.
		this.extracRouteInfo = null;
		this.agencyId = null;
		this.headSign = null;
		this.startWithDigit = false;
	}

	public String getCompanyName() {
		return this.companyName;
	}

	public String getExtraRouteInfo() {
		return this.extracRouteInfo;
	}

	public String getNameSrc() {
		return this.nameSrc;
	}

	public ArrayList getSchedule() {
		return this.routeSchedule;
	}

	public void setAgencyId(String agencyId) {
		this.agencyId = agencyId;
	}

	public void setCompanyNameEn(String companyNameEn) {
		this.companyNameEn = companyNameEn;
	}

	public void setExtracRouteInfo(String extracRouteInfo) {
		this.extracRouteInfo = extracRouteInfo;
	}

	public void setNameSrc(String nameSrc) {
		this.nameSrc = nameSrc;
	}
}
