/*
 * Runs PerlFtpRunner.main and checks both parts of its output: a first line naming the zip files
 * added and deleted, then a JSON array of hosts parsed from everything after that line.
 */
package com.calretro.busquery.util;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import org.json.JSONArray;
import org.junit.Test;

public class PerlFtpRunnerTest {
	@Test
	public void mainPrintsTheFileDifferenceAndTheHosts() throws Exception {
		String out = Run.stdout(() -> PerlFtpRunner.main(new String[0]));
		assertTrue(out, out.startsWith("added: toilet.zip, parkinglottpe.zip; deleted: speedcamera.zip\n["));
		// indexOf finds the first newline, so the JSON may run over all the remaining lines.
		JSONArray hosts = new JSONArray(out.substring(out.indexOf('\n') + 1));
		assertEquals(3, hosts.length());
		assertEquals("https://host3.example.com", hosts.getJSONObject(2).getString("domain"));
	}
}
