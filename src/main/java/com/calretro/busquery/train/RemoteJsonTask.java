package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.DataFetcher;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class RemoteJsonTask
  implements Callable<JSONObject>
{
  String keyword;
  int mode;

  public RemoteJsonTask(String id, int mode)
  {
    this.keyword = id;
    this.mode = mode;
  }

  public JSONObject fetchJson() {
    
    try {
      String jsonStr = new DataFetcher().fetchData(this.keyword, "", this.mode);
      if (jsonStr != null) {
        JSONObject json = new JSONObject(jsonStr);
        return json;
      }
      
    } catch (Exception ex) {
    }

    return null;
  }

  public JSONObject call() {
    return fetchJson();
  }
}
