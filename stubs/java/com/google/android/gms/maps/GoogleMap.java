// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

// Keeps the markers, polylines, camera and listeners it is given; a run reads them from the public fields and
// clicks a marker with clickMarker. A camera move is reported to the camera listener on the main thread.
public class GoogleMap {
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
	public interface InfoWindowAdapter {
		android.view.View getInfoWindow(Marker marker);
		android.view.View getInfoContents(Marker marker);
	}

	public final ArrayList<Marker> markers = new ArrayList<Marker>();
	public final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	public MapStyleOptions style;
	public boolean myLocationEnabled;
	public OnMarkerClickListener onMarkerClickListener;
	public OnMapClickListener onMapClickListener;
	public OnInfoWindowClickListener onInfoWindowClickListener;
	public OnCameraChangeListener onCameraChangeListener;
	public InfoWindowAdapter infoWindowAdapter;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		CameraPosition moved = camera;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (onCameraChangeListener != null)
				onCameraChangeListener.onCameraChange(moved);
		});
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera);
	}

	public float getMaxZoomLevel() {
		return 21;
	}

	public float getMinZoomLevel() {
		return 2;
	}

	public boolean setMapStyle(MapStyleOptions style) {
		this.style = style;
		return style != null;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// as a tap: the listener first; unless it consumed the click, the marker's info window opens
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
			marker.showInfoWindow();
	}
}
