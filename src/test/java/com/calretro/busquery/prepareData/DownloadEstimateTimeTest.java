package com.calretro.busquery.prepareData;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;

public class DownloadEstimateTimeTest {
	@Before
	public void standIn() throws Exception {
		Run.standIn();
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
	}

	static StopInfo refreshed(String routeId, int index) {
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		Util.refreshArrivalTime(stops);
		return stops.get(index);
	}

	// each city through its own loader; the stops take the estimates whichever way the loader keys a stop
	@Test
	public void aRouteIsDownloadedByTheLoaderOfItsCity() {
		DownloadEstimateTime download = new DownloadEstimateTime();
		ReadBusInfoDB.initialize("citydb/bushsinchutechpark", "Zh_tw");
		String park = "htp1010|0|園區線@0x135";
		assertTrue(download.downloadArrivalTimeKernel(park, "", false));
		// keyed "htp<stop id>": no more service, then a text for a time
		assertEquals(-3, refreshed(park, 0).estimateTime);
		StopInfo last = refreshed(park, 1);
		assertEquals(-98, last.estimateTime);
		assertEquals("末班已過", last.platform);

		ReadBusInfoDB.initialize("citydb/bussfmuni", "En");
		assertTrue(download.downloadArrivalTimeKernel("sfmN____O_N00", "", false));
		// keyed by the stop id, with the vehicles
		StopInfo first = refreshed("sfmN____O_N00", 0);
		assertEquals(120, first.estimateTime);
		assertEquals("1510<>1511@9@@1512@15", first.plateNum);

		ReadBusInfoDB.initialize("citydb/bushongkongbus", "En");
		assertFalse(download.downloadArrivalTimeKernel("hkbD13", "", false));
		assertEquals(-99, refreshed("hkbD13", 0).estimateTime);
		assertFalse(download.downloadedKeys.contains("hkbD13"));
	}

	@Test
	public void aPausedQueueIsDownloadedOnceResumed() throws Exception {
		ReadBusInfoDB.initialize("citydb/busportland", "En");
		DownloadEstimateTime download = new DownloadEstimateTime();
		download.pauseDownload();
		download.addRouteIdToQueue(ReadStopInfo.getStopInfoByRouteId("ptl100"));
		Thread.sleep(1000);
		assertFalse(download.downloadedKeys.contains("ptl100"));
		download.resumeDownload();
		for (int t = 0; t < 50 && !download.downloadedKeys.contains("ptl100"); t++)
			Thread.sleep(100);
		assertTrue(download.downloadedKeys.contains("ptl100"));
		assertTrue(refreshed("ptl100", 1).estimateTime > 0);
	}
}
