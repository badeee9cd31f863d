package com.calretro.busquerysystemman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the app's walking-directions screen: processWalkPath opens it with the origin, the destination and
 * their positions, and it shows them.
 */
public class ShowStopWalkPath extends StandInActivity {
	private String original = null;

	public void setOriginal(String originName) {
		original = originName;
	}

	public void processWalkPath(Context context, Activity activity, String destination, double fromLat, double fromLon, double toLat, double toLon,
			String language) {
		Intent intent = new Intent(context, ShowStopWalkPath.class);
		intent.putExtra("Original", original);
		intent.putExtra("Destination", destination);
		intent.putExtra("Lagitude", new double[] { fromLat, toLat });
		intent.putExtra("Logitude", new double[] { fromLon, toLon });
		intent.putExtra("Language", language);
		activity.startActivity(intent);
	}
}
