// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

public final class Polyline {
	private final GoogleMap map;
	public final ArrayList<LatLng> points;
	public final ArrayList<StyleSpan> spans;
	public final float width;
	public final int color;
	public final Cap startCap;
	public final Cap endCap;
	public final int jointType;

	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		points = new ArrayList<LatLng>(options.points);
		spans = new ArrayList<StyleSpan>(options.spans);
		width = options.width;
		color = options.color;
		startCap = options.startCap;
		endCap = options.endCap;
		jointType = options.jointType;
	}

	public void remove() {
		map.polylines.remove(this);
	}
}
