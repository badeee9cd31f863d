package com.calretro.busquerysystemman;

/** Stand-in for the app's screen of the arrival times at one stop (or at the stops near it): it shows the extras it was given. */
public class ShowOneStopActivity extends StandInActivity {
}
