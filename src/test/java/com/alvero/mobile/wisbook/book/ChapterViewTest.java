package com.alvero.mobile.wisbook.book;

import static org.junit.Assert.assertEquals;

import android.text.Layout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the reader cuts a chapter's laid-out lines into pages and finds a page again. */
@RunWith(RobolectricTestRunner.class)
public class ChapterViewTest {

	/** 25 lines laid out 300 px wide; the page height holds exactly 10 of them. */
	private ChapterView lines(int n) {
		ChapterView v = new ChapterView(RuntimeEnvironment.getApplication());
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++) sb.append(i == 1 ? "" : "\n").append("Line ").append(i);
		v.setText(sb);
		v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		v.layout(0, 0, 300, v.getMeasuredHeight());
		return v;
	}

	private static String first(CharSequence page) {
		String s = page.toString();
		return s.indexOf('\n') < 0 ? s : s.substring(0, s.indexOf('\n'));
	}

	@Test
	public void pagesHoldTheWholeLinesThatFitTheHeight() {
		ChapterView v = lines(25);
		Layout lo = v.getLayout();
		v.calcPageNoAndRows(lo.getLineTop(10));
		assertEquals(3, v.getPageCount());
		assertEquals(1, v.getPageNo());
		assertEquals("Line 1", first(v.getPageText(1)));
		assertEquals(10, v.getPageText(1).toString().split("\n").length);
		assertEquals("Line 11", first(v.getPageText(2)));
		assertEquals("Line 21", first(v.getPageText(3)));
		assertEquals(lo.getLineStart(20), v.getCaret()); // a page shown marks where reading is
		// One pixel less and the tenth line no longer fits.
		v.calcPageNoAndRows(lo.getLineTop(10) - 1);
		assertEquals("Line 10", first(v.getPageText(2)));
		assertEquals(3, v.getPageCount());
		// A single line is one page.
		v = lines(1);
		v.calcPageNoAndRows(v.getLayout().getLineTop(1));
		assertEquals(1, v.getPageCount());
		assertEquals("Line 1", v.getPageText(1).toString());
	}

	@Test
	public void theCaretPicksThePageAndTwoPagesKeepAnOddLeftPage() {
		ChapterView v = lines(45);
		int h = v.getLayout().getLineTop(10);
		v.setCaret(v.getLayout().getLineStart(14));
		v.calcPageNoAndRows(h);
		assertEquals(2, v.getPageNo());
		v.setCaret(999999); // the end: the last page
		v.calcPageNoAndRows(h);
		assertEquals(5, v.getPageNo());
		assertEquals(-1, v.getNextPage());
		assertEquals(4, v.getLastPage());

		v.setPageMode(2);
		v.setCaret(v.getLayout().getLineStart(14));
		v.calcPageNoAndRows(h);
		assertEquals(1, v.getPageNo()); // page 2 is shown on the right of page 1
		assertEquals(2, v.getCursorPageNo());
		assertEquals(-1, v.getLastPage());
		assertEquals(3, v.getNextPage());
		assertEquals(5, v.getNextPage());
		assertEquals(-1, v.getNextPage()); // 5 is the last, alone on the left
		v.setPageNo(4);
		assertEquals(3, v.getPageNo());
		v.setPageNo(99);
		assertEquals(5, v.getPageNo());
		v.setPageNo(0);
		assertEquals(1, v.getPageNo());
	}
}
