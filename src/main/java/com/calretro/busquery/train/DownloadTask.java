/*
 * Downloads a JSON array from a URL in a given format through TrainDataDownloader, and implements
 * Callable so it can run on an executor, with call delegating to fetch.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.BusDataClient;

import java.util.concurrent.Callable;

import org.json.JSONArray;

class DownloadTask
        implements Callable {
  public DownloadTask(String url, String format) {
    this.url = url;
    this.format = format;
  }

  public JSONArray fetch() {
    JSONArray response = TrainDataDownloader.downloadJson(url, format);
    // On a null result from an https URL, BusDataClient decides whether one retry over plain http
    // is allowed; a final null becomes an empty array.
    if (response == null && url.contains("https")) {
      BusDataClient.updateHttpFallback();
      if (BusDataClient.httpFallback) {
        String url2 = url.replace("https", "http");
        response = TrainDataDownloader.downloadJson(url2, format);
      }
    }
    if (response == null) {
      return new JSONArray();
    }
    return response;
  }

  public Object call() {
    return fetch();
  }

  String url;
  String format;
}
