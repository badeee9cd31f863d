package com.calretro.busquerysystemman;

/** Stand-in for the app's screen of the stops near a point, nearest first: it shows the extras it was given. */
public class MainNearStopActivity extends StandInActivity {
}
