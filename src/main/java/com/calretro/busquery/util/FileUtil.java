/*
 * Reads and writes text files as whole strings or line arrays in Big5 or UTF-8, and deletes files
 * or directory trees. The readers return null or partial text instead of throwing: some print the
 * IOException, others drop it. Writers return true only after the writer closed without error. The
 * UTF-8 line readers strip a leading byte order mark from each line.
 */
package com.calretro.busquery.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FileUtil
{
  public static final String UTF8_BOM = "\ufeff";

  /**
   * A missing path counts as already deleted. With recursive set, children are removed depth-first
   * and the first failure stops the walk and returns false, leaving the rest in place; without it,
   * a non-empty directory fails to delete.
   */
  public static boolean delete(String filePath, boolean recursive)
  {
    File f = new File(filePath);

    if (!f.exists()) {
      return true;
    }

    if ((!recursive) || (!f.isDirectory())) {
      return f.delete();
    }

    // list returns null on an I/O error; then only the directory itself is tried, which fails
    // while it still has entries.
    String files[] = f.list();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        String tmpPath = filePath + File.separator + files[i];
        if (!delete(tmpPath, true))
          return false;
      }
    }

    return f.delete();
  }

  /**
   * Returns null when the file is absent or a single read call delivers fewer bytes than the file
   * length; the whole file is held in memory.
   */
  public static String read(String fileToRead, String encoding)
    throws IOException
  {
    File f = new File(fileToRead);
    if (!f.exists()) {
      return null;
    }

    FileInputStream fis = new FileInputStream(f);
    int size = (int)f.length();

    byte fileBytes[] = new byte[size];

    if (fis.read(fileBytes, 0, size) != size) {
      fis.close();
      return null;
    }

    // An unknown encoding name throws UnsupportedEncodingException to the caller.
    String tmpStr = new String(fileBytes, encoding);
    fis.close();

    return tmpStr;
  }

  /**
   * Any line break style becomes \n and a \n follows every line, including the last; on error the
   * text read so far is returned.
   */
  public static String readBig5File(String filename)
  {
    StringBuilder sb = new StringBuilder();
    try {
      FileInputStream fis = new FileInputStream(new File(filename));
      BufferedReader br = new BufferedReader(new InputStreamReader(fis, "BIG5"));

      while (true)
      {
        String line = br.readLine();
        if (line == null) {
          br.close();
          fis.close();
          break;
        }
        sb.append(line);
        sb.append("\n");
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return sb.toString();
  }

  /**
   * Closing the reader also closes the caller's stream; I/O errors are ignored and the partial
   * text is returned.
   */
  public static String readBig5Stream(InputStream fis)
  {
    StringBuilder sb = new StringBuilder();
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(fis, "BIG5"));

      while (true)
      {
        String line = br.readLine();
        if (line == null) {
          br.close();
          break;
        }
        sb.append(line);
        sb.append("\n");
      }
    }
    catch (IOException ex) {
    }
    return sb.toString();
  }

  /**
   * Returns one element per line without terminators, or null if the file cannot be opened or
   * read; an empty file gives an empty array.
   */
  public static String[] readBig5String(String filename)
  {
    String str[] = null;
    try {
      FileInputStream fis = new FileInputStream(new File(filename));
      BufferedReader br = new BufferedReader(new InputStreamReader(fis, "BIG5"));

      ArrayList list = new ArrayList();

      while (true) {
        String tmpStr = br.readLine();
        if (tmpStr == null) {
          break;
        }
        list.add(tmpStr);
      }

      br.close();
      fis.close();

      str = new String[list.size()];
      str = (String[])list.toArray(str);
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return str;
  }

  /**
   * Decodes the stream as UTF-8 and closes it at the end; an I/O error returns null.
   */
  public static String[] readLine(InputStream fis)
  {
    String str[] = null;
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

      ArrayList list = new ArrayList();

      while (true) {
        String tmpStr = br.readLine();
        if (tmpStr == null) {
          break;
        }
        int index = 0;
        if (tmpStr.startsWith("\ufeff")) {
          index++;
          tmpStr = tmpStr.substring(index);
        }
        list.add(tmpStr);
      }

      br.close();

      str = new String[list.size()];
      str = (String[])list.toArray(str);
    }
    catch (IOException ex) {
    }
    return str;
  }

  /**
   * Opens the file itself; a null name returns null before touching the disk, and a missing file
   * also gives null.
   */
  public static String[] readLine(String filename) {
    String str[] = null;

    if (filename == null) {
      return null;
    }
    try {
      FileInputStream fis = new FileInputStream(new File(filename));
      BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

      ArrayList list = new ArrayList();

      while (true) {
        String tmpStr = br.readLine();
        if (tmpStr == null) {
          break;
        }
        int index = 0;
        if (tmpStr.startsWith("\ufeff")) {
          index++;
          tmpStr = tmpStr.substring(index);
        }
        list.add(tmpStr);
      }

      br.close();
      fis.close();

      str = new String[list.size()];
      str = (String[])list.toArray(str);
    }
    catch (IOException ex) {
    }
    return str;
  }

  /**
   * Writes the strings back to back with no separator, so callers must supply their own line ends;
   * any existing content is replaced.
   */
  public static boolean writeBig5String(String filename, String s[])
  {
    boolean isWritten = false;

    try
    {
      FileOutputStream fos = new FileOutputStream(new File(filename));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "BIG5"));

      for (int i = 0; i < s.length; i++) {
        bw.write(s[i]);
      }
      bw.close();
      fos.close();

      isWritten = true;
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return isWritten;
  }

  /**
   * Appends \r\n after every element, including the last; characters Big5 cannot represent are
   * replaced by the encoder.
   */
  public static boolean writeBig5StringArray(String filename, String s[])
  {
    boolean isWritten = false;

    try
    {
      FileOutputStream fos = new FileOutputStream(new File(filename));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "BIG5"));

      for (int i = 0; i < s.length; i++)
        bw.write(s[i] + "\r\n");
      bw.close();
      fos.close();

      isWritten = true;
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return isWritten;
  }

  /**
   * Replaces the file with the string in UTF-8 without a byte order mark; a failure is printed and
   * returns false.
   */
  public static boolean writeFile(String filename, String str)
  {
    boolean isWritten = false;

    try
    {
      FileOutputStream fos = new FileOutputStream(new File(filename));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
      bw.write(str);
      bw.close();
      fos.close();

      isWritten = true;
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return isWritten;
  }

  /**
   * Same layout as writeBig5StringArray but in UTF-8, and errors are dropped without printing.
   */
  public static boolean writeLine(String filename, String s[])
  {
    boolean isWritten = false;

    try
    {
      FileOutputStream fos = new FileOutputStream(new File(filename));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

      for (int i = 0; i < s.length; i++)
        bw.write(s[i] + "\r\n");
      bw.close();
      fos.close();

      isWritten = true;
    }
    catch (IOException ex) {
    }
    return isWritten;
  }

  /**
   * Joins with \n instead of \r\n and delegates to writeFile; a null array throws inside the try
   * and yields false.
   */
  public static boolean writeLine2(String filename, String s[])
  {
    try
    {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < s.length; i++) {
        sb.append(s[i] + "\n");
      }
      String str = sb.toString();
      return writeFile(filename, str);
    }
    catch (Exception ex) {
    }
    return false;
  }
}
