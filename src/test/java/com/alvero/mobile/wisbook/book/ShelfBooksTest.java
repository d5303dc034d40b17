/*
 * Adds and deletes books through the shelf screens, using the static Shelf helpers, and also calls
 * BookLoad.loadBook directly, then compares what lands under the books folder with expected
 * strings. zip and load write inputs to external storage, and files renders a folder as a sorted
 * map of relative path to content, so a whole shelf can be checked in one assertEquals. The
 * expected maps record BookLoad's rules: a B prefix on each book folder and a D prefix on each
 * category folder, numbered names for repeated loads, unsafe characters replaced in names, long
 * text split into parts, html left whole, and epub chapters split at NCX anchors.
 */
package com.alvero.mobile.wisbook.book;

import static com.alvero.mobile.wisbook.host.Shelf.back;
import static com.alvero.mobile.wisbook.host.Shelf.books;
import static com.alvero.mobile.wisbook.host.Shelf.click;
import static com.alvero.mobile.wisbook.host.Shelf.dialog;
import static com.alvero.mobile.wisbook.host.Shelf.menu;
import static com.alvero.mobile.wisbook.host.Shelf.ok;
import static com.alvero.mobile.wisbook.host.Shelf.pick;
import static com.alvero.mobile.wisbook.host.Shelf.room;
import static com.alvero.mobile.wisbook.host.Shelf.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.host.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J3 adding books (AddBookActivity, FileListActivity), J5 deleting them, and the BookLoad rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShelfBooksTest {

	static void zip(File f, String charset, Object... namesAndData) throws Exception {
		// The charset codes both the entry names and any String data, so a GBK zip has GBK names.
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(f), Charset.forName(charset));
		for (int i = 0; i < namesAndData.length; i += 2) {
			zout.putNextEntry(new ZipEntry((String) namesAndData[i]));
			Object data = namesAndData[i + 1];
			// Data that is not a String must be a byte[]; a directory entry gets empty data.
			zout.write(data instanceof String ? ((String) data).getBytes(charset) : (byte[]) data);
		}
		zout.close();
	}

	/** Every file under dir but the default books: the text of text files, else # (or 0 when empty). */
	static String files(File dir) throws Exception {
		TreeMap<String, String> files = new TreeMap<>();
		// Files.walk also yields dir itself and its folders, but only regular files are kept.
		for (File f : Files.walk(dir.toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
			String name = dir.toPath().relativize(f.toPath()).toString();
			// Paths are relative to dir; the default book's folder is left out so each expected
			// map lists only the test's own books.
			if (f.isFile() && !name.startsWith("B书房小记"))
				files.put(name, name.matches(".*\\.(txt|html|xhtml)") ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : f.length() > 0 ? "#" : "0");
		}
		return files.toString();
	}

	@Test
	public void addsBooksInEveryForm() throws Exception {
		ByteArrayOutputStream cover = new ByteArrayOutputStream();
		// A 60 by 90 PNG serves as the epub's cover image.
		Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);
		File sd = Environment.getExternalStorageDirectory(), in = new File(sd, "in"), dir = new File(in, "chapters");
		dir.mkdirs();
		Files.write(new File(in, "gbk.txt").toPath(), "第一章 天地玄黄\n宇宙洪荒。".getBytes("GBK"));
		Files.write(new File(in, "big5.txt").toPath(), "書房小記".getBytes("BIG5"));
		Files.write(new File(in, "eng.txt").toPath(), "Chapter 1\r\nCall me Ishmael.".getBytes("US-ASCII"));
		Files.write(new File(in, "读书.txt").toPath(), "灯下读书".getBytes("GBK"));
		Files.write(new File(in, "頭髮.txt").toPath(), "書房小記".getBytes("BIG5"));
		Files.write(new File(in, "page.html").toPath(), "<html><body><p>书页</p></body></html>".getBytes("UTF-8"));
		zip(new File(in, "book.epub"), "UTF-8", "mimetype", "application/epub+zip",
				"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"OEBPS/book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
				"OEBPS/book.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
						+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>夜读</dc:title></metadata><manifest>"
						+ "<item id=\"cover\" href=\"封面.png\" media-type=\"image/png\"/><item id=\"ch\" href=\"ch.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "</manifest></package>",
				"OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
						+ "<navPoint id=\"n1\"><navLabel><text>上</text></navLabel><content src=\"ch.xhtml\"/></navPoint>"
						+ "<navPoint id=\"n2\"><navLabel><text>下</text></navLabel><content src=\"ch.xhtml#s2\"/></navPoint></navMap></ncx>",
				"OEBPS/ch.xhtml", "<html><body><h1>上</h1><p>甲</p><h1 id=\"s2\">下</h1><p>乙</p></body></html>",
				// a name flagged UTF-8 is read so whatever charset is chosen
				"OEBPS/封面.png", cover.toByteArray());
		// entry names coded in GBK; the one folder holding everything is lifted
		zip(new File(in, "书库.zip"), "GBK", "书库/", "", "书库/第一章.txt", "第一章 灯下", "书库/第二章.txt", "第二章 茶馆");
		File pdf = new File(in, "doc.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
		// The PDF's timestamp is set a minute ahead so it counts as the newest book file in the
		// found list.
		pdf.setLastModified(System.currentTimeMillis() + 60000);
		Files.write(new File(dir, "01.txt").toPath(), "一".getBytes("UTF-8"));
		Files.write(new File(dir, "02.txt").toPath(), "二".getBytes("UTF-8"));
		// Adds a novels category so the epub can be filed under it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("bookcats", "novels").commit();

		// A file handed to the app (ACTION_VIEW) opens the shelf tab and AddBookActivity with it, once
		// the window has focus (Robolectric's setup gives none, a device does).
		MyTabActivity tabs = App.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(in, "gbk.txt"))));
		// Focus is given by hand because Robolectric's setup gives the window none.
		tabs.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		App.idle();
		assertEquals("bookroom", tabs.getTabHost().getCurrentTabTag());
		Activity room = tabs.getCurrentActivity();
		AddBookActivity add = App.next(AddBookActivity.class);
		click(add, R.id.btnAddBook);
		// The add is done only once the screen finishes, so the test waits for that before leaving
		// it.
		assertTrue(App.until(add::isFinishing, 10000));
		back(add, room);

		// files and codings are parallel arrays: codings[i] is the coding option chosen for
		// files[i].
		String[] files = {"big5.txt", "eng.txt", "读书.txt", "頭髮.txt", "page.html", "book.epub", "书库.zip", "doc.pdf", "chapters"};
		int[] codings = {R.id.chkBIG5, R.id.chkENG, R.id.chkToBIG5, R.id.chkToGBK, R.id.chkGBK, R.id.chkGBK, R.id.chkGBK, R.id.chkGBK, R.id.chkENG};
		for (int i = 0; i < files.length; i++) {
			menu(tabs, 1);
			add = App.next(AddBookActivity.class);
			TextView info = add.findViewById(R.id.info);
			if (i == 0) {
				// an empty file name is refused: nothing starts
				click(add, R.id.btnAddBook);
				assertFalse(add.isFinishing());
				assertEquals("", info.getText().toString());
			}
			click(add, codings[i]);
			if (files[i].endsWith(".epub")) {
				click(add, R.id.btnCat);
				pick("novels");
			}
			click(add, R.id.btnFile);
			FileListActivity browser = App.next(FileListActivity.class);
			ListView lv = browser.findViewById(R.id.listview1);
			if (i == 0) {
				// it starts where the last book came from; up, then into the folder again
				pick(lv, "..");
				pick(lv, "in");
			}
			if (files[i].equals("doc.pdf")) {
				// the newest books anywhere on the card but in the app's own folder
				click(browser, R.id.btnMenu);
				// Waits until the header reports a found count before picking from the list.
				App.until(() -> ((TextView) browser.findViewById(R.id.header)).getText().toString().contains("found"), 5000);
				// pick returns the row it clicked; the PDF must be the first row after the header.
				assertEquals(1, pick(lv, pdf.getAbsolutePath()));
			} else if (files[i].equals("chapters")) {
				pick(lv, "chapters");
				// Choosing the folder itself adds it as one book whose files are its chapters.
				click(browser, R.id.btnChoose);
			} else {
				pick(lv, files[i]);
			}
			back(browser, add);
			click(add, R.id.btnAddBook);
			assertTrue(files[i] + ": " + info.getText(), App.until(add::isFinishing, 10000));
			back(add, room);
		}
		// gbk.txt is the file handed in by the intent. The To-BIG5 and To-GBK choices rewrite both
		// the folder name and the text, the zip's single top folder becomes the book, the PDF gets
		// a wisbook.cfg beside it, and eng.txt's CRLF becomes LF.
		assertEquals("{Bbig5/big5.txt=書房小記, Bchapters/01.txt=一, Bchapters/02.txt=二, Bdoc/doc.pdf=#, Bdoc/wisbook.cfg=#, "
				+ "Beng/eng.txt=Chapter 1\nCall me Ishmael., Bgbk/gbk.txt=第一章 天地玄黄\n宇宙洪荒。, "
				+ "Bpage/page.html=<html><body><p>书页</p></body></html>, B书库/第一章.txt=第一章 灯下, B书库/第二章.txt=第二章 茶馆, "
				+ "B头发/头发.txt=书房小记, B讀書/讀書.txt=燈下讀書, "
				// the epub: named by its title, chapters split at the NCX's anchors, a cover thumbnail made
				+ "Dnovels/B夜读/ch#s2.xhtml=<h1 id=\"s2\">下</h1><p>乙</p></body></html>, Dnovels/B夜读/ch.xhtml=<html><body><h1>上</h1><p>甲</p>, "
				+ "Dnovels/B夜读/content.opf=#, Dnovels/B夜读/toc.ncx=#, Dnovels/B夜读/wisbook_3_cover_m.png=#, Dnovels/B夜读/封面.png=#}", files(books()));
		assertTrue(text(books() + "/Dnovels/B夜读/toc.ncx").contains("<content src=\"ch#s2.xhtml\"/>"));
		// The category comes first, then the books newest first, and the default book last.
		assertEquals("[row] novels(1)\n[row] chapters\n[row] doc\n[row] 书库\n[row] page\n[row] 头发\n[row] 讀書\n[row] eng\n[row] big5\n[row] gbk\n[row] 书房小记\n",
				rows(room));
	}

	@Test
	public void deletesCheckedBooksThenAll() throws Exception {
		// Two plain books, plus one inside the category folder Dc.
		for (String b : new String[] {"Ba", "Bb", "Dc/Bd"}) {
			new File(books(), b).mkdirs();
			Files.write(new File(books(), b + "/01.txt").toPath(), b.getBytes());
		}
		// Ba is made a minute older, so it is listed after Bb.
		new File(books(), "Ba").setLastModified(System.currentTimeMillis() - 60000);
		MyTabActivity tabs = App.start();
		Activity room = room(tabs);
		menu(tabs, 4);
		DelBooksActivity del = App.next(DelBooksActivity.class);
		ListView lv = del.findViewById(R.id.listview1);
		// books in categories first, then the others newest first
		assertEquals("Delete books\n[row] (c)d\n[row] b\n[row] a\nSelect all\nDelete\n", App.screen(del));
		click(del, R.id.btnDelete);
		// Deleting with nothing checked only shows a message.
		assertTrue(dialog().contains("No book is selected."));
		ShadowDialog.getLatestDialog().dismiss();
		pick(lv, "a");
		assertEquals("Delete books\n[row] (c)d\n[row] b\n[row] a|✔\nSelect all\nDelete\n", App.screen(del));
		click(del, R.id.btnDelete);
		// Confirming removes a, and the list is redrawn without it.
		ok();
		assertEquals("Delete books\n[row] (c)d\n[row] b\nSelect all\nDelete\n", App.screen(del));
		click(del, R.id.btnSelectAll);
		assertEquals("Delete books\n[row] (c)d|✔\n[row] b|✔\nClear all\nDelete\n", App.screen(del));
		click(del, R.id.btnDelete);
		ok();
		// Every book folder is gone; the category folder has no files left, so the map is empty.
		assertEquals("{}", files(books()));
		del.onBackPressed();
		back(del, room);
		// the emptied category stays on the shelf
		assertEquals("[row] c(0)\n", rows(room));
	}

	static String add(File f, String charset) throws Throwable {
		// loadBook returns the path of the new book's folder.
		return BookLoad.getInstance().loadBook(f.getPath(), "", charset, null, RuntimeEnvironment.getApplication(), null);
	}

	static String load(String name, byte[] data, String charset) throws Throwable {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), data);
		return add(f, charset);
	}

	static String text(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void txtIsReadByItsBomElseAsUtf8WhenItIsValidUtf8() throws Throwable {
		String s = "书房小记", bom = "\uFEFF" + s;
		// The forms are a UTF-16LE BOM, a UTF-16BE BOM, a UTF-8 BOM, and bare UTF-8; in every case
		// they override the BIG5 that is asked for.
		byte[][] forms = {bom.getBytes("UTF-16LE"), bom.getBytes("UTF-16BE"), bom.getBytes("UTF-8"), s.getBytes("UTF-8")};
		for (int i = 0; i < forms.length; i++) {
			// each load of t.txt makes a new book: Bt, Bt2, Bt3...
			String book = load("t.txt", forms[i], "BIG5");
			// i = 0 gives Bt, and i = 1 gives Bt2.
			assertTrue(book, book.endsWith("/Bt" + (i == 0 ? "" : "" + (i + 1))));
			assertEquals(s, text(book + "/t.txt"));
		}
	}

	@Test
	public void longTxtIsSplitAndNamesAreMadeSafe() throws Throwable {
		StringBuilder sb = new StringBuilder();
		// 24001 lines of 4 characters plus CRLF give 120005 characters once the CRs are dropped,
		// so the parts are 50000, 50000 and 20005 characters.
		for (int i = 0; i < 24001; i++) sb.append("一二三四\r\n");
		String book = load("long__book.txt", sb.toString().getBytes("UTF-8"), "GBK");
		// A double underscore in the file name becomes a double hyphen.
		assertTrue(book, book.endsWith("/Blong--book"));
		String all = sb.toString().replace("\r", "");
		assertEquals(all.substring(0, 50000), text(book + "/long--book 001.txt"));
		assertEquals(all.substring(50000, 100000), text(book + "/long--book 002.txt"));
		assertEquals(all.substring(100000), text(book + "/long--book 003.txt"));
		assertEquals(3, new File(book).list().length);
		// html is never split
		String html = "<p>" + all + "</p>";
		load("big.html", html.getBytes("UTF-8"), "GBK");
		assertEquals(html, text(books() + "/Bbig/big.html"));
		// In a name the colon and question mark turn fullwidth, and the asterisk becomes a space.
		assertTrue(load("a:b?*.txt", "x".getBytes(), "GBK").endsWith("/Ba：b？ "));
		try {
			load("empty.txt", new byte[0], "GBK");
			throw new AssertionError("an empty file was taken");
		} catch (Exception e) {
			assertEquals("The file is empty.", e.getMessage());
		}
		assertFalse(new File(books(), "Bempty").exists());
	}

	@Test
	public void epubWithoutPrologsIsReadAndSplitToTwoLevels() throws Throwable {
		File epub = new File(Environment.getExternalStorageDirectory(), "e.epub");
		// The NCX nests n3 under n2 and n4 under n3, so n4 is the third level; it has no XML
		// prolog, and its s5 anchor appears in no chapter.
		String ncx = "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head></head><navMap>"
				+ "<navPoint id=\"n1\"><navLabel><text>1</text></navLabel><content src=\"ch.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\"><navLabel><text>2</text></navLabel><content src=\"ch.xhtml#s2\"/>"
				+ "<navPoint id=\"n3\"><navLabel><text>3</text></navLabel><content src=\"ch.xhtml#s3\"/>"
				+ "<navPoint id=\"n4\"><navLabel><text>4</text></navLabel><content src=\"ch.xhtml#s4\"/></navPoint></navPoint></navPoint>"
				+ "<navPoint id=\"n5\"><navLabel><text>5</text></navLabel><content src=\"ch.xhtml#s5\"/></navPoint></navMap></ncx>";
		zip(epub, "UTF-8", "META-INF/container.xml", "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"meta.opf\"/></rootfiles></container>",
				"meta.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
						+ "<dc:title>夜:读__二</dc:title></metadata><manifest/></package>",
				"toc.ncx", ncx,
				"ch.xhtml", "<html><body><p>1</p><p id=\"s2\">2</p><p id=\"s3\">3</p><p id=\"s4\">4</p></body></html>");
		String book = add(epub, "GBK");
		// The title's colon and double underscore are replaced as in file names.
		assertTrue(book, book.endsWith("/B夜：读--二"));
		// an OPF at the archive's root: the whole folder is the book; the third level's anchor is not split
		assertEquals("{META-INF/container.xml=#, ch#s2.xhtml=<p id=\"s2\">2</p>, ch#s3.xhtml=<p id=\"s3\">3</p><p id=\"s4\">4</p></body></html>, "
				+ "ch.xhtml=<html><body><p>1</p>, content.opf=#, toc.ncx=#, wisbook_3_cover_m.png=0}", files(new File(book)));
		// The NCX is rewritten to point at the new files, only for the anchors that were split.
		assertEquals(ncx.replace("ch.xhtml#s2", "ch#s2.xhtml").replace("ch.xhtml#s3", "ch#s3.xhtml"), text(book + "/toc.ncx"));

		// an OPF without a title is no epub, and leaves nothing behind
		zip(epub, "UTF-8", "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"a/b.opf\"/></rootfiles></container>",
				"a/b.opf", "<package><metadata/><manifest/></package>");
		try {
			add(epub, "GBK");
			throw new AssertionError("taken");
		} catch (Exception e) {
			assertEquals("Not a valid epub book.", e.getMessage());
		}
		// A refused epub leaves no book folder.
		assertFalse(new File(books(), "Be").exists());
	}
}
