/*
 * Builds a toast by handing the context, text and duration straight to Toast.makeText; the caller
 * still calls show().
 */
package com.calretro.busquerysystemman;

import android.content.Context;
import android.widget.Toast;

public class ToastCompat {
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
