package com.calretro.busquerysystemman;

import android.content.Context;
import android.widget.TextView;

// The fonts of the texts.
// Stand-in member: setFontAller keeps the view's typeface, as no "Aller" font ships with the app.
public class FontFace {
	public static void setFontAller(String language, Context context, TextView view) {
	}
}
