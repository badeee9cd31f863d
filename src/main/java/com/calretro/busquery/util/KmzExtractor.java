package com.calretro.busquery.util;

import com.calretro.busquery.prepareData.BusDataClient;

// A KMZ file (a zipped KML) downloaded and opened
public class KmzExtractor {
	public static boolean downloadFile(String url, String outFile) {
		return BusDataClient.downloadFile(outFile, url, false);
	}

	public static boolean unzip(String zipFile, String destDir) {
		return ZipUtil.unzip(zipFile, destDir, null);
	}
}
