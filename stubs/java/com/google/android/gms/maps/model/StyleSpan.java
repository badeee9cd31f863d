// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps.model;

public final class StyleSpan {
	public final StrokeStyle style;

	public StyleSpan(StrokeStyle style) {
		this.style = style;
	}
}
