package com.alvero.mobile.wisbook.zip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a zip stream entry by entry. Entry names are decoded in the given charset, except those
 * whose entry is flagged UTF-8 (general purpose bit 11), which are read as UTF-8.
 */
public class ZipInputStream extends java.util.zip.ZipInputStream {

	public ZipInputStream(InputStream in, String charsetName) {
		super(in, Charset.forName(charsetName));
	}

	/**
	 * Returns null past the last entry.
	 */
	@Override
	public ZipEntry getNextEntry() throws IOException {
		return (ZipEntry) super.getNextEntry();
	}

	@Override
	protected java.util.zip.ZipEntry createZipEntry(String name) {
		return new ZipEntry(name);
	}
}
