/*
 * Drives the nearby map screen under Robolectric. Each test builds the activity from an intent
 * carrying a title, a language, a point and a radius, and waits past its timers. It then checks
 * the URL its web view loaded, the hint toast and the ad banner. Two statics, the hint flag and
 * Config.SHOWADS, are reset around every test so one test's state cannot leak into the next.
 */
package com.calretro.busquerysystemman.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import org.robolectric.RuntimeEnvironment;
import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.R;
import com.google.android.gms.ads.AdView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyGoogleMapActivityTest {
	@Before
	public void firstStart() {
		// A second start in the same test shows no toast, so this flag remembers a shown hint
		// across starts and must be cleared for each test.
		NearbyGoogleMapActivity.bShowHint = false;
	}

	@After
	public void adsOn() {
		// SHOWADS is static; it is restored so that a test turning ads off does not affect later
		// tests.
		Config.SHOWADS = true;
	}

	// as its caller starts it, then after its timers (ads 50 ms, hint 2 s)
	private NearbyGoogleMapActivity start(String language) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearbyGoogleMapActivity.class).putExtra("Title", "便利商店")
				.putExtra("Language", language).putExtra("lagitude", 25.0478).putExtra("logitude", 121.5171).putExtra("RADIUS", 500);
		NearbyGoogleMapActivity activity = Robolectric.buildActivity(NearbyGoogleMapActivity.class, intent).setup().get();
		// The wait outlasts the 2 s hint timer; idling then runs the main-looper work queued
		// meanwhile.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void englishSearchNearThePointWithTheHintAndTheBanner() throws Exception {
		NearbyGoogleMapActivity activity = start("En");
		WebView web = activity.findViewById(R.id.wvNearbyGoogleMap);
		// The path is the encoded title followed by "@lat,lng," and the radius with "m" appended,
		// so a radius of 500 gives "500m".
		assertEquals("https://www.google.com/maps/search/%E4%BE%BF%E5%88%A9%E5%95%86%E5%BA%97/@25.0478,121.5171,500m", shadowOf(web).getLastLoadedUrl());
		assertEquals("Move the map, click 'search area' button to get more info!", ShadowToast.getTextOfLatestToast());
		AdView ad = activity.findViewById(R.id.adView);
		// A non-null loadedRequest shows that loadAd was called.
		assertNotNull(ad.loadedRequest);
		assertEquals(View.VISIBLE, ad.getVisibility());

		NearbyGoogleMapActivity.showStreetViewOnWebView(web, 25.0478, 121.5171);
		assertEquals("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=25.0478,121.5171", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void chineseHintOnceAndNoBannerWhenTheAdsAreOff() throws Exception {
		// This is set before start because the banner is decided while the activity is set up.
		Config.SHOWADS = false;
		NearbyGoogleMapActivity activity = start("Zh_tw");
		assertEquals("稍微移動地圖 再按下'搜尋這個區域'按鈕 可獲得更多資訊", ShadowToast.getTextOfLatestToast());
		AdView ad = activity.findViewById(R.id.adView);
		assertNull(ad.loadedRequest);
		assertEquals(View.GONE, ad.getVisibility());

		// Clearing the recorded toasts means the null below can only come from the second start
		// showing none.
		ShadowToast.reset();
		start("Zh_tw");
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
