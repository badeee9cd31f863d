/*
 * Wraps one remote JSON lookup as a Callable so an executor can run it; the keyword and mode are
 * passed to DataFetcher unchanged, with an empty string as the middle argument.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.DataFetcher;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class RemoteJsonTask
  implements Callable<JSONObject>
{
  String keyword;
  int mode;

  public RemoteJsonTask(String keyword, int mode)
  {
    this.keyword = keyword;
    this.mode = mode;
  }

  /**
   * Any exception, including text that is not valid JSON, is swallowed, so callers get null both
   * for an empty response and for a failure.
   */
  public JSONObject fetchJson() {
    
    try {
      String jsonStr = new DataFetcher().fetchData(this.keyword, "", this.mode);
      if (jsonStr != null) {
        return new JSONObject(jsonStr);
      }
      
    } catch (Exception ex) {
    }

    return null;
  }

  public JSONObject call() {
    return fetchJson();
  }
}
