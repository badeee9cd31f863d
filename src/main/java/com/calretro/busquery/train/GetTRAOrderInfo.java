/*
 * Downloads text over HTTP and builds a TrainTicketInfo from JSON. downloadTrainTicketInfo sends a
 * GET and decodes the body as BIG5. It returns an empty string on any non-200 status or I/O
 * failure. downloadTraInfo runs a TrainTicketTask on a one-thread pool and blocks until it ends,
 * and getTrainTicketInfo only forwards to it. parseTrainTicketInfo splits the comma-separated
 * station field and returns null when a key is missing.
 */
package com.calretro.busquery.train;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class GetTRAOrderInfo {

    /**
     * When true, the URL being fetched and any non-200 status are printed to standard output; main
     * turns it on.
     */
    public static boolean DEBUG;
    private static final String userAgent = "Mozilla/5.0";

    public static boolean bHttpDownloadOk;

    public static String downloadTrainTicketInfo(String urlString) {
        // Stays empty unless a 200 response is read, so callers get an empty string, never null,
        // on failure.
        String strJson = "";
        try {
            if (DEBUG)
                System.out.println("[BUS] Downloading ...." + urlString);
            // Create connection
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // add request header
            con.setRequestProperty("User-Agent", userAgent);

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                InputStreamReader inr = new InputStreamReader(in, "BIG5");
                BufferedReader reader = new BufferedReader(inr);
                StringBuilder out = new StringBuilder();
                String line;
                // readLine strips line breaks, so a multi-line body comes back joined into one
                // line with no separators.
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }

                reader.close();
                inr.close();
                in.close();
                strJson = out.toString();
            } else {
                if (DEBUG)
                    System.out
                            .println("No file to download. Server replied HTTP code: " + responseCode);
            }
            con.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strJson;
    }

    public static TrainTicketInfo downloadTraInfo(String lang) {
        TrainTicketInfo trainInfo = null;
        // A new pool is made per call, and get() below blocks, so the call is synchronous from the
        // caller's view.
        ExecutorService pool = Executors.newFixedThreadPool(1);

        Callable<TrainTicketInfo> taskTRA = new TrainTicketTask(lang);
        Future<TrainTicketInfo> futureTRA = pool.submit(taskTRA);
        try {
            trainInfo = futureTRA.get();

        } catch (Exception ie) {
            ie.printStackTrace();
        }
        // Lets the pool's only thread exit once the finished task is done; without it each call
        // would leave a thread behind.
        pool.shutdown();
        return trainInfo;
    }

    public static TrainTicketInfo getTrainTicketInfo(String lang) {
        return downloadTraInfo(lang);
    }

    public static void main(String argv[]) {

        DEBUG = true;

        TrainTicketInfo trainInfo = getTrainTicketInfo("EN_US");

        System.out.println(trainInfo);


    }

    public static TrainTicketInfo parseTrainTicketInfo(JSONObject jsonObject) {
        TrainTicketInfo trainTicketInfo = null;
        try {
            String station = jsonObject.getString("station");
            String order = jsonObject.getString("order");
            String query = jsonObject.getString("query");
            String refer = jsonObject.getString("refer");

            // For example "A,B,C" gives [A, B, C]; split drops trailing empty pieces, so "A,B,"
            // gives [A, B].
            String tempStations[] = station.split(",");

            trainTicketInfo = new TrainTicketInfo(tempStations, refer, order, query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trainTicketInfo;
    }


}
