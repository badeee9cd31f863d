package com.calretro.busquerysystemman.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemman.Config;

import java.io.File;

public class RecentShowFavoriteStopOnMain
{
    public static String recentLanguageFile = Config.rootPath + "/recentshowfavoritestoponmain.txt";


    public static void resetfile(){
        recentLanguageFile = Config.rootPath + "/recentshowfavoritestoponmain.txt";
    }

    public static String readRecentLanguage()
    {
        String[] lines = FileUtil.readLine(recentLanguageFile);
        if(lines != null && lines.length > 0)
        {
            return lines[0];
        }
        return null;
    }

    public static void writeRecentLanguage(String content)
    {
        String[] lines = {content};
        FileUtil.writeLine(recentLanguageFile,lines);
    }

    public static void deleteSettingFile()
    {
        try {
            File file = new File(recentLanguageFile);
            if(file.exists())
                file.delete();
        }
        catch(Exception e)
        {
        }
    }

}
