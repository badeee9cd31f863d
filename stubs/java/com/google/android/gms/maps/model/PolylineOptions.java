// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Defaults match the Maps SDK except the caps: left unset they stay null here, where the SDK gives
 * a ButtCap.
 */
public final class PolylineOptions {
	final ArrayList<LatLng> points = new ArrayList<LatLng>();
	final ArrayList<StyleSpan> spans = new ArrayList<StyleSpan>();
	float width = 10;
	int color = 0xff000000;
	Cap startCap;
	Cap endCap;
	int jointType = JointType.DEFAULT;

	public PolylineOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		points.forEach(this.points::add);
		return this;
	}

	public PolylineOptions addSpan(StyleSpan span) {
		spans.add(span);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions startCap(Cap cap) {
		startCap = cap;
		return this;
	}

	public PolylineOptions endCap(Cap cap) {
		endCap = cap;
		return this;
	}

	public PolylineOptions jointType(int jointType) {
		this.jointType = jointType;
		return this;
	}
}
