/* Stand-in for MuPDF's OutlineItem, one entry of a PDF's outline as MuPDFCore.getOutline lists it. */
package com.artifex.mupdf;

public class OutlineItem {
	/** depth in the outline tree, 0 for a top entry */
	public final int level;
	public final String title;
	/** 0-based page of the entry's destination, -1 without one */
	public final int page;

	OutlineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}
}
