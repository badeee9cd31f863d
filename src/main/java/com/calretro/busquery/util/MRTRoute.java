/*
 * Classifies route ids, route codes and stops against two fixed static code lists; route and stop
 * checks use different lists.
 */
package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class MRTRoute
{
  public static ArrayList<String> mrtCodeListForStop = new ArrayList(Arrays.asList(new String[] { "alr", "tmr", "kmr", "tam", "lot", "smr", "tcr", "klr" }));
  public static ArrayList<String> mrtCodeListForRoute = new ArrayList(Arrays.asList(new String[] { "alr", "tmr", "kmr", "tam", "smr", "klr", "tcr", "dlr" }));

  /**
   * Filled from the route list by the static block for exact lookups in isMRTRouteCode.
   */
  public static HashSet mrtRouteCodeSet = new HashSet();

  static {
    for (String code : mrtCodeListForRoute)
      mrtRouteCodeSet.add(code);
  }

  public static boolean isMRTRoute(String routeId)
  {
    for (String code : mrtCodeListForRoute) {
      // Prefix match: "tmr12" passes here, but isMRTRouteCode("tmr12") fails.
      if (routeId.startsWith(code))
        return true;
    }
    return false;
  }

  public static boolean isMRTRouteCode(String code)
  {
    if (mrtRouteCodeSet.contains(code)) {
      return true;
    }
    return false;
  }

  public static boolean isMRTStop(StopInfo stop)
  {
    // Stop list: a "lot" route id passes here but not in isMRTRoute.
    for (String code : mrtCodeListForStop) {
      if (stop.routeId.startsWith(code)) {
        return true;
      }
    }
    return false;
  }
}
