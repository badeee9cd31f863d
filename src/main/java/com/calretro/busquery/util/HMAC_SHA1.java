/*
 * Produces Base64 HMAC-SHA1 signatures over a date string. One shared Mac instance serves every
 * call, so getSignature serialises its use with lock. Signature first blocks until macReady is
 * true, starting HmacInitThread through init on first use.
 */
package com.calretro.busquery.util;

import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ow2.util.base64.Base64;

public class HMAC_SHA1
{
  static Mac macEngine;
  /**
   * volatile so a value written by another thread is seen by the polling loop in waitForMacInit.
   */
  static volatile boolean macReady = false;
  static boolean initRequested = false;
  static Object lock = new Object();

  public static String Signature(String signatureStr, String appKey) throws SignatureException {
    try {
      waitForMacInit();

      // The key is the UTF-8 bytes of appKey; any failure, a null key included, is rethrown as
      // SignatureException carrying only the message.
      SecretKeySpec sk = new SecretKeySpec(appKey.getBytes("UTF-8"), "HmacSHA1");
      macEngine.init(sk);
      byte[] rawHmac = macEngine.doFinal(signatureStr.getBytes("UTF-8"));

      return new String(Base64.encode(rawHmac));
    }
    catch (Exception e) {
      throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
    }
  }

  /**
   * Formats the current time in GMT with US-English day and month abbreviations, in the layout of
   * an HTTP date header.
   */
  public static String getServerTime() { Calendar cal = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat(
      "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(cal.getTime());
  }

  /**
   * Signs "x-date: " followed by serverTime; on failure it prints the trace and returns an empty
   * string rather than throwing.
   */
  public static String getSignature(String appKey, String serverTime) {
    synchronized (lock) {
      String signDate = "x-date: " + serverTime;
      String auth = "";
      try {
        auth = Signature(signDate, appKey);
      }
      catch (SignatureException e) {
        e.printStackTrace();
      }
      return auth;
    }
  }

  public static void init() {
    initRequested = true;
    HmacInitThread hit = new HmacInitThread();
    hit.start();
  }

  public static void waitForMacInit()
  {
    if (!initRequested) {
      init();
    }
    // Polls every 200 ms with no timeout, so callers block until macReady becomes true; an
    // interrupt is printed and the wait continues.
    while (!macReady)
      try {
        Thread.sleep(200L);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
  }
}
