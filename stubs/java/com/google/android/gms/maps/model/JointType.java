// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps.model;

public final class JointType {
	public static final int DEFAULT = 0;
	public static final int ROUND = 2;
}
