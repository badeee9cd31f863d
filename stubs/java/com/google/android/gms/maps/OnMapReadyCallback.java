// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
