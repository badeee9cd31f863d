/*
 * Runs perl scripts, mainly ftp.pl, as child processes and turns their results into a string or
 * JSON array. Each runner reads the child's standard output to its end, then echoes its standard
 * error to the console, then waits for the exit code. runFtpCommand relies on the script leaving
 * its JSON in tmp.txt in the working directory, so every call uses that same file.
 */
package com.calretro.busquery.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class PerlFtpRunner
{
  // Returns the script's exit code, or the last output line read if it fails
  public static String runFtpScript(String hostInfo, String file, String remoteDir)
  {
    String str = null;
    try
    {
      // exec splits the command on whitespace, so an argument containing a space becomes two
      // arguments.
      String runningCommand = "perl ftp.pl " + hostInfo + " " + file + " " + remoteDir;

  
      Process p = Runtime.getRuntime().exec(runningCommand);

      BufferedReader stdInput = new BufferedReader(new 
        InputStreamReader(p.getInputStream()));

      BufferedReader stdError = new BufferedReader(new 
        InputStreamReader(p.getErrorStream()));

      String output = null;
      // stdout is drained before stderr is read; the kept line survives only if waitFor throws,
      // and null is returned if exec itself fails.
      while ((output = stdInput.readLine()) != null) {
        str = output;
      }
      String err = null;
      while ((err = stdError.readLine()) != null) {
        System.out.println(err);
      }

      int exitVal = p.waitFor();
      str = String.valueOf(exitVal);
    }
    catch (Exception ex)
    {
    }
    return str;
  }

  public static JSONArray fetchHostList() {
    return runFtpCommand("gethost");
  }

  public static JSONArray runFtpCommand(String command)
  {
    JSONArray output = new JSONArray();
    try
    {
      // command becomes the script's first argument, followed by the fixed tmp.txt and 1;
      // fetchHostList passes gethost.
      String runningCommand = "perl ftp.pl " + command + " tmp.txt 1";

  
      Process p = Runtime.getRuntime().exec(runningCommand);

      BufferedReader stdInput = new BufferedReader(new 
        InputStreamReader(p.getInputStream()));

      BufferedReader stdError = new BufferedReader(new 
        InputStreamReader(p.getErrorStream()));

      String out = null;
      // stdout is read only to drain it; the result comes from the file.
      while ((out = stdInput.readLine()) != null) {
      }
      String err = null;
      while ((err = stdError.readLine()) != null) {
        System.out.println(err);
      }

      int exitVal = p.waitFor();

      // the script writes its JSON result to tmp.txt
      String line = FileUtil.read("tmp.txt", "UTF-8");
      // A non-zero exit leaves the empty array, and so does any exception, including file text
      // that is not a JSON array.
      if (exitVal == 0) {
        output = new JSONArray(line);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return output;
  }

  public static void main(String[] args) {
    String diffOutput = runShellCommand("perl difffile.pl diffNew.txt diffOld.txt");
    System.out.println(diffOutput);
    JSONArray output = fetchHostList();
    System.out.println(output);
  }

  /**
   * Output lines are joined without separators, so lines "a" and "b" return "ab"; on error the
   * trace is printed and what was read so far is returned.
   */
  public static String runShellCommand(String runningCommand)
  {
    StringBuilder output = new StringBuilder();
    try
    {
      Process p = Runtime.getRuntime().exec(runningCommand);

      BufferedReader stdInput = new BufferedReader(new 
        InputStreamReader(p.getInputStream()));

      BufferedReader stdError = new BufferedReader(new 
        InputStreamReader(p.getErrorStream()));

      String out = null;
      while ((out = stdInput.readLine()) != null)
        output.append(out);
      String err = null;
      while ((err = stdError.readLine()) != null) {
        System.out.println(err);
      }

      p.waitFor();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return output.toString();
  }
}
