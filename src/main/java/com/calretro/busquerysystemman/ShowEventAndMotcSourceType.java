package com.calretro.busquerysystemman;

import android.content.Context;

import com.calretro.busquery.prepareData.BusQueryApi;

import org.json.JSONObject;

// The backend's settings for the city and its events
public class ShowEventAndMotcSourceType {
	// takes the settings (RefreshTime) in the background, without showing the events
	public void downloadConfigOnly(Context context, final String language) {
		final String city = Config.cityId.get(0);
		new Thread(new Runnable() {
			public void run() {
				JSONObject config = BusQueryApi.getConfigAndWriteLog(BusQueryApi.getSvr(), null, "", 0, null, language, "android", false, "", city, null);
				if (config != null)
					Config.RefreshTime = config.optInt("RefreshTime", Config.RefreshTime);
			}
		}).start();
	}
}
