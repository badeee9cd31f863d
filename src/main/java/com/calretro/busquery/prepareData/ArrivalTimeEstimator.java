/*
 * Builds a list of predicted stop arrival times for one vehicle on a route and returns a short
 * summary string. buildStopArrivals first turns the reported stops JSON array into CarInfo rows,
 * matching each one against the route's StopInfo list. It then picks a source of per-stop
 * estimates in seconds, chosen by the route's three-letter city prefix or by a "STOP"-prefixed
 * plate, finds the vehicle's next stop, and appends one row per later stop with a clock time.
 * Shared helpers treat times as "HH:mm" minute counts. propagateTravelTimes fills gaps in estimate
 * maps from scheduled travel times, and cachedEstimates replaces a fresh schedule lookup for
 * stop-based queries.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrivalTimeEstimator
{
	/**
	 * Gates the console prints; logging through ReadBusInfoDB happens regardless.
	 */
	boolean debug = false;
	/**
	 * Stop id to estimate in seconds; when non-null, buildStopArrivals uses it for STOP plates
	 * instead of calling GtfsScheduleClient.
	 */
	public HashMap cachedEstimates = null;

	/**
	 * Converts "HH:mm" to minutes since midnight, so "07:45" gives 465; text without exactly one
	 * colon or with non-numeric parts yields 0, which callers cannot tell apart from midnight.
	 */
	private int parseMinutes(String time)
	{
		try
		{
			String[] parts = time.split(":");
			if (parts.length == 2) return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
		}
		catch (Exception exception)
		{
		}
		return 0;
	}

	/**
	 * Only the first five characters are read, so "23:50:30" counts as 23:50; a negative span
	 * wraps past midnight: 23:50 to 00:10 is -1420+1440 = 20 minutes, returned as 1200 seconds.
	 */
	private int travelSeconds(String prevTravelTime, String travelTime)
	{
		try
		{
			String startTime = prevTravelTime.length() > 5 ? prevTravelTime.substring(0, 5) : prevTravelTime;
			String endTime = travelTime.length() > 5 ? travelTime.substring(0, 5) : travelTime;
			int startMinutes = parseMinutes(startTime);
			int endMinutes = parseMinutes(endTime);
			int travelMinutes = endMinutes - startMinutes;
			if (travelMinutes < 0) travelMinutes += 1440;
			return travelMinutes * 60;
		}
		catch (Exception exception)
		{
			return 0;
		}
	}

	/**
	 * Linear search by exact id; returns null when absent, and also when the list is null because
	 * the exception is swallowed.
	 */
	private StopInfo findStopById(ArrayList stopList, String stopId)
	{
		try
		{
			for (int i = 0; i < stopList.size(); i++)
			{
				if (((StopInfo) stopList.get(i)).stopId.equals(stopId)) return (StopInfo) stopList.get(i);
			}
		}
		catch (Exception exception)
		{
		}
		return null;
	}

	/**
	 * Scans forward, while findLastStop scans backward, so the two differ only when a route lists
	 * the same prefixed stop id twice in one direction.
	 */
	private StopInfo findFirstStop(ArrayList stopList, String direction, String routePrefix)
	{
		if (stopList == null) return null;
		Iterator iterator = stopList.iterator();
		while (iterator.hasNext())
		{
			StopInfo stop = (StopInfo) iterator.next();
			// The part before the first underscore is compared, e.g. "abc123_2" is compared as
			// "abc123".
			if (stop.goBack.equals(direction) && stop.stopId.split("_")[0].equals(routePrefix)) return stop;
		}
		return null;
	}

	/**
	 * Signed end-minus-start in minutes with no midnight wrap, so 23:58 to 00:02 gives -1436.
	 */
	private int timeDifference(String startTime, String endTime)
	{
		try
		{
			String point1 = startTime.length() > 5 ? startTime.substring(0, 5) : startTime;
			String point2 = endTime.length() > 5 ? endTime.substring(0, 5) : endTime;
			int minutes1 = parseMinutes(point1);
			int minutes2 = parseMinutes(point2);
			return minutes2 - minutes1;
		}
		catch (Exception exception)
		{
			return 0;
		}
	}

	private StopInfo findLastStop(ArrayList stopList, String direction, String routePrefix)
	{
		if (stopList == null) return null;
		for (int i = stopList.size() - 1; i >= 0; i--)
		{
			StopInfo stop = (StopInfo) stopList.get(i);
			if (stop.goBack.equals(direction) && stop.stopId.split("_")[0].equals(routePrefix)) return stop;
		}
		return null;
	}

	/**
	 * Hours 24 and above have 24 subtracted once: "23:50" plus 20 is 1450 minutes, hours 24
	 * becomes 0, minutes 10, giving "00:10".
	 */
	private String addMinutes(String timeText, int minutesToAdd)
	{
		int totalMinutes = parseMinutes(timeText) + minutesToAdd;
		int hours = totalMinutes / 60;
		return String.format("%02d:%02d", hours >= 24 ? hours - 24 : hours, totalMinutes - hours * 60);
	}

	/**
	 * Finds the index-th (zero-based) marker of the form <!--@...@--> and returns the third
	 * @-separated field of its contents, so "a@b@c" yields "c"; fewer markers or fewer fields give
	 * "".
	 */
	public String extractEmbeddedText(String text, int index)
	{
		try
		{
			Pattern pattern = Pattern.compile("<!--@(.*?)@-->");
			Matcher matcher = pattern.matcher(text);
			int matchCount = 0;
			while (matcher.find())
			{
				if (matchCount == index)
				{
					String group = matcher.group(1);
					String[] fields = group.split("@");
					return fields[2];
				}
				matchCount++;
			}
		}
		catch (Exception exception)
		{
		}
		return "";
	}

	/**
	 * Appends rows to resultItems and returns "firstStopId,firstEstimatedTime,count", where count
	 * is resultItems' size after the reported-stop phase. plateNum is either a vehicle plate or
	 * "STOP" followed by a stop id; a non-null text replaces the live lookup with a fixed message.
	 */
	public String buildStopArrivals(ArrayList resultItems, JSONArray stops, HashMap travelTimeCache, String routeName, String plateNum, int infoLevel, String text,
			int segmentIndex, String language, String juzhan)
	{
		String stopPrefix = "STOP";
		String plateText = plateNum;
		String firstEstimatedTime = "";
		int resultCount = 0;
		StopInfo firststop = null;
		try
		{
			ArrayList busStops = ReadStopInfo.getStopInfoByRouteId(routeName);
			HashSet usedStopIds = new HashSet();
			// The UTC offset comes from the cache's "timezone" key and defaults to 8 hours; it is
			// later passed to Util.getCurTimeWithTimeZone.
			Integer utcOffset = travelTimeCache == null ? null : (Integer) travelTimeCache.get("timezone");
			if (utcOffset == null) utcOffset = 8;
			HashMap timeByStopId = new HashMap();
			ArrayList historyStopIds = new ArrayList();
			String direction = "-1";
			// tripIndex toggles between 0 and 1 to mark a new trip on the reported rows;
			// lastSequenceNum holds the previous matched sequence, -1 before the first.
			int tripIndex = 0, lastSequenceNum = -1;
			Integer lastTravelTime = null;
			String lastStoptimeText = null;
			for (int stopIndex = 0; stopIndex < stops.length(); stopIndex++)
			{
				JSONObject stop = stops.getJSONObject(stopIndex);
				String stopId = stop.getString("id");
				String sequenceNum = stop.getString("s");
				String stoptimeText = stop.getString("t");
				String goBack = stop.getString("d");
				String seqStoptime = sequenceNum + stoptimeText;
				// The same sequence number plus time pair reported twice yields only one row.
				if (usedStopIds.contains(seqStoptime)) continue;
				// Route stop ids carry the city prefix, so a reported id "123" on an "nyc..."
				// route is looked up as "nyc123"; a route name under three characters throws, and
				// the outer catch returns "@,,0".
				String cityCode = routeName.substring(0, 3);
				StopInfo matchedStop = findFirstStop(busStops, goBack, cityCode + stopId);
				if (matchedStop == null) continue;
				try
				{
					// A route may pass the same stop twice; take the occurrence closest to the reported sequence
					StopInfo stopInfo = findLastStop(busStops, goBack, cityCode + stopId);
					// Example: reported s "12", first occurrence at sequence 3, last at 14;
					// distances 9 and 2, so the later occurrence wins. A non-numeric s is caught
					// and keeps the first occurrence.
					if (stopInfo != null && matchedStop.sequenceNo != stopInfo.sequenceNo)
					{
						Integer laststopInt = Integer.parseInt(sequenceNum);
						int dist1 = Math.abs(laststopInt - matchedStop.sequenceNo);
						int dist2 = Math.abs(laststopInt - stopInfo.sequenceNo);
						if (dist2 < dist1) matchedStop = stopInfo;
					}
				}
				catch (Exception exception)
				{
				}
				// The initial direction "-1" makes the first stop flip tripIndex to 1; in
				// infoLevel 1 a sequence that goes backward within one direction also counts as a
				// new trip.
				if (!direction.equals(goBack)) tripIndex = 1 - tripIndex;
				else if (lastSequenceNum != -1 && infoLevel == 1 && matchedStop.sequenceNo < lastSequenceNum) tripIndex = 1 - tripIndex;
				// Newest id sits at index 0, and trimming index 1 before inserting keeps exactly
				// the last two matched stops: [A], [B,A], then [C,B]. These are excluded when
				// choosing the vehicle's next stop.
				if (historyStopIds.size() >= 2) historyStopIds.remove(1);
				lastSequenceNum = matchedStop.sequenceNo;
				timeByStopId.put(matchedStop.stopId, stoptimeText);
				historyStopIds.add(0, matchedStop.stopId);
				resultItems.add(new CarInfo(String.valueOf(matchedStop.sequenceNo), matchedStop.goBack, matchedStop.name(), stoptimeText, tripIndex, null));
				usedStopIds.add(seqStoptime);
				// Keeps the last reported stop's scheduled travel time and clock text as the base
				// for deriving later times by travel time.
				if (travelTimeCache != null)
				{
					lastTravelTime = (Integer) travelTimeCache.get(matchedStop.stopId);
					lastStoptimeText = stoptimeText;
				}
				direction = goBack;
			}
			resultCount = resultItems.size();
			// For real plates, only segment 0 with a non-empty plate continues to the estimate
			// lookup.
			if (!plateNum.startsWith(stopPrefix))
			{
				if (segmentIndex != 0 || plateNum == null) return "";
				if (plateNum.isEmpty()) return "";
			}
			StopInfo laststop = null;
			// The characters after "STOP" name a stop id; that stop's arrival data is refreshed
			// through Util.refreshArrivalTime before its platform text is read.
			if (plateNum.startsWith(stopPrefix))
			{
				String stopId4newList = plateNum.substring(4);
				ArrayList laststopList = new ArrayList();
				for (int i = 0; i < busStops.size(); i++)
				{
					laststop = (StopInfo) busStops.get(i);
					if (laststop.stopId.equals(stopId4newList)) break;
					laststop = null;
				}
				if (laststop == null) return "";
				laststopList.add(laststop);
				Util.refreshArrivalTime(laststopList);
			}
			if (text == null)
			{
				String[] busRoutes = { "0", "1" };
				String cityCode = routeName.substring(0, 3);
				HashMap timeMapByStopId;
				HashMap travelTimeMap = travelTimeCache;
				String tripName = "";
				boolean isEuropeRoute = cityCode.equals("edb");
				// && binds tighter than ||, so nyc qualifies only for non-STOP plates, while edb,
				// lon and cta qualify either way; a STOP plate on nyc falls through to the
				// schedule branch.
				if (isEuropeRoute || cityCode.equals("lon") || cityCode.equals("nyc") && !plateNum.startsWith(stopPrefix) || cityCode.equals("cta"))
				{
					// The vehicle id comes from the segmentIndex-th embedded marker in the stop's
					// platform text, and infoLevel 2 limits the listing to one direction.
					if (plateNum.startsWith(stopPrefix))
					{
						plateText = extractEmbeddedText(laststop.platform, segmentIndex);
						infoLevel = 2;
					}
					timeMapByStopId = new HashMap();
					if (isEuropeRoute)
					{
						ArrivalTimeDownloader.downloadEDBRouteVehicle(routeName + "@" + plateText, timeMapByStopId, null);
					}
					else if (cityCode.equals("nyc"))
					{
						// With a FULLTRIP entry the cache itself becomes the estimate map, and an
						// empty travelTimeMap makes every travel-time derivation skip its stop.
						if (travelTimeCache != null && travelTimeCache.containsKey("FULLTRIP"))
						{
							// The cache already holds the whole trip's estimates
							timeMapByStopId = travelTimeCache;
							travelTimeMap = new HashMap();
						}
						else
						{
							// loadStopVehicles fills timeMapByStopId and returns stop id to plate
							// sets; the first stop in HashMap order whose set holds the plate is
							// kept, and if it has no estimate the map becomes null, leading to the
							// not-departed branch.
							HashMap bothStopsMap = new NycSpeedCameraParser().loadStopVehicles(routeName, timeMapByStopId);
							HashMap plateStopTime = null;
							Iterator iterator = bothStopsMap.keySet().iterator();
							while (iterator.hasNext())
							{
								String tmpstopId = (String) iterator.next();
								HashSet busPlateSet = (HashSet) bothStopsMap.get(tmpstopId);
								if (!busPlateSet.contains(plateText)) continue;
								Integer stopETA = (Integer) timeMapByStopId.get(tmpstopId);
								if (stopETA != null)
								{
									plateStopTime = new HashMap();
									plateStopTime.put(tmpstopId, stopETA);
								}
								break;
							}
							// Only the stop where this vehicle was seen is kept
							timeMapByStopId = plateStopTime;
						}
					}
					else if (cityCode.equals("cta"))
					{
						CtaBusDataBuilder ctaBuilder = new CtaBusDataBuilder();
						HashMap ctaBusTimeMapByPlateNum = new HashMap();
						// Once the plate appears in any returned set, its own stop-time map is
						// copied entry by entry into timeMapByStopId.
						HashMap ctaBusAllTimeMap = ctaBuilder.loadVehicleStopTimes(routeName, plateText, new ArrayList(), ctaBusTimeMapByPlateNum);
						Iterator keySetIterator = ctaBusAllTimeMap.keySet().iterator();
						while (keySetIterator.hasNext())
						{
							String busId = (String) keySetIterator.next();
							HashSet plateset = (HashSet) ctaBusAllTimeMap.get(busId);
							if (!plateset.contains(plateText)) continue;
							HashMap stopTimeMap = (HashMap) ctaBusTimeMapByPlateNum.get(plateText);
							Iterator iterator2 = stopTimeMap.keySet().iterator();
							while (iterator2.hasNext())
							{
								String stopKey = (String) iterator2.next();
								Integer stoptime = (Integer) stopTimeMap.get(stopKey);
								if (stoptime != null) timeMapByStopId.put(stopKey, stoptime);
							}
							break;
						}
					}
					else
					{
						timeMapByStopId = ArrivalTimeDownloader.downloadLonStopArrivalTime(routeName, plateText, new ArrayList());
					}
				}
				else if (!plateNum.startsWith(stopPrefix))
				{
					// Other cities with a real plate fetch estimates by plate number.
					timeMapByStopId = BusEstimateFetcher.getPlateNumEstimateTime(routeName, plateNum);
				}
				else
				{
					// STOP plates on other cities use cachedEstimates or the GTFS client; the trip
					// name is the second @-field of the segmentIndex-th GTFS entry, left "" on any
					// failure.
					timeMapByStopId = cachedEstimates;
					if (timeMapByStopId == null) timeMapByStopId = new GtfsScheduleClient().getEstimateTimes(laststop, segmentIndex);
					try
					{
						String gtfstext = (String) ArrivalTimeDownloader.getGTFSArrivalTimeList(laststop).get(segmentIndex);
						String[] trips = gtfstext.split("@");
						tripName = trips[1];
					}
					catch (Exception exception)
					{
					}
					infoLevel = 2;
				}
				if (timeMapByStopId != null && timeMapByStopId.size() != 0)
				{
					if (debug) System.out.println("PlateNumEstimateTime: " + timeMapByStopId);
					ReadBusInfoDB.log("PlateNumEstimateTime: " + timeMapByStopId);
					// The vehicle's next stop is the one with the smallest non-negative estimate not yet passed
					String firststopId = null;
					// Example: {A:300, B:-1, C:120} with A and C not in the history picks C;
					// negative estimates never qualify.
					int minestimateEnd = 9999999;
					Iterator laststopIdkey = timeMapByStopId.keySet().iterator();
					while (laststopIdkey.hasNext())
					{
						String tmpstopId = (String) laststopIdkey.next();
						// For STOP plates, candidates must exist on the route and share the
						// queried stop's direction.
						if (plateNum.startsWith(stopPrefix))
						{
							StopInfo returnStop = findStopById(busStops, tmpstopId);
							if (returnStop == null || !returnStop.goBack.equals(laststop.goBack)) continue;
						}
						int estimateEnd = (Integer) timeMapByStopId.get(tmpstopId);
						if (!historyStopIds.contains(tmpstopId) && estimateEnd < minestimateEnd && estimateEnd >= 0)
						{
							firststopId = tmpstopId;
							minestimateEnd = estimateEnd;
						}
					}
					Integer newestimateTime = null;
					// Example: juzhan at index 5 checks indexes 6 to 9 and takes the first whose
					// estimateTime is at least 0; that estimate is held in newestimateTime and
					// used for one row only.
					if (firststopId == null && juzhan != null)
					{
						// Fall back to the first stop after juzhan (within four stops) that has an estimate
						try
						{
							int stopnum = 0;
							for (int i = 0; i < busStops.size(); i++)
							{
								if (((StopInfo) busStops.get(i)).stopId.equals(juzhan))
								{
									stopnum = i;
									break;
								}
								// Only a match breaks out with its index; otherwise stopnum ends
								// at -1 and the search is skipped. An empty list leaves 0, and the
								// inner loop then stops at once.
								stopnum = -1;
							}
							if (stopnum >= 0)
							{
								int maxstop = 4;
								for (int ii = 0; ii < maxstop; ii++)
								{
									if (stopnum >= busStops.size() - 1) break;
									stopnum++;
									StopInfo tmpstopInfo = (StopInfo) busStops.get(stopnum);
									if (tmpstopInfo.estimateTime >= 0)
									{
										firststopId = tmpstopInfo.stopId;
										newestimateTime = tmpstopInfo.estimateTime;
										break;
									}
								}
							}
						}
						catch (Exception exception)
						{
						}
					}
					if (firststopId == null) return "";
					firststop = findStopById(busStops, firststopId);
					if (firststop == null) return "";
					String direction2 = firststop.goBack;
					String[] allbusdirections = busRoutes;
					// infoLevel 2 lists only the next stop's direction; otherwise direction "0" is
					// listed, then "1".
					if (infoLevel == 2 && direction2 != null) allbusdirections = new String[] { direction2 };
					String backTitleDirection = "";
					// passedFirstStop and findstop are never reset, so after the first direction
					// every stop of the second direction is eligible.
					boolean passedFirstStop = false, findstop = false, outboundListed = false, needHeader = true;
					for (int idx = 0; idx < allbusdirections.length; idx++)
					{
						String busdirection = allbusdirections[idx];
						ArrayList sortStops = new ArrayList();
						for (int k = 0; k < busStops.size(); k++)
						{
							StopInfo oldstopInfo = (StopInfo) busStops.get(k);
							if (oldstopInfo.goBack.equals(busdirection)) sortStops.add(oldstopInfo);
						}
						// Stops are ordered by StopSequenceComparator before listing, since the
						// route list order is not relied on here.
						Collections.sort(sortStops, new StopSequenceComparator(this));
						boolean useTravelTime = false;
						Iterator tmpstopInfoIterator = sortStops.iterator();
						while (tmpstopInfoIterator.hasNext())
						{
							StopInfo stopInfo = (StopInfo) tmpstopInfoIterator.next();
							if (!stopInfo.goBack.equals(busdirection)) continue;
							if (stopInfo.stopId.equals(firststopId)) passedFirstStop = true;
							if (!passedFirstStop) continue;
							// Listing starts at the first stop from the next stop onward that has
							// an estimate or a pending fallback estimate.
							if (newestimateTime != null || timeMapByStopId.get(stopInfo.stopId) != null) findstop = true;
							if (!findstop) continue;
							int hasTime = 0;
							String newstoptimeText = "-";
							try
							{
								Integer tmpstoptime = (Integer) timeMapByStopId.get(stopInfo.stopId);
								// London stops with no estimate and estimateTime -1 produce no row
								// at all.
								if (cityCode.equals("lon") && tmpstoptime == null && stopInfo.estimateTime == -1) continue;
								if (stopInfo.estimateTime == -98) useTravelTime = true;
								boolean unavailable = stopInfo.estimateTime == -2 || stopInfo.estimateTime == -3 || stopInfo.estimateTime == -4;
								// Example: base "10:05" with scheduled travel 12, and this stop's
								// travel 17, gives delta 5 and "10:10". lastTravelTime is not
								// advanced here, so each delta is measured from the same base.
								if (lastTravelTime != null && (tmpstoptime == null || useTravelTime))
								{
									// Derive the time from scheduled travel time since the last timed stop
									useTravelTime = true;
									Integer stopTravelTime = (Integer) travelTimeMap.get(stopInfo.stopId);
									if (stopTravelTime == null || unavailable) continue;
									int travelDelta = stopTravelTime - lastTravelTime;
									newstoptimeText = addMinutes(lastStoptimeText, travelDelta);
									if (debug) System.out.println("StartUseTravelTime: " + stopInfo.sequenceNo + " " + stopInfo.stopId + " " + travelDelta + " " + newstoptimeText);
								}
								else
								{
									Integer estimate = tmpstoptime;
									if (estimate == null)
									{
										if (newestimateTime == null) continue;
										estimate = newestimateTime;
										newestimateTime = null;
									}
									// The local clock is the default start time; the
									// timezone-adjusted time replaces it unless it is null or
									// "00:00".
									Date date = new Date();
									String startTime = String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes());
									try
									{
										String curTimeWithTimeZone = Util.getCurTimeWithTimeZone(utcOffset);
										if (curTimeWithTimeZone != null && !curTimeWithTimeZone.equals("00:00")) startTime = curTimeWithTimeZone;
									}
									catch (Exception exception)
									{
									}
									if (unavailable) continue;
									int estimatetime;
									// Seconds are turned into minutes: under 30 is 0, 30 to 59 is
									// 1, and otherwise the value is floored, so 150 seconds gives
									// 2.
									if (estimate < 30) estimatetime = 0;
									else if (estimate < 60) estimatetime = 1;
									else estimatetime = estimate / 60;
									newstoptimeText = addMinutes(startTime, estimatetime);
									if (debug) System.out.println("UseSource: " + stopInfo.sequenceNo + " " + stopInfo.stopId + " " + estimatetime + " " + newstoptimeText);
									try
									{
										// Skip stops whose reported time is within five minutes of the estimate
										String firststoptimeText2 = (String) timeByStopId.get(stopInfo.stopId);
										if (firststoptimeText2 != null)
										{
											int tempdiff = timeDifference(newstoptimeText, firststoptimeText2);
											tempdiff = tempdiff < 0 ? -tempdiff : tempdiff;
											if (tempdiff < 5) continue;
										}
									}
									catch (Exception exception)
									{
									}
									// The estimate-based stop becomes the new base for any later
									// travel-time derivation.
									lastTravelTime = (Integer) travelTimeMap.get(stopInfo.stopId);
									lastStoptimeText = newstoptimeText;
									if (firststop != null && stopInfo.stopId.equals(firststop.stopId)) firstEstimatedTime = newstoptimeText;
									hasTime = 1;
								}
							}
							catch (Exception exception)
							{
								newstoptimeText = "-";
								hasTime = 0;
							}
							// A single header row precedes the first stop row; STOP queries show
							// tripName, because plateText still begins with "STOP" on the schedule
							// path.
							if (needHeader)
							{
								String header;
								if (!language.toLowerCase().contains("en")) header = "\u4EE5\u4E0B\u662F\u672C\u8ECA" + plateText + "\n\u5168\u7A0B\u5176\u5B83\u5404\u7AD9\u5C07\u5230\u7AD9\u6642\u9593\u9810\u6E2C";
								else header = "Vehicle: " + plateText + "\nPredicted stop arrival time";
								if (plateText.startsWith(stopPrefix))
								{
									if (!language.toLowerCase().contains("en")) header = "\u4EE5\u4E0B\u662F\u672C\u8ECA" + tripName + "\n\u5168\u7A0B\u5176\u5B83\u5404\u7AD9\u5C07\u5230\u7AD9\u6642\u9593\u9810\u6E2C";
									else header = "Vehicle: " + tripName + "\nPredicted stop arrival time";
								}
								resultItems.add(new CarInfo(" ", "0", header, "", 2, null));
								needHeader = false;
							}
							// A "Go Back" divider is added once, before the first direction-1 row,
							// and only when both directions are listed and an outbound row came
							// first.
							if (outboundListed)
							{
								if (allbusdirections.length == 2 && stopInfo.goBack.equals("1") && backTitleDirection.isEmpty())
								{
									String backText = !language.toLowerCase().contains("en") ? "\u8FD4\u7A0B" : "Go Back";
									resultItems.add(new CarInfo(" ", "0", backText, "", 5, null));
									backTitleDirection = stopInfo.goBack;
								}
							}
							// Row types: 3 for timed, 4 for untimed, and 5 for the queried stop
							// itself; headers use 2 and the divider uses 5.
							int itemType = hasTime == 1 ? 3 : 4;
							String stopName = stopInfo.name();
							// On nyc routes, anything after "#" in the stop name is dropped.
							if (routeName.startsWith("nyc")) stopName = stopName.split("#")[0];
							if (plateNum.startsWith(stopPrefix) && stopInfo.stopId.equals(plateNum.substring(4))) itemType = 5;
							resultItems.add(new CarInfo(String.valueOf(stopInfo.sequenceNo), stopInfo.goBack, stopName, newstoptimeText, itemType, stopInfo));
							if (stopInfo.goBack.equals("0")) outboundListed = true;
						}
					}
					// The not-departed message is added only when no rows at all exist, including
					// the reported-stop rows.
					if (resultItems.size() == 0 && plateNum.startsWith(stopPrefix))
					{
						String timetag;
						if (!language.toLowerCase().contains("en")) timetag = "\u672C\u8ECA" + plateText + "\u5C1A\u672A\u767C\u8ECA";
						else timetag = "Vehicle " + plateText + " not yet departed.";
						if (plateText.startsWith(stopPrefix))
						{
							if (!language.toLowerCase().contains("en")) timetag = "\u672C\u8ECA" + tripName + "\u5C1A\u672A\u767C\u8ECA";
							else timetag = "Vehicle " + tripName + " not yet departed.";
						}
						resultItems.add(new CarInfo(" ", "0", timetag, "", 2, null));
					}
				}
				else
				{
					// Without estimates, STOP queries get a not-departed row, and the call returns
					// "" instead of the summary.
					if (plateNum.startsWith(stopPrefix))
					{
						String timetag;
						if (!language.toLowerCase().contains("en")) timetag = "\u672C\u8ECA" + plateText + "\u5C1A\u672A\u767C\u8ECA";
						else timetag = "Vehicle " + plateText + " not yet departed.";
						if (plateText.startsWith(stopPrefix))
						{
							if (!language.toLowerCase().contains("en")) timetag = "\u672C\u8ECA" + tripName + "\u5C1A\u672A\u767C\u8ECA";
							else timetag = "Vehicle " + tripName + " not yet departed.";
						}
						resultItems.add(new CarInfo(" ", "0", timetag, "", 2, null));
					}
					ReadBusInfoDB.log("plateNumEstimateTime=null || plateNumEstimateTime.size()==0");
					return "";
				}
			}
			else
			{
				// text holds "chinese@english"
				try
				{
					// The message is added only when it has exactly two parts; English takes the
					// second part.
					String splittext[] = text.split("@");
					if (splittext.length == 2)
					{
						String timetag;
						if (language.toLowerCase().contains("en")) timetag = splittext[1];
						else timetag = splittext[0];
						resultItems.add(new CarInfo(" ", "0", timetag, "", 2, null));
					}
				}
				catch (Exception exception)
				{
				}
			}
		}
		catch (Exception exception)
		{
			// Any failure still reaches the summary, built from whatever state was set before the
			// exception.
			exception.printStackTrace();
		}
		// "@" stands for no next stop found; firstEstimatedTime remains "" if the next stop's row
		// got no estimate-based time.
		String titleString = firststop != null ? firststop.stopId : "@";
		return titleString + "," + firstEstimatedTime + "," + resultCount;
	}

	/**
	 * Fills sourceTimeMap in place, assuming stopList is in sequence order. The first pass finds
	 * the last stop of the direction that has an estimate; the second extends estimates past it.
	 * Example: the last known stop has 300 s and travel 10, and the next stop has travel 13, so it
	 * gets 300+180 = 480 s.
	 */
	public void propagateTravelTimes(ArrayList stopList, String direction, HashMap sourceTimeMap, HashMap travelTimeMap)
	{
		try
		{
			HashMap targetTimeMap = sourceTimeMap;
			String lastKnownStopId = null;
			Integer lastBaseTravelTime = null;
			Integer lastDynamicTravelTime = null;
			Iterator iterator = stopList.iterator();
			while (iterator.hasNext())
			{
				StopInfo stop = (StopInfo) iterator.next();
				if (!stop.goBack.equals(direction)) continue;
				Integer dynamicTravelTime = (Integer) targetTimeMap.get(stop.stopId);
				if (dynamicTravelTime == null) continue;
				Integer baseTravelTime = (Integer) travelTimeMap.get(stop.stopId);
				lastKnownStopId = stop.stopId;
				if (debug) System.out.println("UseSourceTime: " + stop.sequenceNo + " " + stop.stopId + " " + ((int) dynamicTravelTime) / 60);
				lastDynamicTravelTime = dynamicTravelTime;
				lastBaseTravelTime = baseTravelTime;
			}
			// With no stop carrying an estimate in this direction, nothing is filled.
			if (lastKnownStopId == null) return;
			Iterator iterator2 = stopList.iterator();
			int fixedIndex = 0;
			while (iterator2.hasNext())
			{
				StopInfo stop = (StopInfo) iterator2.next();
				if (!stop.goBack.equals(direction)) continue;
				if (stop.stopId.equals(lastKnownStopId))
				{
					fixedIndex = 1;
				}
				else
				{
					if (fixedIndex == 0) continue;
					Integer baseTravelTime = (Integer) travelTimeMap.get(stop.stopId);
					if (baseTravelTime == null) continue;
					// If the last known stop has no scheduled time, the first later stop that has
					// one becomes the base with delta 0, inheriting the same estimate.
					if (lastBaseTravelTime == null) lastBaseTravelTime = baseTravelTime;
					int deltaTravelTime = baseTravelTime - lastBaseTravelTime;
					// Scheduled travel is in minutes and estimates are in seconds, hence the
					// factor of 60; the running estimate accumulates stop by stop.
					lastDynamicTravelTime = lastDynamicTravelTime + deltaTravelTime * 60;
					targetTimeMap.put(stop.stopId, lastDynamicTravelTime);
					if (debug) System.out.println("UseTravelTime: " + stop.sequenceNo + " " + stop.stopId + " " + ((int) lastDynamicTravelTime) / 60);
					lastBaseTravelTime = baseTravelTime;
				}
			}
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Estimates set here are used only by the STOP-plate schedule branch of buildStopArrivals.
	 */
	public void setCachedEstimates(HashMap estimates)
	{
		this.cachedEstimates = estimates;
	}

	/**
	 * Applies propagateTravelTimes to every estimate map in secondaryTimeMaps; a value that is not
	 * a HashMap throws and ends the loop for the remaining keys.
	 */
	public void propagateAllTravelTimes(ArrayList stopList, String direction, HashMap secondaryTimeMaps, HashMap travelTimeMap)
	{
		try
		{
			Iterator keyIterator = secondaryTimeMaps.keySet().iterator();
			while (keyIterator.hasNext())
			{
				String key = (String) keyIterator.next();
				HashMap timeMap = (HashMap) secondaryTimeMaps.get(key);
				propagateTravelTimes(stopList, direction, timeMap, travelTimeMap);
			}
		}
		catch (Exception exception)
		{
		}
	}
}
