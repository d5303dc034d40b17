package com.alvero.mobile.wisbook.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.book.BookLoad;
import com.alvero.mobile.wisbook.host.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.DesktopAgent;

/** Book transfer from the shelf's Sync screen: to and from the desktop agent, and device to device. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/** Time allowed for a transfer step: the tests share a busy machine. */
	private static final long WAIT = 20000;
	private File _agent;
	private SyncbookActivity _device;

	@After
	public void tearDown() {
		DesktopAgent.stop();
		if (_device != null) _device.findViewById(R.id.chkPC).performClick();
	}

	/** J29: the checked books go to the agent's folder; after its stamp only changed books are preselected. */
	@Test
	public void exportsBooksToTheAgent() throws Throwable {
		MyTabActivity tabs = App.start();
		File pdf = tmp("Gamma.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
		load(tmp("Alpha.txt", "Chapter one\r\nIt begins.".getBytes(StandardCharsets.US_ASCII)), "Novels");
		load(zip(tmp("b.epub", null), epub("Beta")), "");
		load(pdf, "");
		// The books were added a while ago, before the agent's stamp.
		long t = System.currentTimeMillis() - 60000;
		for (String b : new String[] {"DNovels/BAlpha", "BBeta", "BGamma"})
			new File(MyApp.getBookDir(), b).setLastModified(t += 1000);
		SyncbookActivity sync = openSync(tabs, true);
		sync.findViewById(R.id.btnExport).performClick();
		ExportActivity export = next(ExportActivity.class);
		assertEquals("[row] (Novels)Alpha|✔\n[row] Gamma|✔\n[row] Beta|✔\n", rows(export));

		export.findViewById(R.id.btnExport).performClick();
		finished();
		assertArrayEquals(new String[] {"(Novels)Alpha.zip", "Beta.epub", "Gamma.pdf"}, books(_agent));
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(_agent, "Gamma.pdf").toPath()));
		try (ZipFile z = new ZipFile(new File(_agent, "Beta.epub"))) {
			assertTrue(z.getEntry("OPS/content.opf") != null && z.getEntry("OPS/toc.ncx") != null);
		}
		try (ZipFile z = new ZipFile(new File(_agent, "(Novels)Alpha.zip"))) {
			assertTrue(z.size() > 0);
		}

		// A book changed after the stamp is the only one the next export lists, and preselects.
		new File(MyApp.getBookDir(), "BBeta").setLastModified(System.currentTimeMillis());
		sync.findViewById(R.id.btnExport).performClick();
		export = next(ExportActivity.class);
		assertEquals("[row] Beta|✔\n", rows(export));
		export.findViewById(R.id.chkAll).performClick();
		assertEquals("[row] (Novels)Alpha\n[row] Beta|✔\n[row] Gamma\n", rows(export));
	}

	/** J30: books from the agent's wisbook list (one in a category) and from its iTunes list land on the shelf. */
	@Test
	public void importsBooksFromTheAgent() throws Throwable {
		MyTabActivity tabs = App.start();
		SyncbookActivity sync = openSync(tabs, true);
		Files.write(new File(_agent, "(Novels)Delta.txt").toPath(), "Delta\r\nThe end.".getBytes(StandardCharsets.US_ASCII));
		// iTunes keeps an epub as a folder.
		for (String[] e : epub("Epsilon")) {
			File f = new File(_agent, "iTunes/Epsilon.epub/" + e[0]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), e[1].getBytes(StandardCharsets.UTF_8));
		}
		sync.findViewById(R.id.btnImport).performClick();
		ImportActivity imp = next(ImportActivity.class);
		assertTrue(rows(imp), App.until(() -> rows(imp).startsWith("[row] (Novels)Delta.txt|"), WAIT));
		ListView lv = imp.findViewById(R.id.listview1);
		lv.performItemClick(null, 0, 0);
		imp.findViewById(R.id.btnImport).performClick();
		finished();
		close();

		imp.findViewById(R.id.chkItunes).performClick();
		assertTrue(App.until(() -> rows(imp).startsWith("[row] Epsilon.epub/|"), WAIT));
		imp.findViewById(R.id.btnSelectAll).performClick();
		imp.findViewById(R.id.btnImport).performClick();
		finished();
		close();
		tabs.getTabHost().setCurrentTabByTag("bookmark");
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		String shelf = rows(tabs.getCurrentActivity());
		assertTrue(shelf, shelf.contains("[row] Novels(1)") && shelf.contains("[row] Epsilon"));
		assertTrue(new File(MyApp.getBookDir(), "DNovels/BDelta").isDirectory());

		// A computer without an iTunes library.
		AppUtils.deleteDir(new File(_agent, "iTunes"));
		imp.findViewById(R.id.chkWisbook).performClick();
		assertTrue(rows(imp), App.until(() -> rows(imp).startsWith("[row] (Novels)Delta.txt|"), WAIT));
		imp.findViewById(R.id.chkItunes).performClick();
		assertTrue(App.until(() -> dialog().contains("No iTunes library"), WAIT));
		assertEquals("", rows(imp));
	}

	/** J30: with the agent gone before it lists, Select All and Import keep the screen and say no book is selected. */
	@Test
	public void importsWithoutAListing() throws Throwable {
		MyTabActivity tabs = App.start();
		SyncbookActivity sync = openSync(tabs, true);
		sync.findViewById(R.id.btnImport).performClick();
		App.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, WAIT);
		DesktopAgent.stop();
		ImportActivity imp = App.next(ImportActivity.class);
		imp.findViewById(R.id.btnSelectAll).performClick();
		imp.findViewById(R.id.btnImport).performClick();
		assertTrue(dialog(), dialog().contains("No book is selected."));
	}

	/** J31: a book whose sender's connection drops before its announced length does not land on the shelf. */
	@Test
	public void dropsABookCutOffOnItsWay() throws Throwable {
		MyTabActivity tabs = App.start();
		_device = openSync(tabs, false);
		_device.findViewById(R.id.chkDevice).performClick();
		assertTrue(App.until(() -> listening(12012), WAIT));
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 12012)) {
			s.getOutputStream().write("PUT_FILE=(Novels)Alpha.txt\r\nLENGTH=40\r\nChapter one\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		// The receiver takes one connection at a time: its answer to the next one shows it is done with the first.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 12012)) {
			s.setSoTimeout((int) WAIT);
			s.getOutputStream().write("GET_SERVER_INFO\r\n".getBytes(StandardCharsets.US_ASCII));
			assertEquals("os=Android,version=4.7", AppUtils.readLine(s.getInputStream()));
		}
		assertFalse(new File(MyApp.getBookDir(), "DNovels/BAlpha").exists());
	}

	/** J31: a device in Device mode receives the books another device sends it. */
	@Test
	public void sendsBooksToAnotherDevice() throws Throwable {
		// Both devices live in this one process: each runs its tasks on its own threads, as two apps would.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		MyTabActivity tabs = App.start();
		// They share one sdcard too: the sender zips other books into the temp folder where the receiver
		// writes what it gets, so the book sent is a pdf, which goes from its own file.
		load(tmp("Gamma.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII)), "Novels");
		_device = openSync(tabs, false);
		_device.findViewById(R.id.chkDevice).performClick();
		assertTrue(App.until(() -> listening(12012), WAIT));
		SyncbookActivity sender = openSync(tabs, false);
		sender.findViewById(R.id.chkDevice).performClick();
		assertTrue(App.until(() -> listening(21021), WAIT));
		sender.findViewById(R.id.btnTransfer).performClick();
		ExportActivity send = next(ExportActivity.class);
		assertEquals("[row] (Novels)Gamma|✔\n", rows(send));
		send.findViewById(R.id.btnExport).performClick();
		finished();
		// The copy received lands beside the book sent, on the one shelf.
		assertTrue(App.until(() -> new File(MyApp.getBookDir(), "DNovels/BGamma2/Gamma.pdf").exists(), WAIT));
	}

	private SyncbookActivity openSync(MyTabActivity tabs, boolean agent) throws Exception {
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		tabs.getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(2).performClick();
		SyncbookActivity sync = App.next(SyncbookActivity.class);
		if (agent) {
			_agent = Files.createTempDirectory("agent").toFile();
			DesktopAgent.start(_agent);
		}
		((EditText) sync.findViewById(R.id.txtIP)).setText("127.0.0.1");
		return sync;
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void finished() {
		assertTrue(dialog(), App.until(() -> dialog().contains("Transfer finished."), WAIT));
	}

	/**
	 * Closes the transfer dialog. Its button only posts the dismissal, whose listener cancels the screen's
	 * running task: the main thread runs it before the user's next tap, as on a device.
	 */
	private static void close() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.idle();
	}

	private static String dialog() {
		return App.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder());
	}

	private static String rows(Activity act) {
		return App.describe(act.findViewById(R.id.listview1), new StringBuilder());
	}

	private static <T extends Activity> T next(Class<T> type) {
		App.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, WAIT);
		return App.next(type);
	}

	private static void load(File f, String cat) throws Throwable {
		BookLoad.getInstance().loadBook(f.getAbsolutePath(), cat, "GBK", null, RuntimeEnvironment.getApplication(), null);
	}

	private static String[] books(File dir) {
		String[] names = dir.list((d, n) -> !n.startsWith("."));
		Arrays.sort(names);
		return names;
	}

	private static File tmp(String name, byte[] data) throws Exception {
		File f = new File(Files.createTempDirectory("src").toFile(), name);
		if (data != null) Files.write(f.toPath(), data);
		return f;
	}

	private static File zip(File f, String[][] entries) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String[] e : entries) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	/** The files of a small epub with the given title: name, content. */
	private static String[][] epub(String title) {
		return new String[][] {
			{"mimetype", "application/epub+zip"},
			{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
			{"OEBPS/book.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>" + title + "</dc:title></metadata><manifest><item id=\"c1\" href=\"c1.html\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"ncx\" href=\"book.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>"},
			{"OEBPS/book.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap><navPoint id=\"p1\" playOrder=\"1\">"
					+ "<navLabel><text>One</text></navLabel><content src=\"c1.html\"/></navPoint></navMap></ncx>"},
			{"OEBPS/c1.html", "<html><body><p>" + title + " one.</p></body></html>"}};
	}
}
