// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

// The view shows SPAN_AT_ZOOM_0 / 2^zoom degrees each way around the camera target
public class Projection {
	static final double SPAN_AT_ZOOM_0 = 360;
	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double half = SPAN_AT_ZOOM_0 / Math.pow(2, camera.zoom) / 2;
		double lat = camera.target.latitude, lng = camera.target.longitude;
		LatLng nearLeft = new LatLng(lat - half, lng - half), farRight = new LatLng(lat + half, lng + half);
		return new VisibleRegion(nearLeft, new LatLng(lat - half, lng + half), new LatLng(lat + half, lng - half), farRight,
				new LatLngBounds(nearLeft, farRight));
	}
}
