/*
 * Drives the chapter reader's tools under Robolectric on books imported into the shelf by
 * BookLoad, working the screens as a user would and then checking page spans, saved files, started
 * intents or spoken text. The helpers build on each other: open imports the files and opens the
 * book, chapter reopens a chapter from the book's list, and select, click, item and more make
 * gestures on the reader. open must run before chapter, because chapter reads the static book
 * field that open sets. Paint is shadowed so each character is 1 px wide, which lets select turn a
 * word's offsets into touch coordinates. Before each test the framework's cached text lines are
 * cleared so they cannot keep paints from an earlier test class.
 */
package com.alvero.mobile.wisbook.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import com.alvero.mobile.wisbook.BookroomActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.comm.NotebookActivity;
import com.alvero.mobile.wisbook.host.App;

/** The reader's tools on a book the test adds to the shelf: search, selection, edits, notes, speech, images. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderToolsTest.CharWidths.class, ReaderToolsTest.TextWidths.class})
public class ReaderToolsTest {

	/**
	 * Robolectric's legacy graphics gives every offset in a run the whole run's advance, so a touch can't
	 * find a character; its native graphics has no Linux Arm build. Here each character is 1 px wide.
	 */
	@Implements(Paint.class)
	public static class CharWidths extends ShadowPaint {
		@Implementation
		protected static float nGetRunAdvance(long paint, char[] text, int start, int end, int cStart, int cEnd, boolean rtl, int offset) {
			// The advance up to offset is the count of characters from the run's start, so start 3
			// and offset 7 give 4 px.
			return offset - start;
		}

		@Implementation
		protected static float nGetRunCharacterAdvance(long paint, char[] text, int start, int end, int cStart, int cEnd,
				boolean rtl, int offset, float[] advances, int index, RectF bounds, @ClassName("android.graphics.Paint$RunInfo") Object info) {
			// Callers may pass no array when they want only the total; otherwise the end - start
			// slots from index each get 1 px.
			if (advances != null) Arrays.fill(advances, index, index + end - start, 1f);
			// Same count-based total as nGetRunAdvance, so both paths agree on where each
			// character sits.
			return offset - start;
		}

		/** Cursor moves go one character at a time. */
		@Implementation
		protected int nGetTextRunCursor(long paint, char[] text, int start, int length, int dir, int offset, int opt) {
			// Only CURSOR_AFTER and CURSOR_BEFORE move, by one character each way; any other
			// option keeps the offset.
			int to = opt == Paint.CURSOR_AFTER ? offset + 1 : opt == Paint.CURSOR_BEFORE ? offset - 1 : offset;
			// Clamped to the run, so with start 0 and length 5 a move after offset 5 gives 6,
			// which is pulled back to 5.
			return Math.max(start, Math.min(start + length, to));
		}
	}

	/** Named for TextPaint too: Robolectric keeps the shadow an earlier test class found for it. */
	@Implements(TextPaint.class)
	public static class TextWidths extends CharWidths {
	}

	/** The framework's cached text lines keep paints made under an earlier test class's shadows. */
	@Before
	public void dropCachedTextLines() throws Exception {
		// Nulling every slot of the static TextLine cache makes the framework build new lines
		// whose paints use this class's shadows.
		Arrays.fill((Object[]) ReflectionHelpers.getStaticField(Class.forName("android.text.TextLine"), "sCached"), null);
	}

	/** Imports a folder of chapter files as the shelf's add-book screen does, then opens chapter `index` from the Shelf tab. */
	static ChapterActivity open(int index, Object... files) throws Throwable {
		// All chapter files go into one import folder, and its name becomes the book's name; the
		// edit test later finds the book's folder as BFables.
		File src = new File(Environment.getExternalStorageDirectory(), "import/Fables");
		src.mkdirs();
		// files holds name and content pairs: a String content is written in GBK, anything else
		// must be a byte[] and is written unchanged.
		for (int i = 0; i < files.length; i += 2) {
			Object c = files[i + 1];
			Files.write(new File(src, (String) files[i]).toPath(), c instanceof String ? ((String) c).getBytes("GBK") : (byte[]) c);
		}
		// GBK is passed as the book's charset to match how the String contents were written.
		BookLoad.getInstance().loadBook(src.getPath(), "", "GBK", null, RuntimeEnvironment.getApplication(), null);
		MyTabActivity tabs = App.start();
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		BookroomActivity room = (BookroomActivity) tabs.getCurrentActivity();
		((ListView) room.findViewById(R.id.listview1)).performItemClick(null, 1, 1);
		// Kept in the static field so chapter can reopen chapters from this book's list.
		book = App.next(BookActivity.class);
		return chapter(index);
	}

	static BookActivity book;

	/** Opens chapter `index` from the book's chapter list. */
	static ChapterActivity chapter(int index) {
		((ListView) book.findViewById(R.id.listChapter)).performItemClick(null, index, index);
		// The list click starts the chapter screen, and idling lets its pages lay out before the
		// caller measures them.
		ChapterActivity chap = App.next(ChapterActivity.class);
		App.idle();
		return chap;
	}

	static void key(ChapterActivity chap, int code) {
		// A down and an up are both sent because the reader may act on either one, and idling then
		// runs whatever the key posted.
		chap.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		chap.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		App.idle();
	}

	/** Menu key, then "More" and its item `item` (1 search, 2 read aloud, 4 notebook). */
	static void more(ChapterActivity chap, int item) {
		key(chap, KeyEvent.KEYCODE_MENU);
		// View id 6 in the menu dialog is taken as More, and the dialog it opens holds the
		// numbered items listed above.
		ShadowDialog.getLatestDialog().findViewById(6).performClick();
		App.idle();
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		App.idle();
	}

	// A depth-first search that returns the first visible TextView, buttons included, whose whole
	// text equals text; it returns null when nothing matches.
	static View find(View v, String text) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	static void click(ChapterActivity chap, String text) {
		View v = find(chap.getWindow().getDecorView(), text);
		// Fails with the label as the message, so a missing button names itself in the test
		// output.
		assertNotNull(text, v);
		v.performClick();
		App.idle();
	}

	static Spanned page(ChapterActivity chap) {
		// The first page's EditText holds styled text, so its spans can be read straight from it.
		return (Spanned) ((EditText) chap.findViewById(R.id.txtPage1)).getText();
	}

	/** The text of the spans of `type` on the page. */
	static String marked(ChapterActivity chap, Class<?> type) {
		Spanned p = page(chap);
		StringBuilder sb = new StringBuilder();
		// Each span appears as [covered text], in the order getSpans returns them.
		for (Object o : p.getSpans(0, p.length(), type)) sb.append('[').append(p.subSequence(p.getSpanStart(o), p.getSpanEnd(o))).append(']');
		return sb.toString();
	}

	/** A long press on the first page at `word`, dragged to its end, as a finger selects text. */
	static void select(ChapterActivity chap, String word) {
		EditText p = chap.findViewById(R.id.txtPage1);
		// Only the first occurrence of word is used, so it must appear on the first page.
		int from = page(chap).toString().indexOf(word), to = from + word.length();
		Layout lo = p.getLayout();
		// The reader takes the character 10 dp left of the finger.
		float x1 = lo.getPrimaryHorizontal(from + 1) + p.getPaddingLeft() + 10 * chap.getResources().getDisplayMetrics().density;
		// 0.4 px past the word's end lies nearer offset `to` than `to + 1`, so the drag ends
		// exactly at the word's end.
		float x2 = lo.getPrimaryHorizontal(to) + p.getPaddingLeft() + 0.4f;
		// The y values are 2 px below the top of the word's line, so each touch lands inside that
		// line.
		float y1 = lo.getLineTop(lo.getLineForOffset(from)) + p.getPaddingTop() + 2;
		float y2 = lo.getLineTop(lo.getLineForOffset(to)) + p.getPaddingTop() + 2;
		long t = SystemClock.uptimeMillis();
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Idling a full second before the move lets the long-press timeout fire, which starts the
		// selection.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		t = SystemClock.uptimeMillis();
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x2, y2, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
		App.idle();
	}

	static void item(int which) {
		// Clicks the list row `which` in the newest AlertDialog, which is where the reader's
		// option lists appear.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		App.idle();
	}

	static Intent started() {
		// The next activity started from the application, or null when there is none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Text in the .wbk book coding, made with the reader's own encoder. */
	static String wbk(String text) throws Exception {
		// An activity that is built but not created is enough to call the private-looking
		// encodeBook by reflection, so no other encoder is needed.
		return ReflectionHelpers.callInstanceMethod(Robolectric.buildActivity(ChapterActivity.class).get(), "encodeBook", from(String.class, text));
	}

	@Test
	public void searchFindsTheKeyHereAndLaterAndOpensTheHitHighlighted() throws Throwable {
		// Three chapters, the third in .wbk coding; only the first and third contain the key.
		ChapterActivity chap = open(0, "01 Fox.txt", "A fox met a crow by the river.", "02 Crow.txt", "The crow sat high.",
				"03 Back.wbk", wbk("Then the fox came back."));
		more(chap, 1);
		SearchActivity search = App.next(SearchActivity.class);
		TextView key = search.findViewById(R.id.txtKey);
		key.setText("fox");
		search.findViewById(R.id.btnSearch).performClick();
		App.idle();
		// The first search covers only the current chapter, so it reports 1 match in chapter 1.
		assertTrue(App.screen(search).contains("[row] 1 matches in chapters 1\n[row] 01 Fox|A fox met a crow by the river.\n"));
		// Next widens the search to chapters 1 to 3 and finds the match in the coded chapter too.
		search.findViewById(R.id.btnNext).performClick();
		App.idle();
		String shown = App.screen(search);
		assertTrue(shown, shown.contains("2 matches in chapters 1-3\n[row] 01 Fox|A fox met a crow by the river.\n"
				+ "[row] 03 Back|Then the fox came back.\n"));

		((ListView) search.findViewById(R.id.listview1)).performItemClick(null, 2, 2);
		ChapterActivity hit = App.next(ChapterActivity.class);
		// The highlighted page is html, its spaces no-break ones.
		assertEquals("Then the fox came back.", page(hit).toString().replace('\u00a0', ' ').trim());
		assertEquals("[fox]", marked(hit, ForegroundColorSpan.class));
		// 0xff00aa00 is opaque green; the range 0 to 30 covers the whole 23-character page.
		assertEquals(0xff00aa00, page(hit).getSpans(0, 30, ForegroundColorSpan.class)[0].getForegroundColor());

		// The same search screen is reused with a key that appears in no chapter.
		key.setText("wolf");
		search.findViewById(R.id.btnSearch).performClick();
		App.idle();
		// A search with no match still shows its summary row, followed by an Earlier row.
		assertTrue(App.screen(search), App.screen(search).contains("[row] 0 matches in chapters 1\n[row] Earlier"));
	}

	@Test
	public void selectedTextIsCopiedSharedLookedUpSearchedAndSentToADictionaryApp() throws Throwable {
		// Installs a package with a launcher activity, so the dictionary-app list has an entry to
		// pick.
		PackageInfo dict = new PackageInfo();
		dict.packageName = "org.example.pocketdict";
		dict.applicationInfo = new ApplicationInfo();
		dict.applicationInfo.packageName = dict.packageName;
		dict.applicationInfo.nonLocalizedLabel = "Pocket Dict";
		ComponentName main = new ComponentName(dict.packageName, dict.packageName + ".Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(dict);
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);

		ChapterActivity chap = open(0, "01 Fox.txt", "A fox met a crow by the river.", "02 Crow.txt", "The crow flew.");
		// Copy's actions: 0 local search, 1 dictionary, 2 web search, 3 copy, 4 share.
		String[] shown = new String[5];
		// The text is selected again before each action, and each action is checked through its
		// own channel.
		for (int which = 0; which <= 4; which++) {
			select(chap, "crow");
			click(chap, "Copy");
			item(which);
			// Local search (0) and copy (3) start no activity, so started() is read only for the
			// other three.
			Intent it = which == 0 || which == 3 ? null : started();
			shown[which] = which == 0 ? App.screen(App.next(SearchActivity.class))
					: which == 4 ? ((Intent) it.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
					: which == 3 ? ((ClipboardManager) chap.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString()
					: it.getAction() + " " + it.getDataString();
		}
		assertTrue(shown[0], shown[0].contains("crow\n") && shown[0].contains("[row] 1 matches in chapters 1\n"));
		// The dictionary and the engine of the searches config (the asset: the server sent none).
		assertEquals(Intent.ACTION_VIEW + " http://www.bookhost.example/dict?q=crow", shown[1]);
		assertEquals(Intent.ACTION_VIEW + " http://www.bookhost.example/search?q=crow", shown[2]);
		assertEquals("crow", shown[3]);
		assertEquals("crow", shown[4]);

		select(chap, "river");
		click(chap, "Dictionary app");
		// In the dictionary-app dialog, row 0 is the setup entry while no dictionary app has been
		// chosen yet.
		item(0); // "Set up dictionaries…", then Add
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		AppListActivity apps = App.next(AppListActivity.class);
		ListView list = apps.findViewById(R.id.listview1);
		int row = 0;
		while (!App.describe(list.getAdapter().getView(row, null, list), new StringBuilder()).contains("Pocket Dict")) row++;
		list.performItemClick(null, row, row);
		// Robolectric does not return the list's result to the reader by itself, so it is handed
		// over here.
		shadowOf(chap).receiveResult(new Intent(chap, AppListActivity.class), shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());
		App.idle();
		// The chosen package is stored under local_dicts.
		assertEquals(dict.packageName, MyApp.getSharedPreferences().getString("local_dicts", null));
		// Row 0 is now the chosen dictionary, and picking it launches that app's launcher
		// activity.
		item(0);
		assertEquals(main, started().getComponent());
	}

	@Test
	public void selectionIsUnderlinedAnnotatedModifiedSavedAndShownAgain() throws Throwable {
		ChapterActivity chap = open(0, "01 Fox.txt", "A fox met a crow by the river.", "02 Crow.wbk", wbk("The crow flew home."));
		select(chap, "crow");
		click(chap, "Edit");
		click(chap, "Underline");
		// Each row holds the word to select, the Edit action, and the text typed into its dialog.
		for (String[] edit : new String[][] {{"river", "Annotate", "the Nile"}, {"fox", "Modify", "wolf"}}) {
			select(chap, edit[0]);
			click(chap, "Edit");
			click(chap, edit[1]);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.txtEdit)).setText(edit[2]);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			App.idle();
		}
		// The second chapter is reopened from the book's list to check that edits in a .wbk
		// chapter are kept too.
		chap = chapter(1);
		select(chap, "flew");
		click(chap, "Edit");
		click(chap, "Underline");

		File dir = new File(MyApp.getBookDir(), "BFables");
		String[] files = dir.list((d, n) -> !n.endsWith(".png"));
		Arrays.sort(files);
		// After editing, the .txt chapter is saved as .htm and the .wbk chapter as .wbh.
		assertEquals("[01 Fox.htm, 02 Crow.wbh]", Arrays.toString(files));
		String fox = read(new File(dir, "01 Fox.htm"));
		// A modified word is underlined too, a note is green.
		assertTrue(fox, fox.contains("A <u>wolf</u> met a <u>crow</u> by the river<span style=\"color:#00AA00;\">&#65288;the Nile&#65289;</span>."));
		// The .wbh file stays coded, so it is read through decodeAnBook.
		assertTrue(ChapterActivity.decodeAnBook(read(new File(dir, "02 Crow.wbh")), null).contains("The crow <u>flew</u> home."));

		chap = chapter(0);
		// Reopening shows the saved edits: the note appears in the fullwidth parentheses that the
		// saved entities encode.
		assertEquals("A wolf met a crow by the river（the Nile）.", page(chap).toString().trim());
		assertEquals("[wolf][crow]", marked(chap, UnderlineSpan.class));
		assertEquals("[（the Nile）]", marked(chap, ForegroundColorSpan.class));
		chap = chapter(1);
		assertEquals("[flew]", marked(chap, UnderlineSpan.class));
	}

	@Test
	public void selectionGoesToTheNotesTheNotebookShows() throws Throwable {
		ChapterActivity chap = open(0, "01 Fox.txt", "A fox met a crow by the river.");
		select(chap, "river");
		click(chap, "Note");
		// The saved note is an ideographic-space line, the book with the chapter in fullwidth
		// parentheses, the selected text, and a closing ideographic space.
		String note = "\u3000\nFables（01 Fox）\nriver\n\u3000";
		assertEquals(note, read(new File(Environment.getExternalStorageDirectory(), "wisbook/notes.txt")));
		more(chap, 4);
		NotebookActivity notes = App.next(NotebookActivity.class);
		assertEquals(note, ((EditText) notes.findViewById(R.id.txtEdit)).getText().toString());
	}

	/** Hands the commands the reader sent to SpeechService, as Android would (Robolectric runs no started service). */
	static void serve(SpeechService speech) {
		// Drains every service start the app made, and passes on only those that carry a cmd
		// extra.
		for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (it.hasExtra("cmd")) speech.onStartCommand(it, 0, 0);
	}

	@Test
	public void readAloudSpeaksChunksInOrderPausesSkipsAndTurnsThePage() throws Throwable {
		StringBuilder text = new StringBuilder();
		// 40 lines of the form "Line i of the long fable." give a chapter many chunks long.
		for (int i = 1; i <= 40; i++) text.append("Line ").append(i).append(" of the long fable.\n");
		ChapterActivity chap = open(0, "01 Long.txt", text.toString());
		// The service's binder is registered for its component, so the reader's bindService
		// reaches this instance.
		SpeechService speech = Robolectric.buildService(SpeechService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(chap, SpeechService.class), speech.onBind(null));
		// English is marked available, so the engine is set up for English text.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		more(chap, 2);
		// No speech engine here: the test tells the reader that it is ready, as the engine would.
		shadowOf(speech._tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The first command starts speaking, and Pause is pressed before any later chunk is sent.
		serve(speech);
		find(chap.getWindow().getDecorView(), "Pause").performClick();
		serve(speech);
		App.idle();
		// The chapter as the reader holds it, in the chunks of 64 characters an English text is spoken in.
		ViewGroup pages = chap.findViewById(R.id.viewPage);
		String all = "";
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i) instanceof ChapterView) all = ((ChapterView) pages.getChildAt(i)).getText().toString();
		List<String> chunks = new ArrayList<>();
		for (int i = 0; i < all.length(); i += 64) chunks.add(all.substring(i, Math.min(all.length(), i + 64)));
		// Only the first chunk was spoken before the pause.
		assertEquals(chunks.subList(0, 1), shadowOf(speech._tts).getSpokenTextList());
		assertNotNull(find(chap.getWindow().getDecorView(), "Continue"));
		assertTrue(page(chap).toString().startsWith("Line 1 of"));

		// Skipping forward resumes past the pause; the idle gives a delayed step time to run
		// before the queued commands are served.
		click(chap, " >> ");
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		serve(speech);
		App.idle();
		int n = chunks.size();
		// The expected list is chunk 0 from before the pause, then chunk 3 through the last, so
		// chunks 1 and 2 are skipped.
		List<String> expected = new ArrayList<>(chunks.subList(0, 1));
		expected.addAll(chunks.subList(3, n));
		assertEquals(expected, shadowOf(speech._tts).getSpokenTextList());
		// The pages turned with the words spoken, to the last one.
		assertTrue(page(chap).toString().startsWith("Line 31 of"));
		assertNotNull(find(chap.getWindow().getDecorView(), "Pause"));

		click(chap, " << ");
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		serve(speech);
		App.idle();
		// A step back replays the last three chunks after everything already spoken.
		expected.addAll(chunks.subList(n - 3, n)); // from two before the last one spoken
		assertEquals(expected, shadowOf(speech._tts).getSpokenTextList());
	}

	@Test
	public void imageInAnHtmlChapterIsZoomedAndSavedToDownload() throws Throwable {
		// A 40 by 30 image is enough to check the zoomed drawable's width and a byte-for-byte
		// save.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		ChapterActivity chap = open(0, "01 Picture.htm", "<html><body><p>The fox: <img src=\"fox.png\"/> so.</p></body></html>",
				"fox.png", png.toByteArray());
		// An inline image stands in the page text as U+FFFC, so selecting that character opens the
		// image's options.
		select(chap, "\uFFFC");
		item(1); // Save image, Zoom image
		ImageView zoom = chap.findViewById(R.id.image);
		assertEquals(40, zoom.getDrawable().getIntrinsicWidth());
		click(chap, "Save image");
		// Save image writes exactly one file to the shared download folder, with the PNG's bytes
		// unchanged.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "download").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("wisbook-\\d+\\.png"));
		assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(saved[0].toPath())));
		// Back closes the zoom view, which removes the image view from the window.
		key(chap, KeyEvent.KEYCODE_BACK);
		assertEquals(null, chap.findViewById(R.id.image));
	}

	@Test
	public void aCodeSampleWithDollarsAndBackslashesIsShownAsItStands() throws Throwable {
		// $1 and \n are what a regex replacement string reads as a group reference and an escape;
		// the page must show them as plain characters.
		ChapterActivity chap = open(0, "01 Code.htm", "<html><body><pre>echo $1 \\n</pre></body></html>");
		assertEquals("echo $1 \\n", page(chap).toString().replace('\u00a0', ' ').trim());
	}

	@Test
	public void theSpeechServiceRestartedWithoutAnIntentKeepsRunning() {
		SpeechService speech = Robolectric.buildService(SpeechService.class).create().get();
		// A null intent is how Android restarts a sticky service, and the reply asks to be kept
		// running again.
		assertEquals(Service.START_STICKY, speech.onStartCommand(null, 0, 1));
	}

	@Test
	public void wbkCodingRoundTrips() throws Exception {
		// Mixes letters, digits, the base64 symbols, CJK text and an ampersand, so every kind of
		// character round-trips.
		String text = "<p>Aa Zz yY 0123456789+/= 狐狸 & 乌鸦</p>";
		String coded = wbk(text);
		// The coding uses only the base64 alphabet and whitespace, yet it is not plain base64 of
		// the UTF-8 bytes.
		assertTrue(coded, coded.matches("[A-Za-z0-9+/=\\s]+"));
		assertNotEquals(Base64.encodeToString(text.getBytes("UTF-8"), 0), coded);
		assertEquals(text, ChapterActivity.decodeAnBook(coded, null));
		assertEquals(text, ChapterActivity.decodeCover(coded));
		// A cover page of 10000 coded characters or more is not decoded.
		assertEquals("", ChapterActivity.decodeCover(wbk(new String(new char[7500]).replace('\0', 'x'))));
	}

	@Test
	public void aSearchKeyIsHighlightedWhereverItStandsInTextOrHtml() {
		// Each case is the page text (plain, or styled from html), the key, and the expected
		// highlighted spans; the last case has no hit.
		Object[][] cases = {{"fox and fox", "fox", "[fox][fox]"}, {Html.fromHtml("<p>狐狸遇见乌鸦，狐狸走了</p>"), "狐狸", "[狐狸][狐狸]"},
				{"fox", "wolf", ""}};
		for (Object[] c : cases) {
			// What SearchActivity sends for a hit in the chapter it was opened from.
			Intent it = new Intent().putExtra("store", "lc").putExtra("index", 1999).putExtra("key", (String) c[1])
					.putExtra("id", Environment.getExternalStorageDirectory() + "/wisbook/books/BFables/01 Fox.txt*0")
					.putExtra("text", (CharSequence) c[0]);
			// The reader is built straight from the intent, and setup runs its create, start and
			// resume steps.
			ChapterActivity chap = Robolectric.buildActivity(ChapterActivity.class, it).setup().get();
			App.idle();
			assertEquals(c[2], marked(chap, ForegroundColorSpan.class));
		}
	}
}
