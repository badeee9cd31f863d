package com.calretro.busquery.prepareData;

import java.io.File;

// Hong Kong Transport Department route data (routes-fares XML, GTFS stops).
// Stand-in members, reached by no job: downloadAll, exportFiles and exportXmlFiles write no files.
public class RouteDataWriter {
	public Object stopIndex = null;

	public void prepareDir(String dir) {
		new File(dir).mkdirs();
	}

	public void downloadAll(String dir) {
	}

	public void exportFiles(String dir, Object stopIndex) {
	}

	public void exportXmlFiles(String dir) {
	}
}
