/*
 * Turns a speech-understanding result and the user's estimated position into a bus-information
 * reply and a display type. process resets per-call state and picks a branch by intent id. When
 * the intent id is empty, it first tries to match a known stop name in the raw speech. Each branch
 * queries Util for nearby arrivals, route stops, routes between stations or nearby stops, then
 * fills the result's reply template by replacing the @@route, @@time and @@station placeholders.
 * Results stay in public fields that callers read through the getters after process returns, so
 * each call overwrites what the previous one left; the filtering helpers change lists in place.
 */
package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class DialogueManager {

    /**
     * Result list from the last process call; null until a branch assigns it, and restored to an
     * unfiltered copy when no bus is on the way so the stops can still be shown.
     */
    public ArrayList<StopInfo> stopInfoList;
    /**
     * Position given to the last process call; log holds the longitude, and both are forwarded to
     * every position-based Util lookup.
     */
    public double lat, log;

    /**
     * Sorts the given list in place with RouteNameComparator, which receives this manager; process
     * passes stopInfoList itself, so the stored result changes order.
     */
    public void sortStopInfoByRouteName(ArrayList<StopInfo> stopInfoArray) {
        Collections.sort(stopInfoArray, new RouteNameComparator(this));
    }

    public ArrayList<StopInfo> getStopInfoList() {
        return stopInfoList;
    }

    /**
     * Fixed reply texts set in the constructor, plus response, which process and the helpers
     * overwrite; noArrivalBusInformation is always appended after a route name rather than used
     * alone.
     */
    public String dont_understand, noInformation, noArrivalBusInformation, response;
    /**
     * fromStation and toStation are set only by the station-based branches, so after other intents
     * they keep values from an earlier call.
     */
    public String query, fromStation, toStation;
    /**
     * Raw map from Util.getNearestStop; process treats its keys as stop name strings, and only the
     * near-stop branch refreshes it.
     */
    public HashMap nearStop;

    /**
     * Integer division truncates: 45 gives "45秒", 150 gives "2分鐘", and 59 is the last value shown
     * in seconds; negative inputs fall into the seconds case.
     */
    public String convertTimeUnit(int estimateTime) {
        if (estimateTime < 60)
            return String.valueOf(estimateTime) + "秒";
        else
            return String.valueOf(estimateTime / 60) + "分鐘";
    }

    public String getResponse() {
        return response;
    }

    /**
     * Display kinds read through getIntentionType; process starts each call at ITYPE_UNKNOWN, and
     * some branches leave it there while still setting a reply, for example when a route query
     * finds nothing.
     */
    public final static int ITYPE_SHOWROUTESTOP = 0;
    public final static int ITYPE_SHOWROUTELIST = 1;
    public final static int ITYPE_SHOWNEARSTOP = 2;
    public final static int ITYPE_SHOWARRIVALBUS = 3;
    public final static int ITYPE_SHOWDIRECTIONMAP = 4;
    public final static int ITYPE_UNKNOWN = -1;
    public int intentionType;

    public int getIntentionType() {
        return intentionType;
    }

    public DialogueManager() {
        dont_understand = "我不太理解你說的話,可以再說一次嗎?\n你可以直接說出要去的站牌名稱或要搭的公車號碼";
        noInformation = "找不到最近到站公車的相關資料";
        noArrivalBusInformation = "尚未發車";
        response = "";
        query = "";
        fromStation = "";
        toStation = "";
        intentionType = ITYPE_UNKNOWN;
    }

    public HashMap getNearStopList() {
        return nearStop;
    }

    /**
     * Removes entries with a negative estimateTime, which the code treats as no bus on the way.
     * Decrementing i after a removal re-reads the slot the next entry shifted into; estimates [-1,
     * -1, 30] become [30].
     */
    public void filterStopInfoNotArrival(ArrayList<StopInfo> stopInfoArray) {
        for (int i = 0; i < stopInfoArray.size(); i++) {
            StopInfo si = stopInfoArray.get(i);
            if (si.estimateTime < 0) {
                stopInfoArray.remove(i);
                i--;
            }
        }
    }

    /**
     * For each pair with equal routeId and goBack, the earlier entry is removed and the later one
     * kept: for A0, B0, A0' the result is B0, A0'. Which entry survives therefore depends on the
     * list's order before the call.
     */
    public void filterDuplicateRoute(ArrayList<StopInfo> stopInfoArray) {
        for (int i = 0; i < stopInfoArray.size(); i++) {
            StopInfo si1 = stopInfoArray.get(i);
            boolean founded = false;
            for (int j = i + 1; j < stopInfoArray.size(); j++) {
                StopInfo si2 = stopInfoArray.get(j);
                if (si1.routeId.equals(si2.routeId) && si1.goBack.equals(si2.goBack)) {
                    founded = true;
                    break;
                }
            }
            if (founded) {
                stopInfoArray.remove(i);
                i--;
            }
        }
    }

    /**
     * Prints nothing before any branch has stored a list.
     */
    public void showAllStopInfo() {
        if (stopInfoList != null)
            Util.printStopInfoList(stopInfoList, false);
    }

    /**
     * Runs one dialogue turn. The list and type are reset first so a branch that finds nothing
     * cannot leave the previous results behind. doAction records whether a branch recognised the
     * intent and found its required parameters; if none did, the reply becomes dont_understand.
     */
    public void process(SLUResult sluResult, double estLatitude, double estLongitude) {
        boolean doAction = false;
        stopInfoList = null;
        intentionType = ITYPE_UNKNOWN;
        lat = estLatitude;
        log = estLongitude;
        query = sluResult.getInputSpeech();
        String intentId = sluResult.getIntentionId();
        if (intentId.equals("")) {
            // No intent recognized: look for the longest known stop name in the speech
            String querySpeech = sluResult.getInputSpeech();
            HashSet<String> names = ReadStopInfo.getStopNameList();
            String match = "";
            for (String name : names) {
                // The strict comparison keeps the first of equally long names in HashSet order,
                // which is unspecified; with both AB and ABC in the speech, ABC wins.
                if (querySpeech.contains(name) && name.length() > match.length())
                    match = name;
            }
            // A match turns the turn into IntentNearestBusTo with the stop as its station
            // parameter; with no match intentId stays empty, no branch fires, and the reply is
            // dont_understand.
            if (!match.isEmpty()) {
                sluResult.setParameter("station", match);
                intentId = ApiAiId.IntentNearestBusTo;
            }
        }
        if (intentId.equals(ApiAiId.IntentNearestBus)) {

            // A null route id asks for arrivals of any route near the position.
            stopInfoList = Util.getNearestArrivalBus(lat, log, null);
            if (stopInfoList.size() == 0)
                response = noInformation;
            else {
                // noArrivalBus strips not-yet-departed entries from stopInfoList in place, so this
                // shallow copy keeps the full list for the case where every entry is removed.
                ArrayList<StopInfo> tempStopInfoList = (ArrayList<StopInfo>) stopInfoList.clone();
                // A null return means at least one entry has an estimate. The list is non-empty
                // here, so the get(0) calls inside noArrivalBus succeed.
                String noBusArrivalResponse = noArrivalBus(stopInfoList, null);
                if (noBusArrivalResponse == null) {
                    doAction = true;
                    // The reply names the first entry and, if present, the opposite direction at
                    // the same stop.
                    response = getTwoWayResponseText(stopInfoList, sluResult.getResponseText());
                } else {
                    response = noBusArrivalResponse;
                    stopInfoList = tempStopInfoList;
                }
            }
            // The type is set even when the list was empty, so the caller shows arrivals alongside
            // noInformation.
            intentionType = ITYPE_SHOWARRIVALBUS;
            doAction = true;
        } else if (intentId.equals(ApiAiId.IntentNearestBusTo)) {
            String toSomeWhere = sluResult.getParameter("station");
            if (toSomeWhere != null) {
                fromStation = "";
                toStation = toSomeWhere;
                // Nearby arrivals toward the named stop; if there are none, the next lookup falls
                // back to every route passing that stop, and that list is shown as a route list.
                stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, toSomeWhere, null);
                if (stopInfoList.size() == 0) {
                    stopInfoList = Util.getStopInfoByStopName(toSomeWhere);
                    if (stopInfoList.size() == 0) {
                        response = noInformation;
                        // Neither nearby arrivals nor any route at that stop: the caller is asked
                        // for a direction map.
                        intentionType = ITYPE_SHOWDIRECTIONMAP;
                        doAction = true;
                    } else {
                        String tmpRep = "附近沒有公車到" + toSomeWhere + ",以下的公車有經過" + toSomeWhere;
                        String routeNameList = "";
                        // Joins route names with commas; routes 1 and 2 give "1,2".
                        for (int i = 0; i < stopInfoList.size(); i++) {
                            StopInfo si = stopInfoList.get(i);
                            if (i > 0)
                                routeNameList = routeNameList + ",";
                            routeNameList = routeNameList + si.routeName();
                        }
                        tmpRep = tmpRep.replace("@@route", routeNameList);
                        response = tmpRep;
                        // Sorting runs before filterDuplicateRoute, so the entry kept for each
                        // route and direction is the last one in sorted order.
                        sortStopInfoByRouteName(stopInfoList);
                        filterDuplicateRoute(stopInfoList);
                        intentionType = ITYPE_SHOWROUTELIST;
                        doAction = true;
                    }
                } else {
                    ArrayList<StopInfo> tempStopInfoList = (ArrayList<StopInfo>) stopInfoList.clone();
                    String noBusArrivalResponse = noArrivalBus(stopInfoList, toSomeWhere);
                    if (noBusArrivalResponse == null) {
                        // The first remaining entry supplies the reply; its position comes from
                        // Util's ordering after not-arrived entries are removed.
                        StopInfo selectedStopInfo = stopInfoList.get(0);
                        response = sluResult.getResponseText();
                        response = response.replace("@@route", selectedStopInfo.routeName());
                        response = response.replace("@@time", convertTimeUnit(selectedStopInfo.estimateTime));
                        String stationName = selectedStopInfo.name();
                        // Adds the 站 suffix only when it is absent: "A" becomes "A站", and "A站" is
                        // unchanged.
                        if (!stationName.endsWith("站"))
                            stationName += "站";
                        response = response.replace("@@station", stationName);
                        doAction = true;
                    } else {
                        response = noBusArrivalResponse;
                        stopInfoList = tempStopInfoList;
                    }
                    intentionType = ITYPE_SHOWARRIVALBUS;
                    doAction = true;
                }
            }
        } else if (intentId.equals(ApiAiId.IntentNearestBusRoute)) {
            // Without routeid this branch leaves doAction false, so the reply becomes
            // dont_understand.
            String routeid = sluResult.getParameter("routeid");
            if (routeid != null) {
                stopInfoList = Util.getNearestArrivalBus(lat, log, routeid);
                if (stopInfoList.size() == 0)
                    response = noInformation;
                else {
                    ArrayList<StopInfo> tempStopInfoList = (ArrayList<StopInfo>) stopInfoList.clone();
                    String noBusArrivalResponse = noArrivalBus(stopInfoList, null);
                    if (noBusArrivalResponse == null) {
                        doAction = true;
                        response = getTwoWayResponseText(stopInfoList, sluResult.getResponseText());
                    } else {
                        response = noBusArrivalResponse;
                        stopInfoList = tempStopInfoList;
                    }
                    // Here the type is set only for a non-empty list; an empty list keeps
                    // ITYPE_UNKNOWN, but doAction below still keeps the noInformation reply.
                    intentionType = ITYPE_SHOWARRIVALBUS;
                }
                doAction = true;
            }
        } else if (intentId.equals(ApiAiId.IntentNearestBusFromTo)) {
            String toSomeWhere = sluResult.getParameter("tostation");
            if (toSomeWhere != null) {
                String fromSomeWhere = sluResult.getParameter("fromstation");
                if (fromSomeWhere != null) {
                    fromStation = fromSomeWhere;
                    toStation = toSomeWhere;
                    // The from/to lookup needs both station parameters; an empty result asks for a
                    // direction map.
                    stopInfoList = Util.getNearestArrivalBusFromToSomewhere(lat, log, fromSomeWhere, toSomeWhere, null);
                    if (stopInfoList.size() == 0) {
                        response = noInformation;
                        intentionType = ITYPE_SHOWDIRECTIONMAP;
                        doAction = true;
                    } else {
                        ArrayList<StopInfo> tempStopInfoList = (ArrayList<StopInfo>) stopInfoList.clone();
                        String noBusArrivalResponse = noArrivalBus(stopInfoList, toSomeWhere);
                        if (noBusArrivalResponse == null) {
                            StopInfo selectedStopInfo = stopInfoList.get(0);
                            response = sluResult.getResponseText();
                            response = response.replace("@@route", selectedStopInfo.routeName());
                            response = response.replace("@@time", convertTimeUnit(selectedStopInfo.estimateTime));
                            String stationName = selectedStopInfo.name();
                            if (!stationName.endsWith("站"))
                                stationName += "站";
                            response = response.replace("@@station", stationName);
                            doAction = true;
                        } else {
                            response = noBusArrivalResponse;
                            stopInfoList = tempStopInfoList;
                        }
                        intentionType = ITYPE_SHOWARRIVALBUS;
                        doAction = true;
                    }
                }
            }
        } else if (intentId.equals(ApiAiId.IntentNearestBusRouteTo)) {
            String toSomeWhere = sluResult.getParameter("station");
            if (toSomeWhere != null) {
                String routeid = sluResult.getParameter("routeid");
                if (routeid != null) {
                    // This branch fills only @@time and @@station in the template.
                    stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, toSomeWhere, routeid);
                    if (stopInfoList.size() == 0)
                        response = noInformation;
                    else {
                        ArrayList<StopInfo> tempStopInfoList = (ArrayList<StopInfo>) stopInfoList.clone();
                        String noBusArrivalResponse = noArrivalBus(stopInfoList, toSomeWhere);
                        if (noBusArrivalResponse == null) {
                            StopInfo selectedStopInfo = stopInfoList.get(0);
                            response = sluResult.getResponseText();
                            response = response.replace("@@time", convertTimeUnit(selectedStopInfo.estimateTime));
                            String stationName = selectedStopInfo.name();
                            if (!stationName.endsWith("站"))
                                stationName += "站";
                            response = response.replace("@@station", stationName);
                            doAction = true;
                        } else {
                            response = noBusArrivalResponse;
                            stopInfoList = tempStopInfoList;
                        }
                        intentionType = ITYPE_SHOWARRIVALBUS;
                    }
                    doAction = true;
                }
            }
        } else if (intentId.equals(ApiAiId.IntentNearestBusRouteFromTo)) {
            String toSomeWhere = sluResult.getParameter("tostation");
            if (toSomeWhere != null) {
                String fromSomeWhere = sluResult.getParameter("fromstation");
                if (fromSomeWhere != null) {
                    String routeid = sluResult.getParameter("routeid");
                    if (routeid != null) {
                        // Route plus from/to stations: all three parameters are required, and the
                        // reply fills only @@time and @@station.
                        stopInfoList = Util.getNearestArrivalBusFromToSomewhere(lat, log, fromSomeWhere, toSomeWhere, routeid);
                        if (stopInfoList.size() == 0)
                            response = noInformation;
                        else {
                            ArrayList<StopInfo> tempStopInfoList = (ArrayList<StopInfo>) stopInfoList.clone();
                            String noBusArrivalResponse = noArrivalBus(stopInfoList, toSomeWhere);
                            if (noBusArrivalResponse == null) {
                                StopInfo selectedStopInfo = stopInfoList.get(0);
                                response = sluResult.getResponseText();
                                response = response.replace("@@time", convertTimeUnit(selectedStopInfo.estimateTime));
                                String stationName = selectedStopInfo.name();
                                if (!stationName.endsWith("站"))
                                    stationName += "站";
                                response = response.replace("@@station", stationName);
                                doAction = true;
                            } else {
                                response = noBusArrivalResponse;
                                stopInfoList = tempStopInfoList;
                            }
                            intentionType = ITYPE_SHOWARRIVALBUS;
                        }
                        doAction = true;
                    }
                }
            }
        } else if (intentId.equals(ApiAiId.IntentBusTo)) {
            String toSomeWhere = sluResult.getParameter("station");
            // The template is read before the lookups so the fallback below can replace it.
            String tmpRep = sluResult.getResponseText();
            if (toSomeWhere != null) {
                fromStation = "";
                toStation = toSomeWhere;
                stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, toSomeWhere, null);
                if (stopInfoList.size() == 0) {
                    stopInfoList = Util.getStopInfoByStopName(toSomeWhere);
                    if (stopInfoList.size() == 0) {
                        response = noInformation;
                        intentionType = ITYPE_SHOWDIRECTIONMAP;
                        doAction = true;
                        // Returns early; doAction is already true, so the final check would not
                        // change the reply.
                        return;
                    } else {
                        tmpRep = "附近沒有公車到" + toSomeWhere + ",以下的公車有經過" + toSomeWhere;
                        response = noInformation;
                    }
                }
                // The route list is built from whichever list was found, either nearby arrivals or
                // all routes passing the stop.
                String routeNameList = "";
                for (int i = 0; i < stopInfoList.size(); i++) {
                    StopInfo si = stopInfoList.get(i);
                    if (i > 0)
                        routeNameList = routeNameList + ",";
                    routeNameList = routeNameList + si.routeName();
                }
                tmpRep = tmpRep.replace("@@route", routeNameList);
                response = tmpRep;
                sortStopInfoByRouteName(stopInfoList);
                filterDuplicateRoute(stopInfoList);
                intentionType = ITYPE_SHOWROUTELIST;
                doAction = true;
            }
        } else if (intentId.equals(ApiAiId.IntentBusStop)) {
            String routeid = sluResult.getParameter("routeid");
            String tmpRep = sluResult.getResponseText();
            if (routeid != null) {
                // All stops of the route; the template is used unchanged as the reply.
                stopInfoList = Util.getRouteStop(routeid);
                if (stopInfoList.size() == 0)
                    response = noInformation;
                else {
                    response = tmpRep;
                    intentionType = ITYPE_SHOWROUTESTOP;
                }
                doAction = true;
            }
        } else if (intentId.equals(ApiAiId.IntentBusFromTo)) {
            String fromSomeWhere = sluResult.getParameter("fromstation");
            if (fromSomeWhere != null) {
                String toSomeWhere = sluResult.getParameter("tostation");
                if (toSomeWhere != null) {
                    fromStation = fromSomeWhere;
                    toStation = toSomeWhere;
                    // Routes between the two stations, found without the user's position.
                    stopInfoList = Util.getRouteInfoFromTo(fromStation, toStation);
                    String routeNameList = "";
                    String tmpRep;
                    if (stopInfoList.size() == 0) {
                        tmpRep = noInformation;
                        response = tmpRep;
                        intentionType = ITYPE_SHOWDIRECTIONMAP;
                    } else {
                        tmpRep = sluResult.getResponseText();
                        for (int i = 0; i < stopInfoList.size(); i++) {
                            StopInfo si = stopInfoList.get(i);
                            if (i > 0)
                                routeNameList = routeNameList + ",";
                            routeNameList = routeNameList + si.routeName();
                        }
                        tmpRep = tmpRep.replace("@@route", routeNameList);
                        response = tmpRep;
                        // Here duplicates are filtered before sorting, so the surviving entry is
                        // the last one in Util's order rather than in sorted order.
                        filterDuplicateRoute(stopInfoList);
                        sortStopInfoByRouteName(stopInfoList);
                        intentionType = ITYPE_SHOWROUTELIST;
                    }
                    doAction = true;
                }
            }
        } else if (intentId.equals(ApiAiId.IntentNearStop)) {
            // Nearby stops keyed by name; the map stays in nearStop for getNearStopList.
            nearStop = Util.getNearestStop(lat, log);
            String tmpRep = "";
            // Keys are joined with commas in HashMap iteration order, which is unspecified.
            for (Object nsname : nearStop.keySet()) {
                if (!tmpRep.isEmpty())
                    tmpRep += ",";
                tmpRep += ((String) nsname);
            }
            // An empty map leaves tmpRep empty, and noInformation is used instead.
            if (nearStop.size() == 0)
                response = noInformation;
            else {
                response = sluResult.getResponseText();
                response = response.replace("@@station", tmpRep);
            }
            intentionType = ITYPE_SHOWNEARSTOP;
            doAction = true;
        }
        // Reached when no branch matched or a required parameter was missing.
        if (!doAction)
            response = dont_understand;
    }

    /**
     * The caller must pass a non-empty list. The stop and route of the first entry are read before
     * filtering because filtering may empty the list. It filters the caller's list in place and,
     * when nothing remains, also stores the text in response.
     */
    public String noArrivalBus(ArrayList<StopInfo> stopInfoArray, String destination) {
        String stationName = stopInfoArray.get(0).name();
        String routeName = stopInfoArray.get(0).routeName();
        filterStopInfoNotArrival(stopInfoArray);
        if (stopInfoArray.size() == 0) {
            // A null destination selects wording naming only the stop; otherwise the text names
            // the stop and the destination.
            if (destination == null)
                response = "附近站牌到" + stationName + "的" + routeName + noArrivalBusInformation;
            else
                response = "從" + stationName + "到" + destination + "的" + routeName + noArrivalBusInformation;
            return response;
        } else
            return null;
    }

    /**
     * Builds the reply for the first entry, then appends after a comma the reply for the first
     * later entry at the same stop name with a different goBack. Only one reverse trip is added,
     * and the result is also stored in response.
     */
    public String getTwoWayResponseText(ArrayList<StopInfo> stopinfos, String responseText) {
        StopInfo stopInfo = stopinfos.get(0);
        String stationName = stopInfo.name();
        String reverseTrip = "";
        String responseText1 = getArrivalStationResposeText(stopInfo, responseText);
        for (int i = 1; i < stopinfos.size(); i++) {
            if (stopinfos.get(i).name().equals(stationName) && !stopinfos.get(i).goBack.equals(stopInfo.goBack)) {
                reverseTrip = "," + getArrivalStationResposeText(stopinfos.get(i), responseText);
                break;
            }
        }
        response = responseText1 + reverseTrip;
        return response;
    }

    /**
     * Fills one copy of the template for a single stop entry and prefixes the direction of travel
     * taken from the route record.
     */
    public String getArrivalStationResposeText(StopInfo stopInfo, String responseText) {
        String stationName = stopInfo.name();
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
        String direction = "";
        if (routeInfo != null)
            direction = "往" + (stopInfo.goBack.equals("0") ? routeInfo.destination : routeInfo.departure) + "方向的";
        responseText = responseText.replace("@@time", convertTimeUnit(stopInfo.estimateTime));
        responseText = responseText.replace("@@route", stopInfo.routeName());
        if (!stationName.endsWith("站"))
            stationName += "站";
        responseText = responseText.replace("@@station", stationName);
        // The direction is prepended only after the placeholders are replaced, so it is never
        // searched for placeholders itself.
        responseText = direction + responseText;
        return responseText;
    }
}
