package com.calretro.busquerysystemman;

/** Stand-in for the app's arrival-time screen: it shows the extras it was given. */
public class ArrivalTimeActivity extends StandInActivity {
	// the symbols of its menu's marks; [10] marks a favourite stop
	public static String[] menuUnicodeString = { "", "", "", "", "", "", "", "", "", "", "\u2605" };
}
