/*
 * Exercises BusDataPreparer's timetable HTML output, its XML record reader and its KMB route
 * building. main reads through the server that Run.standIn starts once for the class. The Chinese
 * timetable test loads citydb/bushongkongbus. The KMB test writes JSON input into HKBusDataNew
 * under the working directory and sets the static offline flag; both are undone in a finally block
 * so later tests see neither.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class BusDataPreparerTest {
	/**
	 * Runs once for the class, because the server address is set as a system property and stays
	 * set for every test.
	 */
	@BeforeClass
	public static void standIn() throws Exception {
		Run.standIn();
	}

	@Test
	public void mainPrintsTheFrequencyTimetableOfD13() throws Exception {
		// Run.stdout captures what main prints, so the HTML can be matched as text.
		String out = Run.stdout(() -> BusDataPreparer.main(new String[0]));
		assertTrue(out, out.startsWith("<table class=wikitable><tr><th><b>Service Type: Departure by Frequency</b></th></tr></table>"));
		assertTrue(out, out.contains("<th colspan=2 style=font-size:16px; class=depart>Depart from 觀塘(裕民坊)</th></tr>"
				+ "<tr><th colspan=2 style=background:#90EE90;>Weekday: Mon/Tue/Wed/Thu/Fri</th></tr>"
				+ "<tr><th style=width:15%;>Departure</th><th style=width:30%;>Frequency</th></tr>"
				+ "<tr><td>06:00-09:00</td><td>10min</td></tr><tr><td>09:00-23:30</td><td>15min</td></tr>"
				+ "<tr><th colspan=2 style=background:#90EE90;>Weekday: Sat/Sun</th></tr>"));
		// The second direction is printed too, under its own "Depart from" heading.
		assertTrue(out, out.contains("Depart from 藍田(康華苑)"));
		// a row of an unknown week is left out; the empty note too
		assertFalse(out, out.contains("07:00-23:00"));
		assertTrue(out, out.endsWith("<tr><td>06:20-23:50</td><td>15min</td></tr><tr><th colspan=2><b>Via \"Yue Man Square\"</b></th></tr></tbody></table>\n"));
	}

	@Test
	public void fixedTimetableInChineseAndTheRawSchedule() {
		ReadBusInfoDB.initialize("citydb/bushongkongbus", "Zh_tw");
		// false asks for the HTML table; true, as used below, returns the raw schedule, which
		// starts as a JSON object.
		String html = BusDataPreparer.buildRouteTimetable("Zh_tw", "hkbN216", false);
		assertTrue(html, html.contains("服務時間: 依固定班表發車"));
		assertTrue(html, html.contains("<th colspan=2 style=background:#90EE90;>每星期一二三四五六日</th></tr><tr><th colspan=2 style=width:15%;>發車時間</th>"
				+ "<tr><td>00:30</td><td></td></tr><tr><td>01:30</td><td></td></tr>"));
		assertTrue(BusDataPreparer.buildRouteTimetable("en", "hkbN216", true).startsWith("{"));
		// a route the backend has no schedule for
		assertNull(BusDataPreparer.buildRouteTimetable("en", "hkb999", false));
	}

	// a field present but empty keeps its place, first or last
	@Test
	public void emptyXmlFieldsKeepTheirPlace() throws Exception {
		String dir = Run.folder("ROUTE.xml", "<ROUTE>\n<ROUTE_ID></ROUTE_ID>\n<ROUTE_NAMEC>1A</ROUTE_NAMEC>\n<SPECIAL_TYPE></SPECIAL_TYPE>\n</ROUTE>\n");
		// readXmlRecords takes the file, the record element and a comma-separated field list, and
		// returns one String array per record in field order; an empty first or last field stays
		// "" instead of being dropped.
		assertArrayEquals(new String[] { "", "1A", "" },
				(String[]) new BusDataPreparer().readXmlRecords(dir + "/ROUTE.xml", "ROUTE", "ROUTE_ID,ROUTE_NAMEC,SPECIAL_TYPE").get(0));
	}

	/**
	 * Builds one route.json record for route 1, service type 1, with the given bound and Chinese
	 * and English ends.
	 */
	private static String kmbRoute(String bound, String origin, String originEn, String dest, String destEn) {
		return "{\"route\":\"1\",\"service_type\":\"1\",\"bound\":\"" + bound + "\",\"orig_tc\":\"" + origin + "\",\"orig_en\":\"" + originEn
				+ "\",\"dest_tc\":\"" + dest + "\",\"dest_en\":\"" + destEn + "\"}";
	}

	// the inbound direction listed before the outbound one it reverses: one route, named as the outbound
	@Test
	public void kmbDirectionsThatReverseEachOtherAreOneRoute() throws Exception {
		// buildKmbData reads its input from HKBusDataNew relative to the working directory, so the
		// test creates that folder and removes its files at the end.
		File data = new File("HKBusDataNew");
		data.mkdirs();
		try {
			Files.writeString(new File(data, "route.json").toPath(), "{\"data\":[" + kmbRoute("I", "竹園", "CHUK YUEN", "尖沙咀", "STAR FERRY") + ","
					+ kmbRoute("O", "尖沙咀", "STAR FERRY", "竹園", "CHUK YUEN") + "]}");
			Files.writeString(new File(data, "routestop.json").toPath(), "{\"data\":[{\"route\":\"1\",\"bound\":\"O\",\"service_type\":\"1\",\"seq\":\"1\",\"stop\":\"A1\"}]}");
			Files.writeString(new File(data, "stop.json").toPath(), "{\"data\":[{\"stop\":\"A1\",\"name_tc\":\"尖沙咀碼頭\",\"name_en\":\"STAR FERRY\",\"lat\":\"22.29\",\"long\":\"114.16\"}]}");
			// offline is static, so it is set only for this call and reset in the finally block.
			BusDataPreparer.offline = true;
			String out = Run.folder();
			new BusDataPreparer().buildKmbData(out);
			// The first two fields give destination then origin, as tpe10002 shows in
			// ReadBusInfoDBTest, so "竹園,尖沙咀" is the outbound record's direction; the inbound
			// record adds no second route.
			assertEquals("竹園,尖沙咀,1##九巴,hkbK1_1_01,1##KMB,Chuk Yuen,Star Ferry,1##九巴\n", Files.readString(new File(out, "route").toPath()));
			// One stop line, from the only routestop record, which has bound O.
			assertEquals("0,1,hkbK1_1_01,hkbKA1_0,hkbKA1\n", Files.readString(new File(out, "stop").toPath()));
		} finally {
			// Reset before deleting the files so a failed delete cannot leave the flag set for
			// other tests.
			BusDataPreparer.offline = false;
			for (File file : data.listFiles())
				file.delete();
			data.delete();
		}
	}
}
