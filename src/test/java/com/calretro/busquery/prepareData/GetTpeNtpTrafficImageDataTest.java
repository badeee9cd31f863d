package com.calretro.busquery.prepareData;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import com.calretro.busquery.util.FileUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class GetTpeNtpTrafficImageDataTest {
	static final String RAW = "BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/";

	// as a user runs it, from tools/run
	private static String runFromToolsRun() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator
				+ FileUtil.read("target/classpath.txt", "UTF-8").trim(), "com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData");
		builder.directory(new File("tools/run")).redirectErrorStream(true).environment().put("BUSQUERY_SERVER", System.getProperty("BUSQUERY_SERVER"));
		Process process = builder.start();
		String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
		process.waitFor();
		return out;
	}

	@Test
	public void zipsAndUploadsOnlyWhatTheServerLacks() throws Exception {
		Run.standIn();
		FileUtil.delete("stubs/ftp/upload", true);
		String out = runFromToolsRun();
		assertTrue(out, out.contains("Upload to ftp.host3.example.com,busquery3\nUploading trafficimage.zip\nUploading trafficimage.zip.version\n"));
		assertTrue(out, out.contains("Uploading motcbikeimage.zip\n"));
		String stored = "stubs/ftp/upload/ftp.host2.example.com/public_html/DownloadBusData/";
		assertEquals(FileUtil.read("tools/run/trafficimage.zip.version", "UTF-8"), FileUtil.read(stored + "trafficimage.zip.version", "UTF-8"));
		assertTrue(BusDataClient.downloadRemoteFile("DownloadBusDatazz*trafficimage.zip", "tmpUpload/check", true, ".csv", 5000));
		assertEquals(FileUtil.read(RAW + "tpentptrafficimage.csv", "UTF-8"), FileUtil.read("tmpUpload/check/tpentptrafficimage.csv", "UTF-8"));

		out = runFromToolsRun();
		assertEquals("No upload for same as server file: trafficimage.zip\nNo upload for same as server file: motcbikeimage.zip\n", out);
	}

	@Test
	public void aChangedOrNewFileIsModified() throws Exception {
		Run.standIn();
		if (!new File("stubs/ftp/upload/ftp.host1.example.com/public_html/DownloadBusData/motcbikeimage.zip").exists())
			runFromToolsRun();
		assertFalse(GetTpeNtpTrafficImageData.isFileModified("motcbikeimage.zip", new ArrayList<String>(Arrays.asList(RAW + "motcbike.csv"))));
		String changed = Run.folder("motcbike.csv", "1001,0,0\n") + "/motcbike.csv";
		assertTrue(GetTpeNtpTrafficImageData.isFileModified("motcbikeimage.zip", new ArrayList<String>(Arrays.asList(changed))));
		String added = Run.folder("toilet.csv", "t,0,0\n") + "/toilet.csv";
		assertTrue(GetTpeNtpTrafficImageData.isFileModified("motcbikeimage.zip", new ArrayList<String>(Arrays.asList(RAW + "motcbike.csv", added))));
	}
}
