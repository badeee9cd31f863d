package com.calretro.busquerysystemman.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The favourite-stop service's broadcasts: its notification's "Stop showing" stops it, its alarm starts it
public class NotificationActionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// With the constant first, a null action matches neither branch. Any other action is
		// ignored.
		if (FavoriteStopService.ACTION_CANCELFAVORITESTOP.equals(intent.getAction()))
			context.stopService(new Intent(context, FavoriteStopService.class));
		else if (FavoriteStopService.ACTION_STARTFAVORITESTOPSERVICE.equals(intent.getAction()))
			FavoriteStopService.startService(context);
	}
}
