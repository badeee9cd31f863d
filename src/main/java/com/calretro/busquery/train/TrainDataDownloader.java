/*
 * Builds query URLs for train schedules, seats and ticket info, downloads the replies over HTTP or
 * HTTPS with retries, and turns them into JSONArray records. Each public query joins pieces from
 * BusDataClient, ApiEndpoints and ApiVersionPath with a per-query suffix and passes the URL to
 * downloadWithTimeout. That method waits on a DownloadTask running on a single worker thread. The
 * query then post-processes the records by turning station ids into names, resolving "$"
 * placeholders from a trailing lookup object, or sorting stops. downloadJson chooses between CSV
 * and JSON from the requested format and the first reply line, and hands CSV to parseCsv or
 * parseTwoStationCsv. Retry count, timeouts and suffixes are static, so they are shared by all
 * instances and are set through applyConfig and setSuffixes.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.prepareData.ApiVersionPath;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.util.MotcAuth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDataDownloader
{
  /**
   * When set, downloadJson prints each URL, every non-OK response code and the remaining attempts
   * after each failure.
   */
  public static boolean debug = false;
  public static boolean verboseLogging = false;

  private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";

  /**
   * A zero here means downloadJson uses its built-in defaults: four attempts, and 3000 ms to
   * connect with 10000 ms to read.
   */
  private static int retryCount = 0;
  private static int connectTimeout = 0;
  private static int readTimeout = 0;

  /**
   * These query-string tails are appended to the two-station, station and train URLs. A tail
   * containing "csv" is also passed as the download format, so the reply is read as CSV; any other
   * tail passes "" and the reply is parsed as JSON.
   */
  public static String twoStationSuffix = "&newformat=csv";
  public static String stationSuffix = "&newformat=csv";
  public static String trainSuffix = "&newformat=csv";
  public static final String byteOrderMark = "\uFEFF";

  /**
   * Expects "retries,connectMs,readMs", for example "2,5000,15000". A null string or a field count
   * other than three changes nothing. A non-numeric field stops at that point, so "2,x,9" still
   * sets retryCount to 2.
   */
  public static void applyConfig(String configString)
  {
    if (configString != null) {
      try {
        String tmp[] = configString.split(",");
        if (tmp.length == 3) {
          retryCount = Integer.parseInt(tmp[0]);
          connectTimeout = Integer.parseInt(tmp[1]);
          readTimeout = Integer.parseInt(tmp[2]);
        }
      } catch (Exception ex) {
      }
    }
  }

  public static void applyOptions(String[] options)
  {
  }

  /**
   * Returns "&version=" followed by getVersion's value, or an empty string when the version is
   * empty so that no blank parameter is sent.
   */
  public static String versionParam(String agency) {
    String version = getVersion(agency);
    if (!version.isEmpty()) {
      return "&version=" + version;
    }
    return "";
  }

  /**
   * Returns the parsed array, or null when every attempt fails. A JSONException sets an empty
   * array, and because any non-null result ends the loop, a reply that cannot be parsed is not
   * retried.
   */
  static JSONArray downloadJson(String urlString, String format) {
    JSONArray jsonTrip = null;
    int nTry;
    nTry = retryCount;
    if (nTry == 0) {
      nTry = 4;
    }
    while (nTry > 0)
    {
      try {
        boolean isHttps = urlString.startsWith("https");
        if (debug) {
          System.out.println("[BUS] Downloading ...." + urlString);
        }
        ReadBusInfoDB.log("Downloading..." + urlString);
        URL url = new URL(urlString);

        int timeoutConnect = connectTimeout;
        int timeoutRead = readTimeout;
        // If either timeout is zero, both fall back together to the defaults, so a configured
        // connect timeout is dropped when the read timeout is zero.
        if ((timeoutConnect == 0) || (timeoutRead == 0)) {
          timeoutConnect = 3000; // msec
          timeoutRead = 10000;
        }
        int responseCode;
        HttpsURLConnection urlConnection = null;
        HttpURLConnection urlConnectionHttp = null;
        if (isHttps) {
          // BusDataClient.setupHttps is called before every HTTPS connection is opened, including
          // those that follow a redirect.
          BusDataClient.setupHttps();
          urlConnection = (HttpsURLConnection) url
                  .openConnection();
          urlConnection.setRequestMethod("GET");
          urlConnection.setConnectTimeout(timeoutConnect);
          urlConnection.setReadTimeout(timeoutRead);
          urlConnection.setRequestProperty("User-Agent", userAgent);
          if (BusDataClient.sendCookie) {
            urlConnection.setRequestProperty("Cookie", "humans_21909=1");
          }
          responseCode = urlConnection.getResponseCode();
        } else {
          urlConnectionHttp = (HttpURLConnection) url
                  .openConnection();
          urlConnectionHttp.setRequestMethod("GET");
          urlConnectionHttp.setConnectTimeout(timeoutConnect);
          urlConnectionHttp.setReadTimeout(timeoutRead);
          urlConnectionHttp.setRequestProperty("User-Agent",
                  userAgent);
          if (BusDataClient.sendCookie) {
            urlConnectionHttp.setRequestProperty("Cookie",
                    "humans_21909=1");
          }
          responseCode = urlConnectionHttp.getResponseCode();
        }
        // A redirect with a Location header restarts the loop on the new URL and uses up one
        // attempt. Without a Location header the code falls through to disconnect, leaves jsonTrip
        // null and counts the pass as a failed attempt.
        if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
          String newUrl = (isHttps ? urlConnection : urlConnectionHttp).getHeaderField("Location");
          if (newUrl != null) {
            if (isHttps) {
              urlConnection.disconnect();
            } else {
              urlConnectionHttp.disconnect();
            }
            urlString = newUrl;
            nTry--;
            continue;
          }
        } else if (!BusDataClient.sendCookie
                && responseCode == 409) {
          BusDataClient.sendCookie = true;
          if (isHttps) {
            urlConnection.disconnect();
          } else {
            urlConnectionHttp.disconnect();
          }
          continue;
        } else if (responseCode == HttpURLConnection.HTTP_OK) {
          InputStream inStream = null;
          if (isHttps) {
            inStream = urlConnection.getInputStream();
          } else {
            inStream = urlConnectionHttp.getInputStream();
          }
          InputStreamReader isr = new InputStreamReader(inStream, StandardCharsets.UTF_8);
          BufferedReader in = new BufferedReader(isr);
          StringBuilder sb = new StringBuilder();
          String inputLine;
          int line = 0;
          // In CSV mode each line keeps a trailing newline so the parsers can split rows. If the
          // first line starts with "[", format switches to JSON; that line and every later line
          // are then joined without newlines and parsed as one JSONArray.
          while ((inputLine = in.readLine()) != null) {
            sb.append(inputLine);

            if (format.contains("csv")) {
              if (line == 0 && inputLine.startsWith("[")) { // JSON
                format = "json";
              } else {
                sb.append("\n");
              }
            }

            ++line;
          }
          in.close();
          isr.close();
          inStream.close();

          if (format.contains("csv")) {
            jsonTrip = parseCsv(sb.toString());
          } else {
            jsonTrip = new JSONArray(sb.toString());
          }

        } else {

          // Any other status leaves jsonTrip null, so the loop tries again while attempts remain.
          if (debug) {
            System.out
                    .println("No file to download. Server replied HTTP code: "
                            + responseCode);
          }
        }
        if (isHttps) {
          urlConnection.disconnect();
        } else {
          urlConnectionHttp.disconnect();
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        jsonTrip = new JSONArray();
      }

      if (jsonTrip != null) {
        break;
      }
      nTry--;
      if (debug) {
        System.err.println("Retry downloading http, nTry=" + nTry);
      }

    }

    return jsonTrip;
  }

  /**
   * "tra" in any letter case selects MotcAuth.traVersion, and any other agency gets
   * MotcAuth.extraPath; a null agency throws NullPointerException.
   */
  public static String getVersion(String agency) {
    return agency.toLowerCase().equals("tra") ? MotcAuth.traVersion : MotcAuth.extraPath;
  }

  /**
   * Submits a DownloadTask to a fresh single-thread executor and blocks on future.get() until it
   * completes. An exception from the task or from the wait is printed and the initial empty array
   * is returned. The executor is shut down on both paths.
   */
  private static JSONArray downloadWithTimeout(final String url, String format) {
    ExecutorService executor = Executors.newFixedThreadPool(1);
    DownloadTask task = new DownloadTask(url, format);
    Future<JSONArray> future = executor.submit(task);
    JSONArray result = new JSONArray();
    try {
      result = future.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
    executor.shutdown();
    return result;
  }

  /**
   * Needs exactly three comma-separated parts, in the order two-station, station, train. split
   * drops trailing empty parts, so "a,b," yields two parts and changes nothing, and a null
   * argument is swallowed.
   */
  public static void setSuffixes(String suffixParams) {
    try {
      String suffixes[] = suffixParams.split(",");
      if (suffixes.length == 3) {
        twoStationSuffix = suffixes[0];
        stationSuffix = suffixes[1];
        trainSuffix = suffixes[2];
      }
    } catch (Exception e) {
    }
  }

  private static String prepareUrl(String url) {
    return BusDataClient.resolveUrl(url);
  }

  /**
   * Turns CSV text into objects keyed by the header row's names; text starting with "TWOSTATION"
   * goes to the fixed-column parser instead. A last line starting with "{" is a lookup object, and
   * a cell written "$k" is replaced by the string stored under k. For example, the header "A,B",
   * the row "1,$x" and the last line {"x":"Y"} give [{"A":"1","B":"Y"}].
   */
  private static JSONArray parseCsv(String src) {
    if (src.startsWith("TWOSTATION")) {
      return parseTwoStationCsv(src);
    }
    JSONArray response = new JSONArray();
    try {
      String[] lines = src.split("\n");
      if (lines.length == 0) {
        return response;
      }
      int lineCount = lines.length;
      JSONObject splitSet = null;
      // The length check keeps a lone header line from being taken as a lookup. The lookup line is
      // dropped from the rows even when it fails to parse, because lineCount is decremented
      // outside the inner try.
      if (lines.length > 1 && lines[lines.length - 1].startsWith("{")) { // Get split set
        try {
          splitSet = new JSONObject(lines[lines.length - 1]);
        } catch (Exception ex) {
        }
        lineCount--;
      }

      String[] fieldNames = lines[0].split(",");
      for (int i = 1; i < lineCount; ++i) {
        try {
          String[] data = lines[i].split(",");
          JSONObject jsObj = new JSONObject();
          // A row with more cells than headers throws on fieldNames[col] and is skipped whole. A
          // "$" key missing from the lookup leaves the cell as written.
          for (int col = 0; col < data.length; ++col) {
            try {
              if (splitSet != null) {
                if (data[col].startsWith("$")) { // replacement
                  data[col] = splitSet.getString(data[col].substring(1));
                }
              }
            } catch (Exception ex) {
            }
            jsObj.put(fieldNames[col], data[col]);
          }
          response.put(jsObj);
        } catch (Exception ex) {
        }
      }
    } catch (Exception ex) {
    }
    return response;
  }

  /**
   * Builds one nested record per row from fixed positions: cells 0-2 are the origin station SN, D
   * and A; cells 3-5 are the destination station; cells 6-9 are the train TN, TC, D and L. Cells
   * 10 and 11 are the Chinese and English names under DT.N, and cell 12 is kept as "Da" only when
   * the header line contains "Da". Rows with fewer than ten cells are skipped.
   */
  private static JSONArray parseTwoStationCsv(String src) {
    JSONArray response = new JSONArray();
    try {
      String[] lines = src.split("\n");
      if (lines.length == 0) {
        return response;
      }
      boolean hasDa = lines[0].contains("Da");
      int lineCount = lines.length;
      JSONObject splitSet = null;
      if (lines.length > 1 && lines[lines.length - 1].startsWith("{")) { // Get split set
        try {
          splitSet = new JSONObject(lines[lines.length - 1]);
        } catch (Exception ex) {
        }
        lineCount--;
      }

      for (int i = 1; i < lineCount; ++i) {
        try {
          String[] data = lines[i].split(",");
          if (data.length < 10) {
            continue;
          }

          JSONObject record = new JSONObject();
          JSONObject oSt = new JSONObject();
          oSt.put("SN", data[0]);
          oSt.put("D", data[1]);
          oSt.put("A", data[2]);
          record.put("OS", oSt);
          JSONObject dSt;
          dSt = new JSONObject();
          dSt.put("SN", data[3]);
          dSt.put("D", data[4]);
          dSt.put("A", data[5]);
          record.put("DS", dSt);
          JSONObject dRec = new JSONObject();
          dRec.put("TN", data[6]);
          dRec.put("TC", data[7]);
          dRec.put("D", data[8]);
          dRec.put("L", data[9]);
          JSONObject dRecName = new JSONObject();
          String stName = data.length >= 11 ? data[10] : "";
          String stNameEn = data.length >= 12 ? data[11] : "";

          // a failed replacement of the name skips the English name as well
          try {
            if (splitSet != null) {
              if (!stName.isEmpty() && stName.startsWith("$")) { // replacement
                stName = splitSet.getString(stName.substring(1));
              }
              if (!stNameEn.isEmpty() && stNameEn.startsWith("$")) { // replacement
                // A carriage return is stripped from the English key, which can be the last cell
                // of a line, before it is looked up.
                stNameEn = splitSet.getString(stNameEn.substring(1).replace("\r", ""));
              }
            }
          } catch (Exception ex) {
          }

          dRecName.put("Zh_tw", stName);
          dRecName.put("En", stNameEn);
          dRec.put("N", dRecName);
          if (data.length >= 13 && hasDa) {
            dRec.put("Da", data[12]);
          }
          record.put("DT", dRec);
          response.put(record);
        } catch (Exception ex) {
        }
      }
    } catch (Exception ex) {
    }
    return response;
  }

  private static JSONArray fetchJson(String url) {
    return downloadWithTimeout(url, "json");
  }

  /**
   * Dashes are removed from the date, and the request is counted through MotcAuth before it is
   * sent. Station ids in St and Ed are replaced by names only when the lookup returns a non-empty
   * name. TC becomes {"Zh_tw": class name}, or an empty string when the class is unknown; a record
   * without TC is left as it is. Any other exception, such as a missing St or Ed, makes the method
   * return an empty array.
   */
  public JSONArray getStationSchedule(String orig, String date, String type) {
    try {
      MotcAuth.incrementCount("StationSch" + type);
      String fixedDate = date.replace("-", "");
      String suffix = stationSuffix;
      String key = BusDataClient.getAuthParam();
      // type is lowercased for the URL, while versionParam gets it unchanged and compares it
      // without regard to case.
      String url = prepareUrl(ApiEndpoints.getSvr()) + BusDataClient.getServicePath() + "/getStationSchedule"
              + BusDataClient.getPathSuffix() + "?station" + ApiVersionPath.getParamSuffix() + "=" + orig + "&date=" + fixedDate + "&type="
              + type.toLowerCase() + versionParam(type) + suffix + key;
      JSONArray response = downloadWithTimeout(
              url,
              suffix.contains("csv") ? suffix : "");
      if (response != null) {
        for (int i = 0; i < response.length(); ++i) {
          JSONObject jsObj = response.getJSONObject(i);
          String str = jsObj.getString("St");
          str = GetTRAInfo.getStationIdName(str);
          if (str != null && !str.isEmpty()) {
            jsObj.put("St", str);
          }
          str = jsObj.getString("Ed");
          str = GetTRAInfo.getStationIdName(str);
          if (str != null && !str.isEmpty()) {
            jsObj.put("Ed", str);
          }
          try {
            str = jsObj.getString("TC");
            str = GetTRAInfo.getTrainClassName(str);
            if (str == null) {
              str = "";
            }
            JSONObject tc = new JSONObject();
            tc.put("Zh_tw", str);
            jsObj.put("TC", tc);
          } catch (Exception ex) {
          }
        }
        return response;
      }
      return response;
    } catch (Exception ex) {
    }
    return new JSONArray();
  }

  /**
   * forcetransfer "any" is sent as "1", any other value is sent as given, and null leaves the
   * parameter out. This method catches no exceptions, so a malformed record reaches the caller.
   */
  public JSONArray getTwoStationSchedule(String orig, String dest, String date, String type, String forcetransfer) {
    MotcAuth.incrementCount("TwoStationSch" + type);
    String fixedDate = date.replace("-", "");
    String cmdTransfer = "";
    if (forcetransfer != null) {
      String suffix = forcetransfer.equals("any") ? "1" : forcetransfer;
      cmdTransfer = "&forcetransfer=" + suffix;
    }
    String suffix = twoStationSuffix;
    String key = BusDataClient.getAuthParam();
    String url = prepareUrl(ApiEndpoints.getSvr()) + BusDataClient.getServicePath() + "/getTwoStationSchedule"
            + BusDataClient.getPathSuffix() + "?fromstation" + ApiVersionPath.getParamSuffix() + "=" + orig + "&tostation=" + dest
            + "&date=" + fixedDate + "&type=" + type.toLowerCase() + versionParam(type) + suffix + key
            + cmdTransfer;
    JSONArray response = downloadWithTimeout(url, suffix.contains("csv") ? suffix : "");
    if (response != null) {
      JSONObject splitSet = null;
      // In a JSON reply, a last element with a "0" key is taken as the lookup table and removed
      // before the records are processed; CSV replies have their lookup removed by the parser.
      if (response.length() > 0) {
        JSONObject tmp = response.getJSONObject(response.length() - 1);
        if (tmp.has("0")) {
          splitSet = tmp;
          response.remove(response.length() - 1);
        }
      }

      for (int i = 0; i < response.length(); ++i) {
        JSONObject jsObj = response.getJSONObject(i);
        resolveTemplates(jsObj, splitSet);
        // The transfer leg under "TF" has its stations and names resolved the same way as the main
        // record.
        if (jsObj.has("TF")) {
          JSONObject tf = jsObj.getJSONObject("TF");
          resolveTemplates(tf, splitSet);
        }
      }
      return response;
    }
    return response;
  }

  /**
   * Replaces the OS and DS station ids with name objects, then, when a lookup is given, resolves
   * "$k" names under DT.N. The first missing field or unknown key ends the method silently, and
   * the steps already done stay applied.
   */
  public void resolveTemplates(JSONObject jsonObj, JSONObject splitSet) {
    try {
      JSONObject oSt = jsonObj.getJSONObject("OS"); // Origin station
      oSt.put("SN", buildStationName(oSt.getString("SN")));

      JSONObject dSt = jsonObj.getJSONObject("DS"); // Destination station
      dSt.put("SN", buildStationName(dSt.getString("SN")));

      if (splitSet != null) {
        JSONObject dRecName = jsonObj.getJSONObject("DT").getJSONObject("N");
        String stName = dRecName.getString("Zh_tw");
        if (!stName.isEmpty() && stName.startsWith("$")) { // replacement
          stName = splitSet.getString(stName.substring(1));
        }

        String stNameEn = dRecName.getString("En");
        if (!stNameEn.isEmpty() && stNameEn.startsWith("$")) { // replacement
          stNameEn = splitSet.getString(stNameEn.substring(1));
        }

        dRecName.put("Zh_tw", stName);
        dRecName.put("En", stNameEn);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Each stop's SN becomes a name object. The stops are sorted with StopSequenceComparator, and
   * the result is wrapped as a one-element array [{"StopTimes": [...]}]. A null download result is
   * returned unchanged.
   */
  public JSONArray getTrainSchedule(String train, String date, String type) {
    String fixedDate = date.replace("-", "");
    MotcAuth.incrementCount("TrainSch" + type);
    String suffix = trainSuffix;
    String key = BusDataClient.getAuthParam();
    String url = prepareUrl(ApiEndpoints.getSvr()) + BusDataClient.getServicePath() + "/getTrainSchedule"
            + BusDataClient.getPathSuffix() + "?trainid" + ApiVersionPath.getParamSuffix() + "=" + train + "&date=" + fixedDate + "&type="
            + type.toLowerCase() + versionParam(type) + suffix + key;
    JSONArray response = downloadWithTimeout(url, suffix.contains("csv") ? suffix : "");
    if (response != null) {
      ArrayList<JSONObject> records = new ArrayList();
      for (int i = 0; i < response.length(); ++i) {
        JSONObject jsonObj = response.getJSONObject(i);
        jsonObj.put("SN", buildStationName(jsonObj.getString("SN")));
        records.add(jsonObj);
      }
      Collections.sort(records, new StopSequenceComparator(this));
      JSONArray tmpArray = new JSONArray();
      for (JSONObject item : records) {
        tmpArray.put(item);
      }
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("StopTimes", tmpArray);
      response = new JSONArray();
      response.put(jsonObj);

      return response;
    }

    return response;
  }

  /**
   * Always fetched as JSON; an exception while building the URL or downloading returns null.
   */
  public JSONArray getTrainSeats(String date, String startId, String endId) {
    JSONArray rawJson = null;
    try {
      String fixedDate = date.replace("-", "");
      String suffix = BusDataClient.getAuthParam();
      String url = prepareUrl(ApiEndpoints.getSvr()) + BusDataClient.getServicePath() + "/getTraSeat"
              + BusDataClient.getPathSuffix() + "?date=" + fixedDate + "&startid=" + startId + "&endid=" + endId
              + suffix;
      rawJson = fetchJson(url);
    } catch (Exception ex) {
    }
    return rawJson;
  }

  /**
   * Both language fields get the same string: the looked-up name, or the raw id when the lookup
   * returns null. An empty name is kept as it is, whereas getStationSchedule keeps the id when the
   * name is empty.
   */
  public JSONObject buildStationName(String id) {
    String stName = GetTRAInfo.getStationIdName(id);
    JSONObject stObj = new JSONObject();
    if (stName != null) {
      stObj.put("Zh_tw", stName);
      stObj.put("En", stName);
    } else {
      stObj.put("Zh_tw", id);
      stObj.put("En", id);
    }
    return stObj;
  }

  /**
   * Returns the first element of the reply, or null when the reply is empty or null, its first
   * element is not an object, or the request throws.
   */
  public JSONObject getTrainTicketInfo(String lang) {
    JSONObject response = null;
    try {
      String suffix = BusDataClient.getAuthParam();
      String url = prepareUrl(ApiEndpoints.getSvr()) + BusDataClient.getServicePath() + "/getTrainTicketInfo"
              + BusDataClient.getPathSuffix() + "?lang=" + lang + suffix;
      JSONArray result = fetchJson(url);
      response = result.getJSONObject(0);
    } catch (Exception ex) {
    }
    return response;
  }
}
