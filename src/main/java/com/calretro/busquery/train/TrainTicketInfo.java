/*
 * Groups station names with three ticket-related URLs; each name maps to itself, so duplicate
 * names collapse and membership is a key lookup.
 */
package com.calretro.busquery.train;

import java.util.HashMap;

public class TrainTicketInfo
{
  public HashMap stationList;
  public String queryTicketUrl;
  public String orderTicketUrl;
  public String referUrl;

  public TrainTicketInfo(String[] station, String ref, String order, String query)
  {
    stationList = new HashMap();
    for (int i = 0; i < station.length; i++) {
      stationList.put(station[i], station[i]);
    }

    referUrl = ref;
    orderTicketUrl = order;
    queryTicketUrl = query;
  }

  @Override
  public String toString()
  {
    // Station keys go through a TreeSet so they print sorted, since HashMap iteration order is
    // unspecified.
    return "Stations:" + new java.util.TreeSet(stationList.keySet()) + "\nOrder:" + orderTicketUrl + "\nQuery:" + queryTicketUrl + "\nRefer:" + referUrl;
  }
}
