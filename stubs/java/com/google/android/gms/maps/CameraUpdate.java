// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
	final com.google.android.gms.maps.model.LatLng target;
	final Float zoom;

	CameraUpdate(com.google.android.gms.maps.model.LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition from) {
		return new CameraPosition(target, zoom != null ? zoom : from.zoom, from.tilt, from.bearing);
	}
}
