// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// a map style: the JSON of a raw resource
public final class MapStyleOptions {
	public final String json;

	public MapStyleOptions(String json) {
		this.json = json;
	}

	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
		try (InputStream in = context.getResources().openRawResource(resourceId)) {
			return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
