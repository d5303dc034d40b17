package com.alvero.mobile.wisbook.zip;

/**
 * One entry of a ZipInputStream. getSize() is -1 while the size is not known yet (the entry's
 * sizes follow its data).
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(String name) {
		super(name);
	}

	/**
	 * A folder's name ends with '/' or '\'.
	 */
	@Override
	public boolean isDirectory() {
		return super.isDirectory() || getName().endsWith("\\");
	}
}
