package com.alvero.mobile.wisbook.book;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.host.App;
import com.alvero.mobile.wisbook.pdf.PDFReaderView;
import com.alvero.mobile.wisbook.pdf.SearchTaskResult;
import com.alvero.mobile.wisbook.store.RemoteActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.*;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J16, the PDF reader from the app's start (a PDF on the shelf, the library fetched, paging, outline,
 * search, bookmark, brightness, snapshot), then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PDFActivityTest {

	/** A letter-size PDF, one page per text, each page in the outline under its first word, one level
	 * deeper for each '>' the text starts with; a page whose text has "wide" is twice as wide. */
	static File makePdf(File f, String... texts) throws Exception {
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline toc = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(toc);
			List<PDOutlineNode> levels = new ArrayList<>(List.of(toc));
			for (String text : texts) {
				int level = text.lastIndexOf('>') + 1;
				text = text.substring(level);
				PDPage page = new PDPage(text.contains("wide") ? new PDRectangle(1224, 792) : PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText(); cs.setFont(font, 24); cs.newLineAtOffset(72, 700); cs.showText(text); cs.endText();
				}
				PDPageFitDestination dest = new PDPageFitDestination();
				dest.setPage(page);
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle(text.split(" ")[0]);
				item.setDestination(dest);
				levels.get(level).addLast(item);
				levels.subList(level + 1, levels.size()).clear();
				levels.add(item);
			}
			f.getParentFile().mkdirs();
			doc.save(f);
		}
		return f;
	}

	private ActivityController<PDFActivity> _reader;

	@Before
	public void newProcess() throws Exception {
		App.setStatic(PDFActivity.class, "isPDFLibLoaded", false);
	}

	@After
	public void screenStatics() throws Exception {
		// The wide screen's softScale outlives the test's app here and would shrink the next app's text.
		App.setStatic(MyApp.class, "is_tablet", false);
		App.setStatic(MyApp.class, "softScale", 1f);
		App.setStatic(MyApp.class, "title_height", 0);
	}

	/** The PDF reader the app started last, kept so that the test can take it through its lifecycle. */
	private PDFActivity reader() {
		App.idle();
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), it.getComponent().getClassName());
		return reader(it);
	}

	private PDFActivity reader(Intent it) {
		_reader = Robolectric.buildActivity(PDFActivity.class, it).setup();
		App.idle();
		return _reader.get();
	}

	private static PDFReaderView docView(PDFActivity act) {
		return (PDFReaderView)((ViewGroup)((ViewGroup)act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static void key(Activity act, int code) {
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // page slides end
	}

	/** The menu key, then an item of the reader's menu (1 outline ... 6 more). */
	private static Dialog menu(PDFActivity act, int item) {
		key(act, KeyEvent.KEYCODE_MENU);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		App.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static View popup(int id) {
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			if (v.findViewById(id) != null) return v.findViewById(id);
		return null;
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land")
	public void readsAPdfFromTheShelf() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		File pdf = makePdf(new File(sd, "download/Atlas.pdf"), "One", "Two", "Three", "Four wide needle", "Five needle", "Six");
		MyTabActivity tabs = App.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)));
		tabs.onWindowFocusChanged(true); // as Android calls it once the window shows: the file goes to AddBookActivity
		AddBookActivity add = App.next(AddBookActivity.class);
		add.findViewById(R.id.btnAddBook).performClick();
		assertTrue(App.until(add::isFinishing, 5000));
		Activity shelf = tabs.getCurrentActivity();
		// AddBookActivity's result, as the tab host hands it to the shelf that asked for it
		shadowOf(shelf).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		ListView books = shelf.findViewById(R.id.listview1);
		assertEquals("Atlas", ((MyListAdapter.ItemVO)books.getItemAtPosition(1)).title_disp);

		// no PDF library yet: the download is offered, its progress screen shows it done
		books.performItemClick(null, 1, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shelf.getString(R.string.pdf_no_lib), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		RemoteActivity remote = App.next(RemoteActivity.class);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(App.until(() -> App.describe(progress.getWindow().getDecorView(), new StringBuilder()).contains("\"PDF library\" is downloaded."), 5000));
		progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Close
		App.idle();
		assertTrue(remote.isFinishing());

		// opened: the library unzipped and loaded, two pages side by side on the wide screen
		books.performItemClick(null, 1, 0);
		PDFActivity act = reader();
		assertTrue(new File(act.getApplicationInfo().dataDir, "mylibs/lib2pdf.so").isFile());
		PDFReaderView doc = docView(act);
		assertEquals(2, doc.getPageMode());
		assertEquals(1, doc.getPageNo());
		key(act, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(3, doc.getPageNo());
		key(act, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, doc.getPageNo());

		// the seek bar of the title bar that shows with the menu: page 6 is the right half of 5
		key(act, KeyEvent.KEYCODE_MENU);
		SeekBar bar = (SeekBar)popup(R.id.pageno);
		assertEquals(6, bar.getMax());
		bar.setProgress(6);
		act.onStopTrackingTouch(bar); // the bar's touch is not played: its listener, as the touch ends
		assertEquals(5, doc.getPageNo());
		key(act, KeyEvent.KEYCODE_MENU);

		// the outline lists the pages; a row jumps to its page
		menu(act, 1);
		BookActivity outline = App.next(BookActivity.class);
		ListView rows = outline.findViewById(R.id.listChapter);
		assertEquals(6, rows.getCount());
		rows.performItemClick(null, 2, 0);
		shadowOf(act).receiveResult(outline.getIntent(), shadowOf(outline).getResultCode(), null);
		assertEquals(3, doc.getPageNo());

		// search forward: the hit of page 4 is drawn on the right half of spread 3, then page 5's on the left
		// of 5, then no more; back to 3; a key not found
		menu(act, 5);
		EditText key = act.findViewById(R.id.searchText);
		key.setText("needle");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(App.until(() -> SearchTaskResult.get() != null, 5000));
		assertEquals(3, doc.getPageNo());
		float left = SearchTaskResult.get().hits[0].left; // shifted by the width of the left page (3), not its own
		assertTrue(left > 612 && left < 1224);
		assertTrue(highlight(doc).left > doc.getWidth() / 2);
		act.findViewById(R.id.searchForward).performClick();
		assertTrue(App.until(() -> SearchTaskResult.get().pageNumber == 5, 5000));
		assertEquals(5, doc.getPageNo());
		assertTrue(highlight(doc).right < doc.getWidth() / 2);
		act.findViewById(R.id.searchForward).performClick();
		assertTrue(App.until(() -> act.getString(R.string.pdf_nomore).equals(ShadowToast.getTextOfLatestToast()), 5000));
		act.findViewById(R.id.searchBack).performClick();
		assertTrue(App.until(() -> SearchTaskResult.get().pageNumber == 3, 5000));
		assertEquals(3, doc.getPageNo());
		key(act, KeyEvent.KEYCODE_BACK); // the search bar closes: its hits go
		Canvas shown = new Canvas(Bitmap.createBitmap(doc.getWidth(), doc.getHeight(), Bitmap.Config.ARGB_8888));
		doc.draw(shown);
		assertEquals(0, shadowOf(shown).getRectPaintHistoryCount());
		menu(act, 5);
		key.setText("zebra");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && act.getString(R.string.pdf_notfound)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
		key(act, KeyEvent.KEYCODE_BACK);

		// a bookmark; brightness; a snapshot of the screen
		menu(act, 2);
		Dialog bright = menu(act, 4);
		((SeekBar)bright.findViewById(R.id.brightnessBar)).setProgress(30);
		assertEquals(0.52f, act.getWindow().getAttributes().screenBrightness, 0.001);
		bright.dismiss();
		App.idle();
		assertEquals(0.52f, MyApp.getSharedPreferences().getFloat("pdf_brightness", 0), 0.001);
		menu(act, 6).findViewById(1).performClick();
		String[] shots = new File(sd, "download").list((d, n) -> n.startsWith("wisbook-") && n.endsWith(".jpg"));
		assertEquals(1, shots.length);

		// leaving: the book goes to the recents; its bookmark reopens it at page 3 from the Bookmarks tab
		key(act, KeyEvent.KEYCODE_BACK);
		assertTrue(act.isFinishing());
		_reader.pause().stop().destroy();
		String mark = "lc_" + new File(sd, "wisbook/books/BAtlas/Atlas.pdf") + "*3__Atlas";
		assertEquals(mark, ((MyApp)act.getApplication()).recents.get(0));
		tabs.getTabHost().setCurrentTabByTag("bookmark");
		ListView marks = tabs.getCurrentActivity().findViewById(R.id.listview1);
		assertEquals("[row] Recently read\n[row] Atlas\n[row] Bookmarks\n[row] Atlas\n",
				App.screen(tabs.getCurrentActivity()).replace("[row] \n", ""));
		marks.performItemClick(null, 3, 0);
		assertEquals(3, docView(reader()).getPageNo());
	}

	@Test
	public void libraryRules() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		File pdf = makePdf(new File(sd, "wisbook/books/BAtlas/Atlas.pdf"), "One");
		Files.writeString(new File(pdf.getParent(), "wisbook.cfg").toPath(), "PDF");
		MyTabActivity tabs = App.start();
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		Activity shelf = tabs.getCurrentActivity();
		ListView books = shelf.findViewById(R.id.listview1);
		assertEquals("Atlas", ((MyListAdapter.ItemVO)books.getItemAtPosition(1)).title_disp);
		// no sdcard: no download offered
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		books.performItemClick(null, 1, 0);
		assertEquals(shelf.getString(R.string.error_nosdcard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// a library zip without the library: the reader cannot open the book; the search key does nothing, its menu only returns
		int statusBar = MyApp.title_height;
		MyApp.title_height = 24; // as on a device
		File zip = libZip("readme.txt", pdf);
		books.performItemClick(null, 1, 0);
		PDFActivity act = reader();
		assertTrue(App.screen(act).startsWith(act.getString(R.string.pdf_load_error)));
		key(act, KeyEvent.KEYCODE_SEARCH);
		key(act, KeyEvent.KEYCODE_MENU);
		View back = ShadowDialog.getLatestDialog().findViewById(1);
		assertEquals(act.getString(R.string.menu_return), App.describe(back, new StringBuilder()).trim());
		back.performClick();
		App.idle();
		assertTrue(act.isFinishing());
		_reader.pause().stop().destroy();
		MyApp.title_height = statusBar;

		// the server has no library: its message with Retry, no zip kept; retried once it has one
		zip.delete();
		String lib = System.getProperty("wisbook.lib2pdf");
		System.setProperty("wisbook.lib2pdf", "no/lib2pdf.so");
		books.performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		App.next(RemoteActivity.class);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		Button retry = progress.getButton(AlertDialog.BUTTON_NEUTRAL);
		boolean failed = App.until(() -> retry.getText().equals(act.getString(R.string.btn_retry)), 5000);
		if (lib == null) System.clearProperty("wisbook.lib2pdf");
		else System.setProperty("wisbook.lib2pdf", lib);
		assertTrue(failed);
		assertTrue(((TextView)progress.findViewById(R.id.lblMessage)).getText().toString().endsWith(": PDF library"));
		assertFalse(zip.exists());
		retry.performClick();
		assertTrue(App.until(() -> App.describe(progress.getWindow().getDecorView(), new StringBuilder()).contains("\"PDF library\" is downloaded."), 5000));
		assertTrue(zip.isFile());
	}

	/** The library zip as the download leaves it in the app's own folder, holding file as entry. */
	static File libZip(String entry, File file) throws Exception {
		File zip = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "mylibs/lib2pdf.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry(entry));
			Files.copy(file.toPath(), z);
		}
		return zip;
	}

	private PDFActivity open(File pdf, String mark) {
		return reader(new Intent().putExtra("bookName", "Atlas").putExtra("chapterID", pdf + mark));
	}

	/** A finger from (x, y) moved by (dx, dy) in 5 steps of 10 ms. */
	private static void swipe(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	@Test
	public void readerRules() throws Exception {
		libZip("lib2pdf.so", new File(System.getProperty("wisbook.lib2pdf", "target/lib2pdf/lib2pdf.so")));
		File pdf = makePdf(new File(Environment.getExternalStorageDirectory(), "wisbook/books/BAtlas/Atlas.pdf"),
				"One", ">Two", ">>Three needle", ">>>Four", "Five needle");
		// a phone: one page at a time, opened at its mark
		PDFActivity act = open(pdf, "*3");
		PDFReaderView doc = docView(act);
		assertEquals(1, doc.getPageMode());
		assertEquals(3, doc.getPageNo());

		// the outline keeps three levels (sections, chapters, parts) and marks the current page's row
		menu(act, 1);
		BookActivity outline = App.next(BookActivity.class);
		ListView rows = outline.findViewById(R.id.listChapter);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			MyListAdapter.ItemVO row = (MyListAdapter.ItemVO)rows.getItemAtPosition(i);
			shown.append(row.title_disp).append(':').append(row.text).append(':').append(row.tag).append(' ');
		}
		assertEquals("One:sec:3 Two:com:3 Three:par:4 Five:sec:3 ", shown.toString());

		// a swipe turns the page, a short drag slides back, a tap toggles the menu
		int w = doc.getWidth(), h = doc.getHeight();
		swipe(doc, w * 0.8f, h / 2, -w * 0.6f, 0);
		assertEquals(4, doc.getPageNo());
		swipe(doc, w * 0.2f, h / 2, w * 0.6f, 0);
		assertEquals(3, doc.getPageNo());
		long t = SystemClock.uptimeMillis();
		doc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int i = 1; i <= 20; i++)
			doc.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100 + i * 5, 100, 0));
		doc.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, 200, 100, 0));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(3, doc.getPageNo());
		swipe(doc, w / 2, h / 2, 0, 0); // a tap
		assertTrue(act._isMenuShowing);
		swipe(doc, w / 2, h / 2, 0, 0);
		assertFalse(act._isMenuShowing);
		// a long upward fling plays the pages on to the last; there the next is none
		swipe(doc, w / 2, h * 0.9f, 0, -h * 0.8f);
		assertEquals(5, doc.getPageNo());
		swipe(doc, w * 0.8f, h / 2, -w * 0.6f, 0);
		assertEquals(5, doc.getPageNo());

		// the volume keys step the brightness and keep it
		key(act, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0.52f, MyApp.getSharedPreferences().getFloat("pdf_brightness", 0), 0.001);
		_reader.pause().stop().destroy();

		// a wide screen: the next page drawn right of the shown one, none right of the last
		RuntimeEnvironment.setQualifiers("w1024dp-h600dp-land");
		PDFActivity wide = open(pdf, "*4");
		doc = docView(wide);
		assertEquals(3, doc.getPageNo());
		for (int page = 1; page <= 5; page += 4) {
			Bitmap bm = Bitmap.createBitmap(1224, 792, Bitmap.Config.ARGB_8888);
			doc.getAdapter().renderPage(page, bm, 1224, 792, 0, 0, 1224, 792);
			int[] ink = new int[2];
			for (int x = 0; x < 1224; x += 2)
				for (int y = 80; y < 100; y++)
					if ((bm.getPixel(x, y) & 0xFF) < 0x80) ink[x / 612]++;
			assertTrue(ink[0] > 50);
			assertEquals(page < 5, ink[1] > 50);
		}
		// the options turn two-page mode off: one page a time, the page kept
		AlertDialog options = (AlertDialog)menu(wide, 3);
		options.getListView().performItemClick(options.getListView().getChildAt(1), 1, 1);
		options.dismiss();
		App.idle();
		doc = docView(wide);
		assertEquals(1, doc.getPageMode());
		assertEquals(3, doc.getPageNo());
		assertFalse(MyApp.getSharedPreferences().getBoolean("pdf_twopage_mode", true));
	}

	/** The search hit drawn on the shown page view, once the page has rendered. */
	private static ShadowCanvas.RectPaintHistoryEvent highlight(PDFReaderView doc) {
		for (int i = 0; i < doc.getChildCount(); i++) {
			View v = doc.getChildAt(i);
			if (v.getLeft() != 0) continue;
			Canvas c = null;
			for (int n = 0; n < 100 && (c == null || shadowOf(c).getRectPaintHistoryCount() == 0); n++) {
				App.idle();
				v.draw(c = new Canvas(Bitmap.createBitmap(doc.getWidth(), doc.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			return shadowOf(c).getDrawnRect(0);
		}
		return null;
	}
}
