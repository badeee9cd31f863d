// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps.model;

public final class CustomCap extends Cap {
	public final BitmapDescriptor bitmapDescriptor;
	public final float refWidth;

	public CustomCap(BitmapDescriptor bitmapDescriptor, float refWidth) {
		this.bitmapDescriptor = bitmapDescriptor;
		this.refWidth = refWidth;
	}
}
