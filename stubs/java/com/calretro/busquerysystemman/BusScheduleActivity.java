package com.calretro.busquerysystemman;

/** Stand-in for the app's screen of a timetable, or a text it was given: it shows the extras it was given. */
public class BusScheduleActivity extends StandInActivity {
}
