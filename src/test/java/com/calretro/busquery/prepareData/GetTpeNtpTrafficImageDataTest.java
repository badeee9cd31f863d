/*
 * Runs GetTpeNtpTrafficImageData, both as a separate process and by direct calls, to check that it
 * zips data files, uploads only archives that differ from the server's copies, detects changed or
 * added inputs and downloads over HTTP through redirects. Uploaded files land under
 * stubs/ftp/upload. RAW is the app's raw resource folder holding the source CSV files that the
 * archives are compared against.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.*;

import com.calretro.busquery.Run;
import com.calretro.busquery.util.FileUtil;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;

public class GetTpeNtpTrafficImageDataTest {
	static final String RAW = "BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/";

	@Test
	public void zipsAndUploadsOnlyWhatTheServerLacks() throws Exception {
		Run.standIn();
		// Emptying the upload folder makes the first run find nothing on the server, so every
		// archive is uploaded and the "Uploading" lines appear.
		FileUtil.delete("stubs/ftp/upload", true);
		String out = Run.uploadTrafficData();
		assertTrue(out, out.contains("Upload to ftp.host3.example.com,busquery3\nUploading trafficimage.zip\nUploading trafficimage.zip.version\n"));
		assertTrue(out, out.contains("Uploading motcbikeimage.zip\n"));
		String stored = "stubs/ftp/upload/ftp.host2.example.com/public_html/DownloadBusData/";
		assertEquals(FileUtil.read("tools/run/trafficimage.zip.version", "UTF-8"), FileUtil.read(stored + "trafficimage.zip.version", "UTF-8"));
		// Fetches the uploaded trafficimage.zip back into tmpUpload/check so its CSV can be
		// compared with the source file.
		assertTrue(BusDataClient.downloadRemoteFile("DownloadBusDatazz*trafficimage.zip", "tmpUpload/check", true, ".csv", 5000));
		assertEquals(FileUtil.read(RAW + "tpentptrafficimage.csv", "UTF-8"), FileUtil.read("tmpUpload/check/tpentptrafficimage.csv", "UTF-8"));

		// A second run with unchanged inputs finds each archive equal to the server copy, so it
		// uploads nothing and prints only these two lines.
		out = Run.uploadTrafficData();
		assertEquals("No upload for same as server file: trafficimage.zip\nNo upload for same as server file: motcbikeimage.zip\n", out);
	}

	@Test
	public void aChangedOrNewFileIsModified() throws Exception {
		Run.standIn();
		// Uploads first only when no earlier run left motcbikeimage.zip on the server, so the test
		// works alone or after the one above.
		if (!new File("stubs/ftp/upload/ftp.host1.example.com/public_html/DownloadBusData/motcbikeimage.zip").exists())
			Run.uploadTrafficData();
		// The same input as was zipped is not modified; different content or an extra file makes
		// it modified.
		assertFalse(GetTpeNtpTrafficImageData.isFileModified("motcbikeimage.zip", new ArrayList<String>(Arrays.asList(RAW + "motcbike.csv"))));
		String changed = Run.folder("motcbike.csv", "1001,0,0\n") + "/motcbike.csv";
		assertTrue(GetTpeNtpTrafficImageData.isFileModified("motcbikeimage.zip", new ArrayList<String>(Arrays.asList(changed))));
		String added = Run.folder("toilet.csv", "t,0,0\n") + "/toilet.csv";
		assertTrue(GetTpeNtpTrafficImageData.isFileModified("motcbikeimage.zip", new ArrayList<String>(Arrays.asList(RAW + "motcbike.csv", added))));
	}

	// a redirect the connection leaves to the caller (as from http to https) is followed to its Location; a failed
	// https download is no download
	@Test(timeout = 20000)
	public void aRedirectIsFollowedAndAFailedDownloadReported() throws Exception {
		// /old answers 302 with a Location of /new, which serves the CSV body.
		String base = Run.serve(Map.of("/old", "Location: /new", "/new", "1001,0,0\n"));
		// The setting is static and global, so turning off automatic following here makes the
		// downloader handle the 302 itself, and the finally block restores it.
		HttpURLConnection.setFollowRedirects(false);
		try {
			String file = Run.folder() + "/cctv.csv";
			assertTrue(new GetTpeNtpTrafficImageData().downloadBusInfoInside(base + "/old", file));
			assertEquals("1001,0,0\n", FileUtil.read(file, "UTF-8"));
		} finally {
			HttpURLConnection.setFollowRedirects(true);
		}
		// Binding port 0 and closing the socket yields a port with nothing listening, so the https
		// download below cannot connect and must return false.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertFalse(new GetTpeNtpTrafficImageData().downloadBusInfoInside("https://127.0.0.1:" + closed + "/cctv.xml", Run.folder() + "/cctv.xml"));
	}
}
