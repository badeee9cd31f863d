/*
 * Checks RouteDataDiff, which compares an old and a new data folder file by file and writes a diff
 * folder with a valid flag, and whether the diff merged back onto the old folder gives the new
 * one. generateDiff writes the diff with valid "0"; generateAndMarkValid then writes stop_merge
 * and returns whether the merge matches, and isValidDir reads the result. The merge test also
 * loads old plus diff through ReadBusInfoDB to show that the reader applies the diff on its own.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

public class RouteDataDiffTest {
	/**
	 * Both stop folders share these locations, so only the stop file differs between them.
	 */
	static final String LOCATIONS = "tpe50001,121.5170,台北車站,25.0478,Taipei Main Station@N,中正區\ntpe50002,121.5645,市政府,25.0410,Taipei City Hall@_,信義區\n";

	@Test
	public void mainWritesTheDiffTheMergeAndTheValidFlag() throws Exception {
		String out = Run.stdout(() -> RouteDataDiff.main(new String[0]));
		// Counts for the citydb data that main compares.
		assertTrue(out, out.contains("stop added: 5 deleted: 3\n"));
		assertTrue(out, out.contains("true\n"));
		assertTrue(out, out.endsWith("環狀線 tpe10003\n"));
		assertEquals("1", FileUtil.read("citydb_diff/busdb/valid", "UTF-8"));
		// Compared as sets because the merge need not keep line order.
		assertEquals(new HashSet<>(Arrays.asList(FileUtil.readLine("citydbToday/busdb/stop"))),
				new HashSet<>(Arrays.asList(FileUtil.readLine("citydb_diff/busdb/stop_merge"))));
	}

	@Test
	public void changedSequenceAddedAndDeletedLinesMergeBack() throws Exception {
		String old = Run.folder("stop", "0,1,tpe1,11,tpe50001\n0,2,tpe1,12,tpe50002\n1,1,tpe1,13,tpe50002\n", "stoplocation", LOCATIONS);
		// From old to now: stop 11 is unchanged, 12 moves from sequence 2 to 3, 13 in direction 1
		// is dropped, and 14 is added.
		String now = Run.folder("stop", "0,1,tpe1,11,tpe50001\n0,3,tpe1,12,tpe50002\n0,2,tpe1,14,tpe50001\n", "stoplocation", LOCATIONS);
		String diff = Run.folder();
		RouteDataDiff.generateDiff(old, now, diff);
		String[] stopDiff = FileUtil.readLine(diff + "/stop");
		// The added line comes first; the other two asserted lines are the markers the reader
		// parses for the changed and deleted lines.
		assertEquals("0,2,tpe1,14,tpe50001", stopDiff[0]);
		assertEquals("$0000013", stopDiff[1]);
		assertEquals("-2-", stopDiff[stopDiff.length - 1]);
		// generateDiff alone leaves the diff marked not valid.
		assertEquals("0", FileUtil.read(diff + "/valid", "UTF-8"));

		assertTrue(RouteDataDiff.generateAndMarkValid(old, diff));
		assertTrue(RouteDataDiff.isValidDir(diff));
		assertEquals(new HashSet<>(Arrays.asList(FileUtil.readLine(now + "/stop"))), new HashSet<>(Arrays.asList(FileUtil.readLine(diff + "/stop_merge"))));

		// the city DB reads the same result from the base and the diff, with or without the merged file
		for (int pass = 0; pass < 2; pass++) {
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			// The first pass reads with stop_merge present; the second runs after it is deleted
			// below.
			assertTrue(ReadBusInfoDB.initialize(old + ";" + diff, "Zh_tw"));
			// Stops come back in sequence order: 11 at 1, 14 at 2, 12 at 3.
			assertEquals(Arrays.asList("11", "14", "12"), ReadStopInfo.getStopInfoByRouteId("tpe1").stream().map(s -> ((StopInfo) s).stopId).toList());
			new File(diff + "/stop_merge").delete();
		}
	}

	@Test
	public void aTargetThatNoLongerMatchesTheDiffIsNotValid() throws Exception {
		String old = Run.folder("route", "a\nb\n");
		String diff = Run.folder();
		RouteDataDiff.generateDiff(old, Run.folder("route", "a\nc\n"), diff);
		// Changing the base after the diff was made means merging no longer gives the target, so
		// validation fails.
		FileUtil.writeFile(old + "/route", "a\nB\n");
		assertFalse(RouteDataDiff.generateAndMarkValid(old, diff));
		assertFalse(RouteDataDiff.isValidDir(diff));
	}

	// a file the old data set lacks: all its lines are added
	@Test
	public void aNewFileIsAllAdded() throws Exception {
		String now = Run.folder("stop", "0,1,tpe1,11,tpe50001\n0,2,tpe1,12,tpe50002\n", "stoplocation", LOCATIONS);
		String diff = Run.folder();
		RouteDataDiff.generateDiff(Run.folder("stoplocation", LOCATIONS), now, diff);
		// Every line of the new file is added, followed by a "-" line that lists no deletions.
		assertEquals(Arrays.asList("0,1,tpe1,11,tpe50001", "0,2,tpe1,12,tpe50002", "-"), Arrays.asList(FileUtil.readLine(diff + "/stop")));
	}
}
