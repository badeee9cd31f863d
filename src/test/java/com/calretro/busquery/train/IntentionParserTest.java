/*
 * Checks that IntentionParser takes departure time, stations, train class and the matched sentence
 * from Chinese requests, both through its demo main and by direct calls. Station data comes from
 * GetTRAInfo through the server started by Run.standIn. Relative days are checked against
 * LocalDate.now(), so the assertions hold on any day the test runs.
 */
package com.calretro.busquery.train;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class IntentionParserTest {
	@BeforeClass
	public static void standIn() throws Exception {
		Run.standIn();
	}

	@Test
	public void mainParsesTheDemoSentences() throws Exception {
		String out = Run.stdout(() -> IntentionParser.main(new String[0]));
		// Taken inside the test so that the lines for tomorrow and next Tuesday match the day main
		// ran.
		LocalDate today = LocalDate.now();
		assertTrue(out, out.contains("Time:\nFrom:臺北\nTo:福隆\nTrainClass:\nMatchedSence:台北到福隆\n"));
		assertTrue(out, out.contains("Time:" + today.plusDays(1) + " 00:00\nFrom:臺北\nTo:臺南\nTrainClass:復興號\n"));
		assertTrue(out, out.contains("Time:" + today.with(DayOfWeek.TUESDAY).plusWeeks(1) + " 00:00\nFrom:基隆\nTo:瑞芳\n"));
		// The misspelled 雞龍 still resolves to the station 基隆.
		assertTrue(out, out.contains("From:基隆\nTo:\nTrainClass:\nMatchedSence:雞龍\n"));
		assertTrue(out, out.endsWith("From:\nTo:臺北\nTrainClass:\nMatchedSence:明天到台北\n"));
	}

	@Test
	public void synonymsMisspellingsClassesAndTheFullestSentence() {
		// The station list must be loaded before parsing; readFile then reads tmp/synonymtra.txt,
		// which has to exist at that point.
		GetTRAInfo.getBasicTrainInfo("Zh_tw");
		SynonymProcess synonyms = new SynonymProcess();
		synonyms.readFile("tmp/synonymtra.txt");
		IntentionParser parser = new IntentionParser();
		// Of the two sentences, the one giving stations and class is chosen; 北車 and 福容 resolve to
		// full station names, and 自強 to 自強號.
		TrainInfo info = parser.parseSentence(synonyms, new ArrayList<String>(Arrays.asList("瑞方", "從北車到福容的自強")));
		assertEquals("臺北", info.fromStation);
		assertEquals("福隆", info.toStation);
		assertEquals("自強號", info.trainClass);
		assertEquals("從北車到福容的自強", info.matchedSentence);
		TrainInfo none = parser.parseSentence(synonyms, new ArrayList<String>(Arrays.asList("今天天氣很好")));
		// With nothing found, the fields are empty strings rather than null.
		assertEquals("", none.fromStation + none.toStation + none.trainClass);
	}
}
