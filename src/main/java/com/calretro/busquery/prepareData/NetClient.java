/*
 * Sends an HTTP request with ten-second connect and read timeouts and a browser User-Agent,
 * retrying up to nTry times until one answers 200.
 */
package com.calretro.busquery.prepareData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// Plain HTTP requests with retries
public class NetClient {
	// method "get" or "post"; body and headers may be null; the response body, or null after nTry failures
	public String request(String url, String method, String body, Map<String, String> headers, int nTry) {
		// An nTry of zero or less makes no attempt and returns null.
		for (; nTry > 0; nTry--) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod(method.toUpperCase());
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				con.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Caller headers are set after the User-Agent, so one of that name replaces it.
				if (headers != null)
					headers.forEach(con::setRequestProperty);
				if (body != null) {
					con.setDoOutput(true);
					try (OutputStream out = con.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				// Any other status goes on to the next try unread, as does an exception.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try (InputStream in = con.getInputStream()) {
						return new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
}
