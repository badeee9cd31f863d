package com.calretro.busquerysystemman.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.RouteStopActivity;

// What the app's services share: their notifications, the receivers of their notifications' buttons, the screens
// their notifications open
public class ServiceUtil {
	/**
	 * Every notification of the app's services is posted on this one channel.
	 */
	static final String CHANNEL_ID = "busquery";

	// a notification of the text with its icon and time (notifyId is the caller's id for it); the caller sets its
	// views and posts it
	public static Notification getNotification(Context context, NotificationManager manager, String text, int notifyId, int icon, long when) {
		// The channel is created only when it is missing, so its low importance is set just once.
		if (manager.getNotificationChannel(CHANNEL_ID) == null)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(context, CHANNEL_ID).setSmallIcon(icon).setTicker(text).setContentText(text).setWhen(when).build();
	}

	// one receiver each action, as the app's own broadcasts reach it
	public static NotificationActionReceiver[] registerReceiver(Context context, String[] actions) {
		NotificationActionReceiver[] receivers = new NotificationActionReceiver[actions.length];
		for (int i = 0; i < actions.length; i++) {
			receivers[i] = new NotificationActionReceiver();
			// RECEIVER_NOT_EXPORTED delivers only this app's own broadcasts. The caller keeps the
			// array in order to unregister the receivers later.
			context.registerReceiver(receivers[i], new IntentFilter(actions[i]), Context.RECEIVER_NOT_EXPORTED);
		}
		return receivers;
	}

	public static void unRegisterReceiver(Context context, NotificationActionReceiver[] receivers) {
		if (receivers == null)
			return;
		for (NotificationActionReceiver receiver : receivers) {
			// The exception for a receiver that is not registered is swallowed, so a second
			// unregister does no harm.
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception ex) {
			}
		}
	}

	// the route's stops with the stop shown, opened from a notification
	public static Intent getRouteStopIntent(Context context, String language, String routeId, String goBack, String stopId, String stopLocationId,
			String fromNotification) {
		Intent intent = new Intent(context, RouteStopActivity.class);
		intent.putExtra("RouteID", routeId);
		// goBack must be an integer string or NumberFormatException is thrown. It travels as an
		// int extra.
		intent.putExtra("GoBack", Integer.parseInt(goBack));
		intent.putExtra("StopID", stopId);
		intent.putExtra("HIGHLIGHTSTOPLO", stopLocationId);
		intent.putExtra("Language", language);
		intent.putExtra("FromNotification", fromNotification);
		// Needed to start an activity from a context that is not an activity, such as a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
