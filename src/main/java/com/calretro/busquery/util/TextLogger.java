/*
 * Appends one line per call to a fixed path, optionally prefixed with the local time and echoed to
 * standard output.
 */
package com.calretro.busquery.util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

// Appends log lines to one text file (UTF-8)
public class TextLogger {
	private String filePath;

	public TextLogger(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * synchronized keeps lines from concurrent callers of one logger whole. The file is reopened
	 * in append mode on every call, and write errors are swallowed.
	 */
	public synchronized void logMessage(boolean printToConsole, boolean addTime, String text) {
		// For example, "14:03:07.251 started".
		String line = addTime ? new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text : text;
		if (printToConsole)
			System.out.println(line);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(filePath, true), "UTF-8")) {
			writer.write(line + "\n");
		} catch (Exception ex) {
		}
	}
}
