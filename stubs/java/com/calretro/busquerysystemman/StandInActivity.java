package com.calretro.busquerysystemman;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Stand-in: the base of the stand-ins for the app's screens that are not part of this program's code. It shows its
 * name and the extras it was started with ("key: value" lines), so a run sees that a job reached it with its input.
 */
public class StandInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder text = new StringBuilder(getClass().getSimpleName());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : new TreeSet<String>(extras.keySet())) {
				String value = Arrays.deepToString(new Object[] { extras.get(key) });
				text.append('\n').append(key).append(": ").append(value, 1, value.length() - 1);
			}
		}
		TextView view = new TextView(this);
		view.setText(text);
		setContentView(view);
	}
}
