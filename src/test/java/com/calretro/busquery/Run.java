package com.calretro.busquery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

// Test helpers: a tool's stdout, small data folders, the stand-in server
public class Run {
	private static int standInPort = 0;

	// starts the stand-in server once and points every address at it
	public static synchronized void standIn() throws Exception {
		if (standInPort == 0)
			standInPort = standin.StandInServer.start(0, new File("stubs")).getAddress().getPort();
		System.setProperty("BUSQUERY_SERVER", "http://127.0.0.1:" + standInPort);
	}

	public interface Tool { void run() throws Exception; }

	public static String stdout(Tool tool) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			tool.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}

	// files given as name, content, name, content...
	public static String folder(String... namesAndContents) throws Exception {
		File dir = Files.createTempDirectory("busquery").toFile();
		for (int i = 0; i < namesAndContents.length; i += 2)
			Files.writeString(new File(dir, namesAndContents[i]).toPath(), namesAndContents[i + 1]);
		return dir.getPath();
	}
}
