package com.calretro.busquerysystemman.traininfo;

import com.calretro.busquerysystemman.StandInActivity;

/** Stand-in for the app's train screen (it shows the extras it was given); getTrainType is the app's own rule. */
public class TrainActivity extends StandInActivity {
	// the railway of a train's route id ("<type><train no>"): 0 Taiwan Railway ("tra"), 1 High Speed Rail ("ths"), -1 no train
	public static int getTrainType(String routeId) {
		if (routeId == null || routeId.length() < 3)
			return -1;
		String type = routeId.substring(0, 3).toLowerCase();
		return type.equals("tra") ? 0 : type.equals("ths") ? 1 : -1;
	}
}
