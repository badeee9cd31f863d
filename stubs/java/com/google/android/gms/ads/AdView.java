// Stand-in for AdMob (not served here): an empty banner that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdRequest loadedRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// remembers the request; no ad is fetched
	public void loadAd(AdRequest request) {
		loadedRequest = request;
	}
}
