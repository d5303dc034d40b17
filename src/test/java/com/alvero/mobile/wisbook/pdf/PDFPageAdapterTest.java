package com.alvero.mobile.wisbook.pdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.*;
import android.os.Looper;
import android.widget.FrameLayout;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.OutlineItem;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.*;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;

/** The PDF reader's page, search and outline path as PDFActivity and PDFPageAdapter call the renderer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PDFPageAdapterTest {
	@Test
	public void pagesSearchAndOutlineOfAPdf() throws Exception {
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		Context app = RuntimeEnvironment.getApplication();
		File file = new File(app.getCacheDir(), "two.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline toc = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(toc);
			for (String word : new String[] {"Alpha", "Omega", "Notes"}) {
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle(word);
				if (word.equals("Notes")) { toc.addLast(item); break; }
				PDPage page = new PDPage(PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText(); cs.setFont(font, 24); cs.newLineAtOffset(72, 700); cs.showText("Page " + word); cs.endText();
				}
				item.setDestination(new PDPageFitDestination());
				((PDPageFitDestination)item.getDestination()).setPage(page);
				if (toc.getFirstChild() == null) toc.addLast(item); else toc.getFirstChild().addLast(item);
			}
			doc.save(file);
		}
		MuPDFCore core = new MuPDFCore(file.getPath());
		PDFPageAdapter adapter = new PDFPageAdapter(app, core, 1);
		assertEquals(2, adapter.getCount());
		assertEquals("612.0x792.0", core.getPageSize(1).x + "x" + core.getPageSize(1).y);
		// as PDFActivity's search: core pages 0-based, hits in page units from the top left
		assertEquals(0, core.searchPage(0, "omega").length);
		RectF[] hits = core.searchPage(1, "omega");
		assertEquals(1, hits.length);
		float left = 72 + font.getStringWidth("Page ") * 24 / 1000;
		assertEquals(left, hits[0].left, 0.5);
		assertEquals(left + font.getStringWidth("Omega") * 24 / 1000, hits[0].right, 0.5);
		assertEquals(92, hits[0].bottom, 0.5);
		// as MyApp.getChaptersFromPDF reads the outline: level, title, 0-based page (-1: no destination)
		assertTrue(core.hasOutline());
		StringBuilder outline = new StringBuilder();
		for (OutlineItem item : core.getOutline()) outline.append(item.level + ":" + item.title + ":" + item.page + " ");
		assertEquals("0:Alpha:0 1:Omega:1 0:Notes:-1 ", outline.toString());
		// a page view at half size shows the current search result's hit, scaled from page units
		SearchTaskResult.set(new SearchTaskResult("omega", 2, hits));
		FrameLayout parent = new FrameLayout(app);
		parent.layout(0, 0, 306, 396);
		PDFPageView v = (PDFPageView)adapter.getView(2, null, parent);
		v.layout(0, 0, 306, 396);
		Canvas canvas = null; // rendered in the background: wait for it
		for (int i = 0; i < 200 && (i == 0 || shadowOf(canvas).getRectPaintHistoryCount() == 0); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			v.draw(canvas = new Canvas(Bitmap.createBitmap(306, 396, Bitmap.Config.ARGB_8888)));
		}
		assertEquals(1, shadowOf(canvas).getRectPaintHistoryCount());
		assertEquals(hits[0].left / 2, shadowOf(canvas).getDrawnRect(0).left, 0.5);
		assertEquals(hits[0].bottom / 2, shadowOf(canvas).getDrawnRect(0).bottom, 0.5);
		SearchTaskResult.set(null);
		// two-page mode draws page 2 right of page 1: both words' pixels are dark, the margins white
		Bitmap bm = Bitmap.createBitmap(1224, 792, Bitmap.Config.ARGB_8888);
		new PDFPageAdapter(app, core, 2).renderPage(1, bm, 1224, 792, 0, 0, 1224, 792);
		for (int page = 0; page < 2; page++) {
			int dark = 0;
			for (int x = (int)hits[0].left; x < hits[0].right; x++)
				for (int y = (int)hits[0].top; y < hits[0].bottom; y++)
					if ((bm.getPixel(page * 612 + x, y) & 0xFF) < 0x80) dark++;
			assertTrue(dark > 100);
			assertEquals(0xFFFFFFFF, bm.getPixel(page * 612 + 300, 400));
		}
		core.onDestroy();
	}
}
