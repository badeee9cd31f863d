package com.calretro.busquerysystemman.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

// The device's last known position, from the GPS or else the network
public class GPSTracker {
	private Location location = null;

	public GPSTracker(Context context, Object listener) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (location == null)
					location = manager.getLastKnownLocation(provider);
			} catch (SecurityException ex) {
			}
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	// the position is read once: nothing to stop
	public void stopUsingGPS() {
	}
}
