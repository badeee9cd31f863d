/*
 * Keeps one ID string in a text file under Config.rootPath: writing stores it as the file's only
 * line, reading returns the first line or null when none is read, and deleting removes the file.
 */
package com.calretro.busquerysystemman.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemman.Config;

import java.io.File;

public class RecentTrainOrderID
{
    /**
     * Built from Config.rootPath once, when the class loads.
     */
    public static String recentIDFile = Config.rootPath + "/recentID.txt";


    /**
     * Call after Config.rootPath changes, or later calls keep using the old path.
     */
    public static void resetfile(){
        recentIDFile = Config.rootPath + "/recentID.txt";
    }

    public static String readRecentID()
    {
        String[] lines = FileUtil.readLine(recentIDFile);
        if(lines != null && lines.length > 0)
        {
            return lines[0];
        }
        return null;
    }

    public static void writeRecentID(String content)
    {
        String[] lines = {content};
        FileUtil.writeLine(recentIDFile,lines);
    }

    public static void deleteSettingFile()
    {
        // Any failure during deletion is ignored and the caller is not told.
        try {
            File file = new File(recentIDFile);
            if(file.exists())
                file.delete();
        }
        catch(Exception e)
        {
        }
    }

}
