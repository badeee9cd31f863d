/*
 * Looks up a place's location from its detail query on its own thread and stores it in
 * api.placeLocation. Unlike the other lookups it does not check NearbyAPI.apiEnableFlag, and on
 * IOException the field keeps its previous value.
 */
package com.calretro.busquery.googleplace;

import java.io.IOException;

class PlaceLocationThread extends Thread
{
  final PlaceAPI api;
  String language;
  String placeId;

  public PlaceLocationThread(PlaceAPI api, String placeId, String language)
  {
    super();
    this.api = api;
    this.language = language;
    this.placeId = placeId;
  }

  @Override
  public void run()
  {
    try
    {
      String queryStr = api.placeDetailQuery(placeId, language);
      String jsonStr = api.fetchJson(queryStr);
      api.placeLocation = api.parsePlaceLocationJson(jsonStr);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
