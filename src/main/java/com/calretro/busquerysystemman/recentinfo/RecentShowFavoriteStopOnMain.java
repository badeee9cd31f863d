/*
 * Keeps a one-line string setting in a file under Config.rootPath. readRecentMode returns the
 * first stored line or null, writeRecentMode replaces the content with one line, and
 * deleteSettingFile removes it.
 */
package com.calretro.busquerysystemman.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemman.Config;

import java.io.File;

public class RecentShowFavoriteStopOnMain
{
    /**
     * This is public and static, so any code can reassign the path. Every later read, write and
     * delete in this class then uses the new value.
     */
    public static String settingFile = Config.rootPath + "/recentshowfavoritestoponmain.txt";


    public static void resetfile(){
        settingFile = Config.rootPath + "/recentshowfavoritestoponmain.txt";
    }

    public static String readRecentMode()
    {
        String[] lines = FileUtil.readLine(settingFile);
        if(lines != null && lines.length > 0)
        {
            return lines[0];
        }
        return null;
    }

    public static void writeRecentMode(String content)
    {
        String[] lines = {content};
        FileUtil.writeLine(settingFile,lines);
    }

    public static void deleteSettingFile()
    {
        try {
            File file = new File(settingFile);
            if(file.exists())
                file.delete();
        }
        catch(Exception e)
        {
        }
    }

}
