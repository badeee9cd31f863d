/*
 * Runs two command-line tools of the train package and checks what they produce: the ticket-info
 * tool's printed text, captured with Run.stdout, plus a null result for an unknown language code,
 * and the station list the importer writes, read back from its CSV.
 */
package com.calretro.busquery.train;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import com.calretro.busquery.util.FileUtil;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

public class TrainToolsTest {
	@Test
	public void getTRAOrderInfoPrintsTheTicketInfo() throws Exception {
		Run.standIn();
		String out = Run.stdout(() -> GetTRAOrderInfo.main(new String[0]));
		// The expected station list is in alphabetical order, and startsWith also fixes the order
		// of the Stations line before the Order line.
		assertTrue(out, out.startsWith("Stations:[Banqiao, Fulong, Keelung, Ruifang, Songshan, Taichung, Tainan, Taipei]\nOrder:https://"));
		assertTrue(out, out.contains("tip121/query?lang=EN_US\n"));
		// a language the backend does not know gives no info
		assertNull(GetTRAOrderInfo.getTrainTicketInfo("XX_YY"));
	}

	@Test
	public void trainDbImporterWritesTheStationListOfWholeLines() throws Exception {
		// The CSV is deleted first so the assertion can only pass on a file the importer has just
		// written; the result of delete is ignored, so a missing file does not fail the test.
		new java.io.File("IndiaTrain/indiatrainstationlist.csv").delete();
		TrainDbImporter.main(new String[0]);
		// the last line lacks a field: BELGAUM is not listed
		assertEquals(new HashSet<>(Arrays.asList("SWV,SAWANTWADI R", "THVM,THIVIM", "KRMI,KARMALI", "MAO,MADGOAN JN.", "LOL,LONDA JN")),
				new HashSet<>(Arrays.asList(FileUtil.readLine("IndiaTrain/indiatrainstationlist.csv"))));
	}
}
