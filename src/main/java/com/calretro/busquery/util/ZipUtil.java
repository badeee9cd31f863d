/*
 * Packs and unpacks zip archives with the JDK zip classes. Both methods reduce paths to bare file
 * names and return false after printing the stack trace on any error.
 */
package com.calretro.busquery.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	// the files go in flat, under their own names
	public static boolean zipFiles(ArrayList<String> filePaths, String zipFile) {
		// Try-with-resources closes the stream, which finishes the archive even when an entry
		// fails. A partly written zip can be left behind.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String path : filePaths) {
				File file = new File(path);
				// Only the file name is stored, so two paths ending in the same name make
				// putNextEntry throw a duplicate-entry error and the call returns false.
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	// extracts the entries flat into destDir; extFilter: ";"-separated endings to keep (".ttf;.otf"), or null for all
	public static boolean unzip(String zipFile, String destDir, String extFilter) {
		// Created first so the output streams below can create files there. The result of mkdirs
		// is not checked.
		new File(destDir).mkdirs();
		try (ZipFile zip = new ZipFile(zipFile)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				// An entry "a/b/c.ttf" is written as destDir/c.ttf, and later entries with the
				// same name overwrite earlier ones.
				String name = new File(entry.getName()).getName();
				// With ".ttf;.otf", "x.otf" is kept and "x.txt" is skipped. The comparison is
				// case-sensitive.
				if (entry.isDirectory() || (extFilter != null && !java.util.Arrays.stream(extFilter.split(";")).anyMatch(name::endsWith)))
					continue;
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(new File(destDir, name))) {
					in.transferTo(out);
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
