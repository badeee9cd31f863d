package com.calretro.busquerysystemman;

import android.content.Context;
import android.content.res.AssetManager;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.util.Setting;
import com.calretro.busquerysystemman.recentinfo.FavoriteStop;
import com.calretro.busquerysystemman.recentinfo.RecentLanguage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

// Sets the app going: the settings folder, the language, the city and its DB. The city DBs ship in assets/citydb/<city>;
// ReadBusInfoDB reads the one of the city from a copy in the app's files folder.
public class DBResource {
	// the city whose DB the app opens, unless the setting BUSQUERY_CITY names another of assets/citydb
	public static final String DEFAULT_CITY = "ptl";

	// the settings are read again on every call
	public static void readConfig(Context context, boolean reload) {
		Config.rootPath = context.getFilesDir().getPath();
		RecentLanguage.resetfile();
		FavoriteStop.resetfile();
		Config.cityId = new ArrayList<String>();
		Config.cityId.add(Setting.get("BUSQUERY_CITY", DEFAULT_CITY));
	}

	// the saved language, else Chinese on a Chinese device and English on the others; the texts follow it
	public static String getLanguageAndSetTranslationEncoding(Context context) {
		String language = RecentLanguage.readRecentLanguage();
		if (language == null)
			language = Locale.getDefault().getLanguage().equals("zh") ? "Zh_tw" : "En";
		Translation.language = language;
		return language;
	}

	public static String getAppName(Context context, String language) {
		return Translation.translation(language, "公車何車來", context.getString(R.string.app_name));
	}

	// loads the city's DB into ReadBusInfoDB and ReadStopInfo
	public static void initialAll(Context context, String language) {
		String folder = "citydb/" + Config.cityId.get(0);
		File dir = new File(context.getFilesDir(), folder);
		dir.mkdirs();
		try {
			AssetManager assets = context.getAssets();
			for (String name : assets.list(folder)) {
				try (InputStream in = assets.open(folder + "/" + name); OutputStream out = new FileOutputStream(new File(dir, name))) {
					in.transferTo(out);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.bInitialized = ReadBusInfoDB.initialize(dir.getPath(), language);
	}
}
