package com.calretro.busquerysystemman.nearby;

import com.calretro.busquerysystemman.StandInActivity;

/** Stand-in for the app's screen of one nearby place's details: it shows the extras it was given. */
public class NearbyDetailActivity extends StandInActivity {
}
