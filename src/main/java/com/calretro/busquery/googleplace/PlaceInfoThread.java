/*
 * Runs a keyword place search on its own thread and stores the parsed PlaceInfo list in
 * api.placeInfoList. The list is reset to empty first, so a disabled API or an IOException leaves
 * an empty list rather than an earlier result.
 */
package com.calretro.busquery.googleplace;

import java.io.IOException;
import java.util.ArrayList;

class PlaceInfoThread extends Thread
{
  final PlaceAPI api;
  String keyword, language, type;
  public PlaceInfoThread(PlaceAPI api, String keyword, String language, String type)
  {
    super();
    this.api = api;
    this.keyword = keyword;
    this.language = language;
    this.type = type;
  }

  @Override
  public void run()
  {
    try
    {
      api.placeInfoList = new ArrayList<PlaceInfo>();
      if (!NearbyAPI.apiEnableFlag)
      	return;

      String queryStr = api.placeSearchQuery(keyword, language, type);
      String jsonStr = api.fetchJson(queryStr);
      if (api.DEBUG)
      {
        System.out.println(queryStr);
        System.out.println(jsonStr);
      }
      api.placeInfoList = api.parseJson(jsonStr);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
