/*
 * Fetches one place's detail JSON on its own thread and stores it in api.placeDetail. When
 * NearbyAPI.apiEnableFlag is off it stores an empty JSONObject instead; an IO or parse failure is
 * printed and leaves placeDetail as it was.
 */
package com.calretro.busquery.googleplace;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class PlaceDetailThread extends Thread
{
  final NearbyAPI api;
  String placeId, language;
  public PlaceDetailThread(NearbyAPI api, String placeId, String language)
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
    	if (!NearbyAPI.apiEnableFlag)
    		api.placeDetail = new JSONObject();
    	else
    	{
	      String queryStr = api.placeDetailQuery(placeId, language);
	      String jsonStr = api.fetchJson(queryStr);
	      api.placeDetail = new JSONObject(jsonStr);
    	}
    }
    catch (IOException | JSONException e)
    {
      e.printStackTrace();
    }
  }
}
