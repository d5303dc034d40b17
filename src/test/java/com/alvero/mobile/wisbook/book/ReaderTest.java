/*
 * Robolectric tests that drive the reader end to end. They build sample books on external storage
 * (a folder of GBK txt chapters, a small epub zip, a 2001-chapter folder) and load them with
 * BookLoad. Then they start the app, pick a book on the Shelf tab and build the ChapterActivity
 * whose intent that click recorded. Taps, keys, seek bars and dialog items then drive the reader,
 * and `run` advances the main looper between steps. The statics `tabs`, `book` and `reader` carry
 * the open activities from one helper to the next, and `FakeGl` stands in for GLSurfaceView
 * rendering when a test asks for it.
 */
package com.alvero.mobile.wisbook.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvero.mobile.wisbook.BookroomActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import com.alvero.mobile.wisbook.host.App;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Reading jobs from the Shelf tab: chapter lists, the reader's pages, its settings, bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/** "Tales": a folder of three txt chapters imported as AddBookActivity imports a folder. */
	static void addTales() throws Throwable {
		File dir = new File(Environment.getExternalStorageDirectory(), "Tales");
		dir.mkdirs();
		// Chapter 1 gets 145 lines and chapters 2 and 3 get 15 each, so only the first spans
		// several pages, enough for page turns, the seek bar and a three-part outline.
		for (int c = 1; c <= 3; c++) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= (c == 1 ? 145 : 15); i++)
				sb.append(String.format("Part %d line %03d of the tale goes on.\r\n", c, i));
			// Names like "01 Part 1.txt" are what the chapter list shows, without the extension,
			// and the text is encoded in the same GBK charset that is passed to loadBook.
			Files.write(new File(dir, "0" + c + " Part " + c + ".txt").toPath(), sb.toString().getBytes("GBK"));
		}
		BookLoad.getInstance().loadBook(dir.getPath(), "", "GBK", null, RuntimeEnvironment.getApplication(), null);
	}

	/** "Sea Book": an epub whose toc.ncx names two chapters. */
	static void addEpub() throws Throwable {
		File f = new File(Environment.getExternalStorageDirectory(), "sea.epub");
		// Try-with-resources finishes and closes the zip before loadBook reads it.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			put(z, "mimetype", "application/epub+zip");
			put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
					+ "<rootfile full-path=\"OEBPS/book.opf\"/></rootfiles></container>");
			put(z, "OEBPS/book.opf", "<?xml version=\"1.0\"?><package><metadata><dc:title>Sea Book</dc:title>"
					+ "</metadata><manifest/></package>");
			// The chapter list is expected to show these two navLabel texts, in this order, as the
			// epub's chapters.
			put(z, "OEBPS/book.ncx", "<?xml version=\"1.0\"?><ncx><navMap>"
					+ "<navPoint><navLabel><text>Calm Water</text></navLabel><content src=\"a.html\"/></navPoint>"
					+ "<navPoint><navLabel><text>The Storm</text></navLabel><content src=\"b.html\"/></navPoint>"
					+ "</navMap></ncx>");
			put(z, "OEBPS/a.html", "<html><body><p>The sea was calm.</p></body></html>");
			put(z, "OEBPS/b.html", "<html><body><p>Then the storm came.</p></body></html>");
		}
		BookLoad.getInstance().loadBook(f.getPath(), "", "GBK", null, RuntimeEnvironment.getApplication(), null);
	}

	static void put(ZipOutputStream z, String name, String text) throws Exception {
		// Each entry is written as UTF-8 and closed before the next one begins.
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}

	static void pref(String key, boolean value) {
		// commit() writes synchronously, so the value is stored before the app starts and reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(key, value).commit();
	}

	/** Clicks a book on the Shelf tab. */
	static BookActivity openBook(MyTabActivity tabs, String title) {
		// The Shelf tab must be current, or getCurrentActivity is not a BookroomActivity and the
		// cast fails.
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		ListView lv = ((BookroomActivity) tabs.getCurrentActivity()).findViewById(R.id.listview1);
		// The click passes a null view and id 0; only the position found by title matters here,
		// and App.next returns the BookActivity it started.
		lv.performItemClick(null, row(lv, title), 0);
		return App.next(BookActivity.class);
	}

	static int row(ListView lv, String title) {
		// Linear scan over the adapter by displayed title; a missing book throws an AssertionError
		// at once instead of clicking a wrong row.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (title.equals(((MyListAdapter.ItemVO) lv.getAdapter().getItem(i)).title_disp)) return i;
		throw new AssertionError(title + " not listed");
	}

	/**
	 * Set by readTales; the bookmark test later uses `tabs` to switch tabs and the settings test
	 * uses `book` to reopen a chapter, each only after calling readTales.
	 */
	static MyTabActivity tabs;
	static BookActivity book;

	/** Starts the app with "Tales" on the shelf, page animation off, and opens its first chapter. */
	static ChapterActivity readTales() throws Throwable {
		addTales();
		// Both steps come before App.start, so the shelf lists "Tales" and the reader starts with
		// page animation off; without this pref the curl view turns pages, as the curl test
		// exercises.
		pref("page_anim", false);
		tabs = App.start();
		book = openBook(tabs, "Tales");
		return openChapter(book, 0);
	}

	static ChapterActivity openChapter(BookActivity book, int index) {
		ListView lv = book.findViewById(R.id.listChapter);
		lv.performItemClick(null, index, 0);
		return reader();
	}

	/**
	 * Kept so back() can run pause, stop and destroy on the same reader it built.
	 */
	static ActivityController<ChapterActivity> reader;

	/** The reader the app started last, created and shown as Android would. */
	static ChapterActivity reader() {
		// Robolectric only records started activities, so the test takes the recorded intent,
		// checks it targets the reader, and builds the activity from it itself.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChapterActivity.class.getName(), it.getComponent().getClassName());
		reader = Robolectric.buildActivity(ChapterActivity.class, it).setup();
		// Half a second of looper time lets the reader's delayed work finish before the test reads
		// its pages.
		run(500);
		return reader.get();
	}

	/** Back leaves the reader, which Android then pauses and destroys. */
	static void back(ChapterActivity c) {
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(c.isFinishing());
		// A finishing activity gets no lifecycle callbacks here unless the controller runs them,
		// so whatever the reader does on pause or destroy happens before the test goes on.
		reader.pause().stop().destroy();
		run(100);
	}

	/** Runs the main looper for a while, the clock moving on, so delayed messages are handled. */
	static void run(long millis) {
		// Each step moves the looper clock 50 ms but sleeps only 10 ms of real time; run(500) is
		// ten steps, and any millis from 1 to 50 is a single step.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10); // background tasks run on real threads
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static String text(ChapterActivity c, int id) {
		return ((TextView) c.findViewById(id)).getText().toString();
	}

	/** The first line the page shows. */
	static String page(ChapterActivity c, int id) {
		String s = text(c, id);
		// Text up to the first newline; text without one gives "" since indexOf returns -1 and max
		// lifts it to 0.
		return s.substring(0, Math.max(0, s.indexOf('\n')));
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart; the tests tap within 5 px of the right edge
		// for the next page, the left edge for the previous, and the middle for the menu.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		run(400); // the gesture detector waits for a second tap first
	}

	static void key(ChapterActivity c, int code) {
		// Only the key-up event is sent, and the tests turn pages this way, so the reader acts on
		// key up.
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run(100);
	}

	/** A view in the topmost window that has it: a popup's, a dialog's or the activity's. */
	static View window(int id) {
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		String[] names = wm.getViewRootNames();
		// Root views are scanned from the last one added, so the newest window (popup or dialog)
		// wins over the activity underneath, and views that are not shown are passed over.
		for (int i = names.length - 1; i >= 0; i--) {
			View v = wm.getRootView(names[i]).findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		throw new AssertionError("no view " + id + " shown");
	}

	/** Clicks an item of the menu or dialog on top and returns the dialog that opens. */
	static Dialog open(int item) {
		// `item` is a view id: the menus and dialogs used here have buttons with small ids such as
		// 1 to 6. If the click opens no dialog, the previous latest dialog is returned.
		window(item).performClick();
		run(100);
		return ShadowDialog.getLatestDialog();
	}

	static void close(Dialog d) {
		d.dismiss();
		run(100);
	}

	/** Picks an item of the list dialog on top. */
	static void choose(int item) {
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The position and the id passed are both `item`.
		lv.performItemClick(null, item, item);
	}

	static int background(ChapterActivity c) {
		// Assumes the page container's background is a ColorDrawable; any other drawable makes the
		// cast fail.
		return ((ColorDrawable) c.findViewById(R.id.viewPage).getBackground()).getColor();
	}

	static String rows(ListView lv) {
		// App.describe renders one "[row] title" line per item, which the tests compare as whole
		// strings.
		return App.describe(lv, new StringBuilder());
	}

	@Test
	public void chapterListsOfATxtAndAnEpubBookAndAChaptersOutline() throws Throwable {
		addTales();
		addEpub();
		MyTabActivity tabs = App.start();
		BookActivity epub = openBook(tabs, "Sea Book");
		// Epub chapters take their names from the ncx labels, while the txt chapters below take
		// theirs from the file names.
		assertEquals("[row] Calm Water\n[row] The Storm\n", rows(epub.findViewById(R.id.listChapter)));
		// Finishing the epub's chapter list before opening the next book.
		epub.finish();

		BookActivity book = openBook(tabs, "Tales");
		assertEquals("[row] 01 Part 1\n[row] 02 Part 2\n[row] 03 Part 3\n", rows(book.findViewById(R.id.listChapter)));
		// The Outline link splits the first chapter into parts that open where they start.
		book.findViewById(R.id.lblInfo).performClick();
		Dialog outline = ShadowDialog.getLatestDialog();
		ListView parts = outline.findViewById(R.id.listview1);
		String shown = rows(parts);
		// describe shows each newline inside a title as "|", so a part's title holds its first
		// lines joined; 145 lines make three parts.
		assertTrue(shown, shown.startsWith("[row] Part 1 line 001 of the tale goes on.|Part 1 line 002"));
		assertEquals(shown, 3, parts.getAdapter().getCount());
		String second = ((MyListAdapter.ItemVO) parts.getAdapter().getItem(1)).title_disp;
		parts.performItemClick(null, 1, 0);
		ChapterActivity c = reader();
		// The chosen part's first line must be on the page, showing the reader opened where that
		// part starts.
		String top = second.substring(0, second.indexOf('\n'));
		assertTrue(top, text(c, R.id.txtPage1).contains(top));
	}

	@Test
	public void theOutlineOfABookWhoseChaptersAreGoneOpensNothing() throws Throwable {
		addTales();
		MyTabActivity tabs = App.start();
		// Deleting the txt files from the folder where the loaded book's chapters are kept leaves
		// the book on the shelf with nothing to list.
		for (File f : new File(Environment.getExternalStorageDirectory(), "wisbook/books/BTales").listFiles())
			if (f.getName().endsWith(".txt")) f.delete();
		BookActivity book = openBook(tabs, "Tales");
		assertEquals("", rows(book.findViewById(R.id.listChapter)));
		// The latest dialog is noted before the click, so an unchanged value afterwards proves the
		// Outline link opened nothing.
		Dialog shown = ShadowDialog.getLatestDialog();
		book.findViewById(R.id.lblInfo).performClick();
		run(100);
		assertTrue(!book.isFinishing() && ShadowDialog.getLatestDialog() == shown);
	}

	@Test
	public void returnInTheMenuPastTheTwoThousandthChapterLeavesTheReader() throws Throwable {
		File dir = new File(Environment.getExternalStorageDirectory(), "Saga");
		dir.mkdirs();
		// `%04d` names ("0001 Part.txt" to "2001 Part.txt") keep the chapters in numeric order, so
		// index 2000 is chapter 2001.
		for (int c = 1; c <= 2001; c++)
			Files.write(new File(dir, String.format("%04d Part.txt", c)).toPath(), ("Part " + c + " of the saga.\r\n").getBytes("GBK"));
		BookLoad.getInstance().loadBook(dir.getPath(), "", "GBK", null, RuntimeEnvironment.getApplication(), null);
		pref("page_anim", false);
		ChapterActivity c = openChapter(openBook(App.start(), "Saga"), 2000);
		assertEquals("Part 2001 of the saga.", page(c, R.id.txtPage1));
		View p = c.findViewById(R.id.txtPage1);
		tap(p, p.getWidth() / 2, p.getHeight() / 2);
		open(1); // the menu's only button, Return
		assertTrue(c.isFinishing());
	}

	@Test
	public void pagesTurnByTapKeyAndSeekBarAndChaptersFollowAtTheEnds() throws Throwable {
		ChapterActivity c = readTales();
		View p1 = c.findViewById(R.id.txtPage1);
		assertEquals("Part 1 line 001 of the tale goes on.", page(c, R.id.txtPage1));
		tap(p1, p1.getWidth() - 5, p1.getHeight() / 2);
		String second = page(c, R.id.txtPage1);
		assertTrue(second, second.startsWith("Part 1 line 0") && !second.contains("001"));
		// DPAD_LEFT goes back and DPAD_DOWN forward, matching the left-edge and right-edge taps.
		key(c, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("Part 1 line 001 of the tale goes on.", page(c, R.id.txtPage1));
		key(c, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(second, page(c, R.id.txtPage1));
		tap(p1, 5, p1.getHeight() / 2);
		assertEquals("Part 1 line 001 of the tale goes on.", page(c, R.id.txtPage1));

		// A tap in the middle opens the menu and, over the page, the page seek bar: let go at the end.
		tap(p1, p1.getWidth() / 2, p1.getHeight() / 2);
		// The seek bar sits in a popup window, so it is found through window() rather than the
		// activity.
		SeekBar bar = (SeekBar) window(R.id.pageno);
		bar.setProgress(bar.getMax());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth(), 1, 0));
		assertTrue(text(c, R.id.txtPage1).contains("Part 1 line 145"));
		// Past the last page the next chapter opens at its start, and back from there the last page
		// of the one before.
		key(c, KeyEvent.KEYCODE_DPAD_RIGHT);
		// Extra looper time for the next chapter's text to load before its first line is read.
		run(500);
		assertEquals("Part 2 line 001 of the tale goes on.", page(c, R.id.txtPage1));
		key(c, KeyEvent.KEYCODE_DPAD_LEFT);
		run(500);
		assertTrue(text(c, R.id.txtPage1).contains("Part 1 line 145"));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void aWideLandscapeScreenShowsTwoPagesSideBySide() throws Throwable {
		ChapterActivity c = readTales();
		String left = text(c, R.id.txtPage1), right = text(c, R.id.txtPage2);
		assertTrue(left, left.startsWith("Part 1 line 001"));
		int n = left.split("\n").length; // lines a page holds
		assertEquals(String.format("Part 1 line %03d of the tale goes on.", n + 1), page(c, R.id.txtPage2));
		View p2 = c.findViewById(R.id.txtPage2);
		tap(p2, p2.getWidth() - 5, p2.getHeight() / 2);
		assertEquals(String.format("Part 1 line %03d of the tale goes on.", 2 * n + 1), page(c, R.id.txtPage1));
		assertEquals(String.format("Part 1 line %03d of the tale goes on.", 3 * n + 1), page(c, R.id.txtPage2));
		key(c, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(left, text(c, R.id.txtPage1));
		assertEquals(right, text(c, R.id.txtPage2));
	}

	@After
	public void screenStatics() throws Exception {
		// MyApp keeps what it found of the screen in statics, which outlive a test's app here.
		App.setStatic(MyApp.class, "is_tablet", false);
		App.setStatic(MyApp.class, "softScale", 1f);
		App.setStatic(MyApp.class, "title_height", 0);
	}

	/**
	 * Robolectric has no GL. In its place this GL thread gives the renderer a surface of the view's
	 * size once the view is laid out, and draws a frame whenever asked, into a GL10 that draws
	 * nothing and counts the meshes drawn.
	 */
	@Implements(GLSurfaceView.class)
	public static class FakeGl extends ShadowSurfaceView {
		/**
		 * Static and atomic because the GL thread increments it while the test thread reads it.
		 */
		static final AtomicInteger meshes = new AtomicInteger();
		@RealObject
		private GLSurfaceView _view;
		/**
		 * Guarded by this shadow's monitor: requestRender sets it and next() reads and clears it.
		 */
		private boolean _dirty;

		@Implementation
		protected void setRenderer(GLSurfaceView.Renderer r) {
			Thread t = new Thread(() -> loop(r), "fake GL");
			// A daemon thread does not keep the JVM alive if the loop is still waiting when tests
			// end.
			t.setDaemon(true);
			t.start();
		}

		@Implementation
		protected void setRenderMode(int mode) {
		}

		@Implementation
		protected synchronized void requestRender() {
			_dirty = true;
			notifyAll();
		}

		@Implementation
		protected void onPause() {
		}

		@Implementation
		protected void onResume() {
		}

		private synchronized boolean next() throws InterruptedException {
			// Waits at most 20 ms for a request; several requests in that time collapse into one
			// frame, and one arriving during a draw sets the flag again so it is not lost.
			if (!_dirty) wait(20);
			boolean d = _dirty;
			_dirty = false;
			return d;
		}

		private void loop(GLSurfaceView.Renderer r) {
			GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
					(p, m, a) -> {
						// Every call does nothing; only glDrawElements is counted, and int results
						// come back as 0.
						if (m.getName().equals("glDrawElements")) meshes.incrementAndGet();
						return m.getReturnType() == int.class ? 0 : null;
					});
			boolean sized = false;
			try {
				// Runs for at most 30 s of wall time; before the surface is sized it keeps
				// waiting, and afterwards it stops once the view leaves its window.
				for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
						&& (!sized || _view.isAttachedToWindow());) {
					boolean draw = next();
					// A width above zero means the view has been laid out, and only then do
					// surface creation and the size reach the renderer, once.
					if (!sized && _view.getWidth() > 0) {
						r.onSurfaceCreated(gl, null);
						r.onSurfaceChanged(gl, _view.getWidth(), _view.getHeight());
						sized = true;
					}
					if (sized && draw) r.onDrawFrame(gl);
				}
			} catch (Throwable e) {
				// A renderer failure is printed and ends this thread; the test then sees no new
				// meshes.
				e.printStackTrace();
			}
		}
	}

	@Test
	@Config(shadows = FakeGl.class)
	public void withPageAnimationTheCurlViewTurnsThePage() throws Throwable {
		addTales();
		// page_anim is not set, so the reader turns pages with the curl view.
		ChapterActivity c = openChapter(openBook(App.start(), "Tales"), 0);
		ViewGroup pages = c.findViewById(R.id.viewPage);
		int i = 0;
		while (!(pages.getChildAt(i) instanceof CurlView)) i++;
		CurlView curl = (CurlView) pages.getChildAt(i);
		// Android gives the shown window focus, Robolectric does not: the reader readies its curl then.
		c.onWindowFocusChanged(true);
		assertTrue(curl.isInitialized());
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		// The new page is set under the curl, which shows the old one until it has turned.
		assertTrue(curl.isShowing());
		// The text view already holds the second page while the curl still shows the first.
		assertTrue(page(c, R.id.txtPage1).startsWith("Part 1 line 0") && !page(c, R.id.txtPage1).contains("001"));
		int drawn = FakeGl.meshes.get();
		// Up to 60 rounds of 50 ms of looper time for the turn to finish.
		for (int t = 0; t < 60 && curl.isShowing(); t++) run(50);
		assertTrue(!curl.isShowing());
		// The mesh count rising shows the renderer drew frames during the turn.
		assertTrue(FakeGl.meshes.get() > drawn);

	}

	@Test
	public void theSettingsDialogsChangeWhatThePageShowsAndPersist() throws Throwable {
		// Set before the reader starts so it finds a status bar height, as on a device.
		App.setStatic(MyApp.class, "title_height", 24); // a status bar, as a device has
		ChapterActivity c = readTales();
		EditText p = c.findViewById(R.id.txtPage1);
		float sp = c.getResources().getDisplayMetrics().scaledDensity;
		// The reader starts full screen; the options step below turns this off.
		assertTrue((c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		tap(p, p.getWidth() / 2, p.getHeight() / 2);
		// The middle tap opened the menu; item 5 opens the settings, whose items 1 to 6 are the
		// dialogs below.
		open(5); // the menu's Settings
		Dialog d = open(1); // day theme
		((GridView) d.findViewById(R.id.gridview1)).performItemClick(null, 3, 3);
		assertEquals(0xff202823, background(c));
		close(d);
		d = open(4); // night theme
		((GridView) d.findViewById(R.id.gridview1)).performItemClick(null, 7, 7);
		assertEquals(0xff002828, background(c));
		assertEquals(0xAAFFFFFF, p.getCurrentTextColor());
		close(d);
		d = open(2); // font
		((SeekBar) d.findViewById(R.id.barFontsize)).setProgress(6);
		// Font bar step 6 is 21 sp in the size table that
		// settingBarsStepThroughSizesAndFindTheStoredOneAgain walks through.
		assertEquals(21 * sp, p.getTextSize(), 0.01);
		d.findViewById(R.id.txtFontname).performClick();
		choose(1);
		assertEquals(Typeface.SERIF, p.getTypeface());
		d.findViewById(R.id.txtTextcolor).performClick();
		choose(0);
		assertEquals(0xDDFFFFFF, p.getCurrentTextColor());
		close(d);
		d = open(5); // spacing
		((SeekBar) d.findViewById(R.id.barLinespace)).setProgress(7);
		((SeekBar) d.findViewById(R.id.barPagespace)).setProgress(5);
		// Margin step 5 gives 7 + 3 × 5 = 22 dp of padding.
		assertEquals(MyApp.getPixelsFromDPs(22), p.getPaddingLeft());
		close(d);
		d = open(3); // brightness
		((SeekBar) d.findViewById(R.id.brightnessBar)).setProgress(30);
		assertEquals(0.52f, c.getWindow().getAttributes().screenBrightness, 0.001);
		close(d);
		d = open(6); // options: show the status bar, tap top or bottom to turn pages
		((AlertDialog) d).getListView().performItemClick(null, 3, 3);
		((AlertDialog) d).getListView().performItemClick(null, 0, 0);
		close(d);
		assertEquals(0, c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Closes the dialog still on top after the options dialog, before the chapter is reopened.
		close(ShadowDialog.getLatestDialog());

		// Reopened, the chapter keeps them all.
		c = openChapter(book, 0);
		p = c.findViewById(R.id.txtPage1);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The reopened reader picks the day theme between 06:00 and 17:59 and the night theme
		// otherwise, so the expected color follows the current hour.
		assertEquals(hour >= 6 && hour < 18 ? 0xff202823 : 0xff002828, background(c));
		assertEquals(0xDDFFFFFF, p.getCurrentTextColor());
		assertEquals(21 * sp, p.getTextSize(), 0.01);
		assertEquals(Typeface.SERIF, p.getTypeface());
		// Line spacing step 7 gives an extra of 0.7 × 1.2 times the text size.
		assertEquals(p.getTextSize() * 0.7f * 1.2f, p.getLineSpacingExtra(), 0.01);
		assertEquals(MyApp.getPixelsFromDPs(22), p.getPaddingLeft());
		assertEquals(0.52f, c.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(0, c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		String first = page(c, R.id.txtPage1);
		// A tap 5 px above the bottom edge turns the page only because the options step turned on
		// top/bottom tapping.
		tap(p, p.getWidth() / 2, p.getHeight() - 5);
		assertTrue(!first.equals(page(c, R.id.txtPage1)));
	}

	@Test
	public void aBookmarkSavedInTheReaderIsListedOpenedAndDeleted() throws Throwable {
		ChapterActivity c = readTales();
		// Two turns forward, so the bookmark marks the third page rather than the chapter start.
		key(c, KeyEvent.KEYCODE_DPAD_DOWN);
		key(c, KeyEvent.KEYCODE_DPAD_DOWN);
		String place = page(c, R.id.txtPage1);
		View p = c.findViewById(R.id.txtPage1);
		tap(p, p.getWidth() / 2, p.getHeight() / 2);
		open(4); // the menu's Bookmark
		assertEquals("Bookmark added: \"Tales\"", ShadowToast.getTextOfLatestToast());
		back(c);

		tabs.getTabHost().setCurrentTabByTag("bookmark");
		ListView marks = tabs.getCurrentActivity().findViewById(R.id.listview1);
		String shown = rows(marks);
		// The list has a "Recently read" section and a "Bookmarks" section, each holding "Tales";
		// row 3 is the bookmark.
		assertTrue(shown, shown.startsWith("[row] Recently read\n[row] Tales\n[row] Bookmarks\n[row] Tales\n"));
		marks.performItemClick(null, 3, 0);
		c = reader();
		assertEquals(place, page(c, R.id.txtPage1));
		back(c);

		marks.showContextMenuForChild(marks.getChildAt(3));
		choose(0); // Delete
		shown = rows(marks);
		// After the delete both sections read "(none)", the recently read entry included.
		assertTrue(shown, shown.startsWith("[row] Recently read\n[row] (none)\n[row] Bookmarks\n[row] (none)\n"));
	}

	@Test
	public void settingBarsStepThroughSizesAndFindTheStoredOneAgain() throws Throwable {
		ChapterActivity c = readTales();
		EditText p = c.findViewById(R.id.txtPage1);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		float sp = c.getResources().getDisplayMetrics().scaledDensity;
		// Without a stored margin the reader takes a twentieth of the narrow side (319 dp: 15), down to 7 + 3k.
		assertEquals(13, prefs.getInt("pagespace", -1));
		tap(p, p.getWidth() / 2, p.getHeight() / 2);
		open(5); // Settings
		// Font sizes in sp for bar steps 0 to 10; step 3 (17) is the default.
		float[] sizes = {14, 15, 16, 17, 18, 19, 21, 23, 25, 29, 33};
		Dialog d = open(2);
		SeekBar bar = d.findViewById(R.id.barFontsize);
		assertEquals(3, bar.getProgress()); // 17, the size by default
		for (int i = 0; i <= 10; i++) {
			bar.setProgress(i);
			assertEquals(sizes[i] * sp, p.getTextSize(), 0.01);
		}
		bar.setProgress(8);
		close(d);
		assertEquals(25f, prefs.getFloat("fontsize", 0), 0);
		assertEquals(8, ((SeekBar) open(2).findViewById(R.id.barFontsize)).getProgress());
		close(ShadowDialog.getLatestDialog());
		// 20 matches no step, so the dialog falls back to step 3.
		prefs.edit().putFloat("fontsize", 20f).commit(); // no step of its own: the default step
		assertEquals(3, ((SeekBar) open(2).findViewById(R.id.barFontsize)).getProgress());
		close(ShadowDialog.getLatestDialog());

		d = open(5);
		bar = d.findViewById(R.id.barLinespace);
		SeekBar margin = d.findViewById(R.id.barPagespace);
		// Line-space steps store 1 + step / 10 (step 3 is 1.3, step 10 is 2.0), and the extra
		// spacing is textSize × step / 10 × 1.2.
		assertEquals(3, bar.getProgress()); // 1.3
		assertEquals(2, margin.getProgress()); // 13 = 7 + 3 * 2
		for (int i = 0; i <= 10; i++) {
			bar.setProgress(i);
			assertEquals(p.getTextSize() * i / 10f * 1.2f, p.getLineSpacingExtra(), 0.01);
			// The margin runs from step 19 (7 + 57 = 64 dp) down to step 9 (34 dp) while the line
			// spacing rises.
			margin.setProgress(19 - i);
			assertEquals(MyApp.getPixelsFromDPs(7 + 3 * (19 - i)), p.getPaddingLeft());
		}
		close(d);
		assertEquals(2.0f, prefs.getFloat("linespace", 0), 0);
		assertEquals(34, prefs.getInt("pagespace", 0));
		// 1.25 lies between steps and is expected to show step 3; a margin of 5 is below the
		// smallest, 7.
		prefs.edit().putFloat("linespace", 1.25f).putInt("pagespace", 5).commit();
		d = open(5);
		assertEquals(3, ((SeekBar) d.findViewById(R.id.barLinespace)).getProgress());
		assertEquals(0, ((SeekBar) d.findViewById(R.id.barPagespace)).getProgress()); // raised to 7
	}
}
