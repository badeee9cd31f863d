/*
 * Saves one string setting in recentroutecolor.txt under Config.rootPath. Reads return the first
 * line or null when FileUtil yields nothing, writes store a single line, and deleteSettingFile
 * removes the file while swallowing failures.
 */
package com.calretro.busquerysystemman.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemman.Config;

import java.io.File;

public class RecentRouteColor {
	public static String settingFile =  Config.rootPath
			+ "/recentroutecolor.txt";
    /**
     * Refreshes the path from the current Config.rootPath.
     */
    public static void resetfile(){
		settingFile =  Config.rootPath
				+ "/recentroutecolor.txt";
	}
	public static String readRecentMode(){
		String s = null;
		String []re = null;
		re = FileUtil.readLine(settingFile);
		if(re!=null && re.length>0) s = re[0];
		return s;
	}
	public static void writeRecentMode(String s){
		String [] ss = {s};
		FileUtil.writeLine(settingFile, ss);
	}

	public static void deleteSettingFile(){
		try{
			File f = new File(settingFile);
			if(f.exists()){
				f.delete();
			}
		}catch (java.lang.Exception e){

		}
	}
}
