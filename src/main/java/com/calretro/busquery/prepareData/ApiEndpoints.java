package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.Setting;

import java.util.Random;

// Every address is built here: the scheme prefixes of outside hosts and the list of the backend's servers.
// The setting BUSQUERY_SERVER (e.g. http://127.0.0.1:8800) sends them all to that server instead, the original
// host becoming the first path segment.
public class ApiEndpoints {
	private static String[] hosts = { "https://host1.example.com/", "https://host2.example.com/", "https://host3.example.com/" };
	private static int svrIndex = 0;
	private static Random random = new Random();

	private static String redirect() {
		String server = Setting.get("BUSQUERY_SERVER", null);
		return server == null ? null : server + "/";
	}

	// 0: http, 1: https
	public static String getPrefix(int secure) {
		String server = redirect();
		if (server != null)
			return server;
		return secure == 1 ? "https://" : "http://";
	}

	public static String getSvr() {
		String host = hosts[svrIndex];
		String server = redirect();
		return server == null ? host : server + host.substring(host.indexOf("://") + 3);
	}

	public static void resetHosts(String[] newHosts) {
		if (newHosts != null && newHosts.length > 0) {
			hosts = newHosts;
			svrIndex = 0;
		}
	}

	public static void setSvr(int index) {
		if (index >= 0 && index < hosts.length)
			svrIndex = index;
	}

	public static int getNextSvr() {
		svrIndex = (svrIndex + 1) % hosts.length;
		return svrIndex;
	}

	public static int getRandomSvr() {
		svrIndex = random.nextInt(hosts.length);
		return svrIndex;
	}

	public static int getSvrIndex(String host) {
		for (int i = 0; i < hosts.length; i++) {
			if (hosts[i].contains(host))
				return i;
		}
		return -1;
	}

	public static int getNumHosts() {
		return hosts.length;
	}
}
