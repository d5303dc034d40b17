package com.alvero.mobile.wisbook.pdf;

import android.graphics.RectF;

/** A search hit: the text, the 1-based page (left page in two-page mode) and the hit rectangles in page
 * units. The one current result is kept for the page views, which draw its hits on their page. */
public class SearchTaskResult {
	public final String text;
	public final int pageNumber;
	public final RectF[] hits;
	private static SearchTaskResult _current = null;

	public SearchTaskResult(String text, int pageNumber, RectF[] hits) {
		this.text = text;
		this.pageNumber = pageNumber;
		this.hits = hits;
	}

	public static SearchTaskResult get() {
		return _current;
	}

	public static void set(SearchTaskResult r) {
		_current = r;
	}
}
