/*
 * Drives the app's Store tab end to end under Robolectric against a local server. Each test starts
 * the server and seeds users, books and posts through Online or through files under App.data, then
 * starts the app and walks its screens with the Online tap, press and dialog helpers. Results are
 * checked twice: on screen through App.screen, and in the server's own files through serverFile.
 * The static tabs field is set by storeTab and read later in the same test, so storeTab has to run
 * before any use of it.
 */
package com.alvero.mobile.wisbook.store;

import static com.alvero.mobile.wisbook.host.Online.dialog;
import static com.alvero.mobile.wisbook.host.Online.press;
import static com.alvero.mobile.wisbook.host.Online.shown;
import static com.alvero.mobile.wisbook.host.Online.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BrowserActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.book.BookActivity;
import com.alvero.mobile.wisbook.book.ChapterActivity;
import com.alvero.mobile.wisbook.host.App;
import com.alvero.mobile.wisbook.host.Online;

/** The Store tab's online jobs against the server stand-in (room 2w of Online.store(), user reader). */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
	/**
	 * Overwritten by each storeTab call; j21 declares its own local tabs instead.
	 */
	static MyTabActivity tabs;

	/**
	 * Reads a file the server keeps under App.data as UTF-8, so a test checks what the server
	 * stored rather than only what the app shows.
	 */
	static String serverFile(String path) throws Exception {
		return Files.readString(new File(App.data, path).toPath());
	}

	/** Starts the app (its user logs in by itself) and shows the Store tab. */
	static Activity storeTab() throws Exception {
		tabs = App.start();
		// Waits for the login only when an autologin preference exists; with none, as in j25 where
		// no member is set up, the store tab is shown at once.
		if (MyApp.getSharedPreferences().getString("autologin", null) != null)
			assertTrue(App.until(() -> ((MyApp) tabs.getApplication()).u_id != null, 5000));
		tabs.getTabHost().setCurrentTabByTag("bookstore");
		return tabs.getCurrentActivity();
	}

	/** The store's rooms, shelves, categories and books down to book Sword. */
	static BookActivity openSword() throws Exception {
		Activity store = storeTab();
		tap(store.getWindow().getDecorView(), "Online Library");
		tap(store.getWindow().getDecorView(), "Novels");
		// The first two taps stay on the store tab's own list; Novels opens a new category screen,
		// where the last two taps happen.
		CategoryActivity cats = App.next(CategoryActivity.class);
		tap(cats.getWindow().getDecorView(), "Wuxia");
		tap(cats.getWindow().getDecorView(), "Sword");
		return App.next(BookActivity.class);
	}

	/**
	 * The server starts first, then user reader gets password secret and 20 credits (j19's price
	 * dialog shows 20), then the store content that openSword walks through.
	 */
	static void withStore() throws Exception {
		App.startServer();
		Online.member("reader", "secret", 20);
		Online.store();
	}

	@Test
	public void j18RoomsToAnOnlineChapterWithAnImage() throws Exception {
		withStore();
		BookActivity book = openSword();
		// The whole screen text is the failure message, so a failed match shows what was there
		// instead.
		assertTrue(App.screen(book), App.screen(book).contains("Credits: 1\nDownload\nReviews\n[row] 01.Dawn\n[row] 02.Dusk"));
		tap(book.getWindow().getDecorView(), "01.Dawn");
		ChapterActivity chapter = App.next(ChapterActivity.class);
		assertTrue(App.until(() -> App.screen(chapter).contains("The dawn chapter."), 5000));
		MyApp app = (MyApp) chapter.getApplication();
		// The absolute image URL is the key the app's temp_images map holds the chapter's picture
		// under.
		String image = "http://" + App.host + "/wisbook/image?room=2w&bid=3_7&src=pic.png";
		assertTrue(App.until(() -> app.temp_images != null && app.temp_images.get(image) != null, 5000));
		Drawable d = app.temp_images.get(image);
		// A width of 2 ties the drawable to the picture the server sent, which is 2 pixels wide.
		assertEquals(2, d.getIntrinsicWidth());
	}

	@Test
	public void j19DownloadIntoTheShelf() throws Exception {
		withStore();
		BookActivity book = openSword();
		tap(book.getWindow().getDecorView(), "Download");
		// With a price of 2.0 and 20 credits, the server should keep 20 - 2 = 18, which is checked
		// below.
		assertTrue(shown(dialog()).contains("Price: 2.0 credits\nYour credits: 20"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// done before anyone opens its progress screen: the notification goes, the book is on the shelf
		NotificationManager nm = (NotificationManager) book.getSystemService(Context.NOTIFICATION_SERVICE);
		File chapter = new File(AppUtils.getSdcardPath(), "wisbook/books/BSword/01.Dawn.htm");
		// Both conditions must hold within 5000 ms: the first chapter file exists and no
		// notification is left.
		assertTrue(App.until(() -> chapter.isFile() && shadowOf(nm).getAllNotifications().isEmpty(), 5000));
		assertTrue(serverFile("users/reader/user.properties").contains("credits=18"));
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		// The book folder BSword shows on the shelf as Sword; j21 likewise names BPoems as Poems.
		assertTrue(App.screen(tabs.getCurrentActivity()).contains("[row] Sword"));
	}

	@Test
	public void j20ReadAndPostReviews() throws Exception {
		withStore();
		// First line is the book title, then one tab-separated line per post: user, time, text.
		Online.put("topics/4.txt", "Sword\nold\t2024-01-01 10:00\tA fine read\n");
		BookActivity book = openSword();
		tap(book.getWindow().getDecorView(), "Reviews(1)");
		ReviewActivity rev = App.next(ReviewActivity.class);
		assertTrue(App.screen(rev), App.screen(rev).contains("2 posts, page 1\nold\n2024-01-01 10:00\nA fine read"));
		((EditText) rev.findViewById(R.id.txtContent)).setText("Loved the dawn");
		// the server restarts on its port: the app's kept connections to it are closed
		App.server.stop();
		App.server.start(Integer.parseInt(App.host.split(":")[1]), App.data);
		tap(rev.getWindow().getDecorView(), "Submit");
		// The count goes from 2 to 3 posts once the new post is saved.
		assertTrue(App.until(() -> App.screen(rev).contains("3 posts, page 1"), 5000));
		assertTrue(App.screen(rev).contains("A fine read\nreader\n") && App.screen(rev).contains("\nLoved the dawn\n"));
		// (?s) lets . cross newlines; the file must end with reader's post, with any timestamp
		// between the tabs.
		assertTrue(serverFile("topics/4.txt").matches("(?s).*\nreader\t[^\t]+\tLoved the dawn\n"));
	}

	@Test
	public void j21UploadShelfBooksAsZipAndEpub() throws Exception {
		// No store content here: the two shelf books are written straight into the app's books
		// folder, one a plain text chapter, one an htm chapter with its toc.ncx.
		App.startServer();
		Online.member("reader", "secret", 20);
		File books = new File(AppUtils.getSdcardPath(), "wisbook/books");
		Online.write(new File(books, "BPoems/01 Spring.txt"), "Spring rain.\n");
		Online.write(new File(books, "BTales/c1.htm"), "<html><body><p>Once.</p></body></html>");
		Online.write(new File(books, "BTales/toc.ncx"), "<?xml version=\"1.0\"?><ncx><navMap><navPoint id=\"n1\">"
				+ "<navLabel><text>Once</text></navLabel><content src=\"c1.htm\"/></navPoint></navMap></ncx>");
		MyTabActivity tabs = App.start();
		// Waits for the login without checking the autologin preference.
		assertTrue(App.until(() -> ((MyApp) tabs.getApplication()).u_id != null, 5000));
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		Activity shelf = tabs.getCurrentActivity();
		for (String name : new String[] {"Poems", "Tales"}) {
			tap(shelf.getWindow().getDecorView(), name);
			BookActivity book = App.next(BookActivity.class);
			tap(book.getWindow().getDecorView(), "Upload");
			UploadActivity up = App.next(UploadActivity.class);
				up.findViewById(R.id.btnUpload).performClick();
			// The upload result shows as a dialog once the remote screen opens.
			App.next(RemoteActivity.class);
				assertTrue(App.until(() -> shown(dialog()).contains("\"" + name + "\" is uploaded."), 5000));
		}
		// The server puts each uploaded book in its own folder under this category, and each
		// folder's name ends with = and the title.
		File[] mine = new File(App.data, "users/reader/books/其它").listFiles();
		// Exactly one folder for each of the two uploads.
		assertEquals(2, mine.length);
		for (File b : mine) {
			if (b.getName().endsWith("=Poems")) assertTrue(new File(b, "01 Spring.txt").isFile());
			else assertTrue(new File(b, "toc.ncx").isFile() && new File(b, "c1.htm").isFile());
		}
	}

	@Test
	public void j22MyLibraryAndItsManagePage() throws Exception {
		App.startServer();
		Online.member("reader", "secret", 20);
		// The folder 1700000000000=Odes under category Poetry shows in the app as book Odes.
		Online.put("users/reader/books/Poetry/1700000000000=Odes/01.Ode.txt", "An ode.\n");
		Activity store = storeTab();
		tap(store.getWindow().getDecorView(), "My Library");
		CategoryActivity cats = App.next(CategoryActivity.class);
		tap(cats.getWindow().getDecorView(), "Poetry");
		tap(cats.getWindow().getDecorView(), "Odes");
		BookActivity book = App.next(BookActivity.class);
		assertTrue(App.screen(book), App.screen(book).contains("[row] 01.Ode"));

		// Manage my library is an entry on the category screen, reached again through cats.
		tap(cats.getWindow().getDecorView(), "Manage my library");
		BrowserActivity br = App.next(BrowserActivity.class);
		// Robolectric's WebView loads no page: the page is fetched with the cookie the browser was given
		WebView web = (WebView) ((ViewGroup) br.findViewById(android.R.id.content)).getChildAt(0);
		String url = "http://" + App.host + "/wisbook/books_my.jsp?act=man";
		// The shadow records the URL the browser asked to load, even though nothing is loaded.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Fetching the page with the cookie the app set for that URL proves that the browser was
		// handed the user's session.
		assertTrue(Online.fetch(url, CookieManager.getInstance().getCookie(url)).contains("<td>Odes</td>"));
	}

	@Test
	public void j23SearchTheServersLibrary() throws Exception {
		withStore();
		Activity store = storeTab();
		tap(store.getWindow().getDecorView(), "Web Search");
		WebSearchActivity ws = App.next(WebSearchActivity.class);
		// Picks the server's library as the search target before the key is typed.
		tap(ws.getWindow().getDecorView(), "My library");
		((TextView) ws.findViewById(R.id.txtKey)).setText("swo");
		tap(ws.getWindow().getDecorView(), "Search");
		// The key swo finds Sword, so the match ignores case and needs only the title's start or
		// part; each row reads title|category.
		assertTrue(App.until(() -> App.screen(ws).contains("[row] 1 results\n[row] Sword|Wuxia"), 5000));
		tap(ws.findViewById(R.id.lvResults), "Sword");
		BookActivity book = App.next(BookActivity.class);
		assertTrue(App.screen(book), App.screen(book).contains("[row] 01.Dawn"));
	}

	@Test
	public void j25AddEditAndDeleteACustomStore() throws Exception {
		// No member is created, so storeTab does not wait for a login.
		App.startServer();
		Activity store = storeTab();
		MyApp app = (MyApp) store.getApplication();
		ListView lv = store.findViewById(R.id.listview1);
		tap(lv, "Add a Store");
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.txtTitle)).setText("My_shop");
		((EditText) d.findViewById(R.id.txtURL)).setText(App.host + "/opds");
		((CheckBox) d.findViewById(R.id.chkOPDS)).setChecked(true);
		press(d, DialogInterface.BUTTON_POSITIVE);
		// The title's underscore comes back as a hyphen, and the empty brief takes the title.
		assertTrue(App.screen(store).contains("[row] My-shop|My-shop\n[row] Add a Store"));
		assertEquals("opds://" + App.host + "/opds__My-shop__My-shop", app.getPreference("store_others"));

		tap(Online.longPress(lv, "My-shop"), "Edit");
		assertTrue(shown(dialog()).contains("My-shop\nWeb address\nhttp://" + App.host + "/opds"));
		((EditText) dialog().findViewById(R.id.txtBrief)).setText("Mine");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Editing changes only the brief, from My-shop to Mine.
		assertEquals("opds://" + App.host + "/opds__My-shop__Mine", app.getPreference("store_others"));

		tap(Online.longPress(lv, "My-shop"), "Delete");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(!App.screen(store).contains("My-shop"));
		// Deleting the only custom store leaves the preference as an empty string, not null.
		assertEquals("", app.getPreference("store_others"));

		tap(lv, "Add a Store");
		((EditText) dialog().findViewById(R.id.txtTitle)).setText("Safe");
		((EditText) dialog().findViewById(R.id.txtURL)).setText("https://" + App.host + "/shop");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Without OPDS ticked, the https address is saved as typed.
		assertEquals("https://" + App.host + "/shop__Safe__Safe", app.getPreference("store_others"));

		// with the list focused, a key press on its first row, the Bookstores label, opens nothing
		lv.requestFocus();
		// Row 0 is the Bookstores label; DPAD_CENTER down then up would open a selected store row.
		lv.setSelection(0);
		App.idle();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			store.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER));
		// Null means no activity was started by the key press.
		assertEquals(null, shadowOf(store.getApplication()).getNextStartedActivity());
	}
}
