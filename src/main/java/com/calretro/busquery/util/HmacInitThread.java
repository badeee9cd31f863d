package com.calretro.busquery.util;

import javax.crypto.Mac;

// Prepares the HmacSHA1 engine off the caller's thread; macReady is set even on failure so no one waits forever
public class HmacInitThread extends Thread {
	@Override
	public void run() {
		try {
			HMAC_SHA1.macEngine = Mac.getInstance("HmacSHA1");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		HMAC_SHA1.macReady = true;
	}
}
