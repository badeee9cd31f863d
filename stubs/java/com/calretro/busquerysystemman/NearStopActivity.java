package com.calretro.busquerysystemman;

/** Stand-in for the app's screen of the stops near a point: it shows the extras it was given. */
public class NearStopActivity extends StandInActivity {
}
