package com.calretro.busquerysystemman;

/** Stand-in for the app's route screen (the stops of a route with one shown): it shows the extras it was given. */
public class RouteStopActivity extends StandInActivity {
}
