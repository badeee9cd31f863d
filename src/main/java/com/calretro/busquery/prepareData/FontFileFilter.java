/*
 * Accepts files whose names end in .ttf or .otf, matched without regard to case.
 */
package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FileFilter;

class FontFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(".ttf") || name.endsWith(".otf");
	}
}
