/* Stand-in for MuPDF's MuPDFCore, the outside PDF renderer whose native half is lib2pdf.so: it hands
 * the work on to Apache PDFBox. Pages are 0-based; sizes and search hits are in page units (points,
 * origin at the page's top left). One document serves the UI thread and the search task, so every
 * call that reads it holds the lock. */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {
	private final PDDocument _doc;
	private final PDFRenderer _renderer;

	public MuPDFCore(String path) throws IOException {
		// Read whole: a file channel would be closed for good when PDFActivity's search task is
		// cancelled with an interrupt while it reads.
		_doc = Loader.loadPDF(Files.readAllBytes(new File(path).toPath()));
		_renderer = new PDFRenderer(_doc);
	}

	public synchronized int countPages() {
		return _doc.getNumberOfPages();
	}

	/** The page's size as shown (crop box, turned by the page's rotation); a new PointF each call. */
	public synchronized PointF getPageSize(int page) {
		PDPage p = _doc.getPage(page);
		PDRectangle box = p.getCropBox();
		if (p.getRotation() % 180 != 0) return new PointF(box.getHeight(), box.getWidth());
		return new PointF(box.getWidth(), box.getHeight());
	}

	/** Draws the page scaled to pageW x pageH; the part at (patchX, patchY) of size patchW x patchH
	 * goes to the bitmap's top left. Offsets may be negative; pixels outside the page stay as they are. */
	public synchronized void drawPage(int page, Bitmap bitmap, int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH) {
		int x0 = Math.max(0, -patchX), y0 = Math.max(0, -patchY);
		int x1 = Math.min(Math.min(patchW, bitmap.getWidth()), pageW - patchX);
		int y1 = Math.min(Math.min(patchH, bitmap.getHeight()), pageH - patchY);
		if (x1 <= x0 || y1 <= y0) return;
		int w = x1 - x0, h = y1 - y0;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setBackground(Color.WHITE);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.translate(-(patchX + x0), -(patchY + y0));
			PointF size = getPageSize(page);
			_renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
		} catch (IOException e) {
			return;
		} finally {
			g.dispose();
		}
		int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
		bitmap.setPixels(pixels, 0, w, x0, y0, w, h);
	}

	/** Where text occurs on the page, case ignored: one rectangle per hit and line, in page units. */
	public synchronized RectF[] searchPage(int page, String text) {
		final StringBuilder chars = new StringBuilder();
		final List<TextPosition> positions = new ArrayList<TextPosition>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String s, List<TextPosition> list) {
					for (TextPosition tp : list) {
						String u = tp.getUnicode();
						for (int i = 0; i < u.length(); i++) {
							chars.append(u.charAt(i));
							positions.add(tp);
						}
					}
				}
				@Override
				protected void writeWordSeparator() {
					chars.append(' ');
					positions.add(null);
				}
				@Override
				protected void writeLineSeparator() {
					writeWordSeparator();
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(page + 1);
			stripper.setEndPage(page + 1);
			stripper.getText(_doc);
		} catch (IOException e) {
			return new RectF[0];
		}
		String hay = chars.toString();
		int n = text.length();
		List<RectF> hits = new ArrayList<RectF>();
		for (int at = 0; n > 0 && at + n <= hay.length(); at++) {
			if (!hay.regionMatches(true, at, text, 0, n)) continue;
			RectF r = null;
			for (int i = at; i < at + n; i++) {
				TextPosition tp = positions.get(i);
				if (tp == null) continue;
				RectF c = new RectF(tp.getX(), tp.getY() - tp.getHeight(), tp.getX() + tp.getWidth(), tp.getY());
				if (r != null && c.top >= r.bottom) {
					hits.add(r);
					r = null;
				}
				if (r == null) r = c;
				else r.union(c);
			}
			if (r != null) hits.add(r);
			at += n - 1;
		}
		return hits.toArray(new RectF[hits.size()]);
	}

	public synchronized boolean hasOutline() {
		PDDocumentOutline outline = _doc.getDocumentCatalog().getDocumentOutline();
		return outline != null && outline.getFirstChild() != null;
	}

	/** The outline's entries in document order, each with its depth. */
	public synchronized OutlineItem[] getOutline() {
		List<OutlineItem> items = new ArrayList<OutlineItem>();
		PDDocumentOutline outline = _doc.getDocumentCatalog().getDocumentOutline();
		if (outline != null) addItems(items, outline.children(), 0);
		return items.toArray(new OutlineItem[items.size()]);
	}

	private void addItems(List<OutlineItem> items, Iterable<PDOutlineItem> children, int level) {
		for (PDOutlineItem item : children) {
			int page = -1;
			try {
				PDPage p = item.findDestinationPage(_doc);
				if (p != null) page = _doc.getPages().indexOf(p);
			} catch (IOException e) {}
			items.add(new OutlineItem(level, item.getTitle(), page));
			addItems(items, item.children(), level + 1);
		}
	}

	public synchronized void onDestroy() {
		try {
			_doc.close();
		} catch (IOException e) {}
	}
}
