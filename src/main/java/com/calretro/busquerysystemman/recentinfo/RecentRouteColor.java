package com.calretro.busquerysystemman.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemman.Config;

import java.io.File;

public class RecentRouteColor {
	public static String recentLanguageFile =  Config.rootPath
			+ "/recentroutecolor.txt";
    public static void resetfile(){
		recentLanguageFile =  Config.rootPath
				+ "/recentroutecolor.txt";
	}
	public static String readRecentLanguage(){
		String s = null;
		String []re = null;
		re = FileUtil.readLine(recentLanguageFile);
		if(re!=null && re.length>0) s = re[0];
		return s;
	}
	public static void writeRecentLanguage(String s){
		String [] ss = {s};
		FileUtil.writeLine(recentLanguageFile, ss);
	}

	public static void deleteSettingFile(){
		try{
			File f = new File(recentLanguageFile);
			if(f.exists()){
				f.delete();
			}
		}catch (java.lang.Exception e){

		}
	}
}
