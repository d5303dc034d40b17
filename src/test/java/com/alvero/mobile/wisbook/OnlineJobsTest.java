/*
 * Drives the app's start-up and online features end to end under Robolectric, against a local
 * server. Each test first starts the server with App.startServer and seeds its users and files
 * through Online. It then starts the tab shell with App.start and checks screens, dialogs,
 * preferences and the user records the server writes. Seeding has to come before App.start,
 * because the start-up jobs read the server at once. The helpers above the tests hold the steps
 * several tests repeat: seeding the news data, switching tabs, reading a user's record and
 * restarting the app.
 */
package com.alvero.mobile.wisbook;

import static com.alvero.mobile.wisbook.host.Online.dialog;
import static com.alvero.mobile.wisbook.host.Online.press;
import static com.alvero.mobile.wisbook.host.Online.shown;
import static com.alvero.mobile.wisbook.host.Online.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alvero.mobile.wisbook.book.ChapterActivity;
import com.alvero.mobile.wisbook.comm.ChannelActivity;
import com.alvero.mobile.wisbook.comm.NotebookActivity;
import com.alvero.mobile.wisbook.host.App;
import com.alvero.mobile.wisbook.host.Online;

/** The shell's start-up check, login, online bookmarks and the News tab, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

	/**
	 * The running Robolectric application, cast to MyApp so tests can read its logged-in user id
	 * u_id.
	 */
	static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/** The user's record on the server ("" while it is being written). */
	static String user(String id) {
		// Any read failure, such as the record not being written yet, yields the empty string.
		// Callers polling with contains then just see no match and keep waiting.
		try {
			return Files.readString(new File(App.data, "users/" + id + "/user.properties").toPath());
		} catch (Exception e) {
			return "";
		}
	}

	static Activity tab(MyTabActivity tabs, String tag) {
		// Switching by tag makes the chosen tab current, so getCurrentActivity then returns that
		// tab's activity.
		tabs.getTabHost().setCurrentTabByTag(tag);
		return tabs.getCurrentActivity();
	}

	/** The app's start as after an exit: Back on the tabs ends the run, the launcher starts the next. */
	static MyTabActivity restart(MyTabActivity tabs) throws Exception {
		// Both the down and the up event are sent, as a real key press would send them.
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The next App.start is only made once the old shell is finishing, so the two runs do not
		// overlap.
		App.until(tabs::isFinishing, 8000);
		return App.start();
	}

	/** A user who logs in by itself and has a message unread; a notice and two channel links. */
	static void newsData() throws Exception {
		// The last argument is the user's credits: j27 later expects the profile dialog to show
		// "Credits: 5" for this user.
		Online.member("reader", "secret", 5);
		// One line in messages.txt is one unread message: j27 shows the Messages row with 1, and
		// j1's badge adds it to the notice for 2.
		Online.put("users/reader/messages.txt", "Welcome\n");
		Online.put("site.properties", "notice=Version 4.8 is out\n");
		// The {host} and {uid} placeholders are filled in by the app: j27 expects Messages to open
		// /uspace.jsp?uid=reader on the server.
		Online.put("channels.xml", "<link name=\"Messages\" isPub=\"false\" url=\"http://{host}/uspace.jsp?uid={uid}\"/>\n"
				+ "<link name=\"Credits\" isPub=\"true\" url=\"http://{host}/topic-1.html\"/>\n");
	}

	static boolean rated() {
		// Looks through every dialog shown so far in the run, not just the latest, so a prompt
		// opened before the shell finished still counts.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> shown(d).contains("Do you enjoy wisbook?"));
	}

	@Test
	public void j1DailyCheckAtStart() throws Exception {
		App.startServer();
		newsData();
		// The double underscores split each store's fields, which the bookstore tab shows as "Host
		// shop|Its own books".
		Online.put("searches.xml", "<stores>http://{host}/shop__Host shop__Its own books</stores>\n");
		// With the start count at 29, the first run must not show the rating prompt yet, while
		// ending it and starting again must.
		MyApp.getSharedPreferences().edit().putInt("score_count", 29).commit();
		// upg names the server's own address: reached under another name, the app takes that one up
		String announced = App.host;
		// The property only has to last through App.start. The finally clears it even if the start
		// throws, so later tests see no override.
		System.setProperty("wisbook.web_host", announced.replace("127.0.0.1", "localhost"));
		MyTabActivity tabs;
		try {
			tabs = App.start();
		} finally {
			System.clearProperty("wisbook.web_host");
		}
		// newsData's user logs in by itself, so a non-null u_id shows that the start-up jobs have
		// reached the server before the checks below.
		assertTrue(App.until(() -> app().u_id != null, 5000));
		App.idle();
		assertEquals(announced, MyApp.web_host);
		assertEquals(announced, MyApp.getSharedPreferences().getString("web_host", null));
		// the news badge counts the notice and the unread message
		assertEquals("2", ((TextView) tabs.findViewById(R.id.lblBadget)).getText().toString());
		String news = App.screen(tab(tabs, "booknews"));
		// The screen text is passed as the message, so a failure prints what the tab actually
		// showed.
		assertTrue(news, news.contains("[row] Credits") && news.contains("Version 4.8 is out"));
		assertTrue(App.screen(tab(tabs, "bookstore")).contains("Host shop|Its own books"));
		assertTrue(!rated());

		// Back ends the run; the 30th start asks for a rating
		restart(tabs);
		// tabs is the old shell, which restart has left finishing. The prompt is looked for among
		// all dialogs shown across both runs.
		assertTrue(tabs.isFinishing() && rated());
	}

	@Test
	public void j9OnlineBookmarksGoToTheServer() throws Exception {
		App.startServer();
		Online.store();
		// a bookmark another device sent, newer than this one's (none)
		Online.member("reader", "secret", 5, "bookmarks=2w_3_7/01.Dawn.htm*0__Sword", "style=ltime=" + System.currentTimeMillis());
		MyTabActivity tabs = App.start();
		Activity marks = tabs.getCurrentActivity();
		// The row appears only after the start-up sync has fetched the other device's bookmark
		// from the server.
		assertTrue(App.until(() -> App.screen(marks).contains("[row] Sword"), 5000));
		// with the list focused, a key press on its selected row, the Recents label, opens nothing
		marks.findViewById(R.id.listview1).requestFocus();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			marks.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER));

		tap(marks.getWindow().getDecorView(), "Sword");
		ChapterActivity chapter = App.next(ChapterActivity.class);
		// Each item is picked from the menu that a Menu key-up opens. Moving to the next chapter
		// before bookmarking is why the record must name 02.Dusk.txt rather than 01.Dawn.htm.
		for (String item : new String[] {"Next chapter", "Bookmark"}) {
			chapter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
			App.idle();
			tap(dialog().getWindow().getDecorView(), item);
		}
		assertTrue(App.until(() -> user("reader").contains("bookmarks=2w_3_7/02.Dusk.txt*0__Sword"), 5000));
		// Back closes the reader; the system then pauses it (Robolectric leaves that to the host)
		chapter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chapter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		new Instrumentation().callActivityOnPause(chapter);
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The recents check that follows does not poll, so the record must already hold the
		// recents by the time the shell is finishing.
		assertTrue(App.until(tabs::isFinishing, 8000));
		assertTrue(user("reader").contains("recents=2w_3_7/02.Dusk.txt*0__Sword"));
	}

	@Test
	public void j17LoginDialog() throws Exception {
		App.startServer();
		Online.user("reader", "secret", 20);
		MyTabActivity tabs = App.start();
		Activity news = tab(tabs, "booknews");
		tap(news.getWindow().getDecorView(), "Login");
		View login = dialog().getWindow().getDecorView();
		tap(login, "Register");
		// Robolectric records the started activity instead of opening a browser, so its data URI
		// can be checked.
		Intent browse = shadowOf(app()).getNextStartedActivity();
		assertEquals("http://" + App.host + "/register.jsp", browse.getDataString());
		// the external browser's part: the page's form creates the user
		HttpURLConnection c = (HttpURLConnection) new URL(browse.getDataString()).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("userID=newbie&pwd=pw2".getBytes());
		assertEquals(200, c.getResponseCode());
		tap(login, "Forgot password?");
		assertEquals("http://" + App.host + "/findpwd.jsp", shadowOf(app()).getNextStartedActivity().getDataString());

		Online.login("reader", "wrong");
		// A wrong password must leave the server's error message in the dialog and no user id set.
		assertTrue(shown(dialog()).contains("用户名或密码错误"));
		assertEquals(null, app().u_id);

		tap(news.getWindow().getDecorView(), "Login");
		((CheckBox) dialog().findViewById(R.id.chkAuto)).setChecked(true);
		Online.login("newbie", "pw2");
		assertTrue(App.until(() -> "Logged in.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		AlertDialog profile = dialog();
		assertTrue(shown(profile), shown(profile).contains("newbie") && shown(profile).contains("Credits: 0"));
		// The credits change on the server after login; pressing the positive button must fetch
		// them again, turning "Credits: 0" into "Credits: 7".
		Online.user("newbie", "pw2", 7);
		press(profile, DialogInterface.BUTTON_POSITIVE);
		assertTrue(App.until(() -> shown(profile).contains("Credits: 7"), 5000));

		restart(tabs);
		assertTrue(App.until(() -> "newbie".equals(app().u_id), 5000));
	}

	@Test
	public void j27NewsTabRows() throws Exception {
		App.startServer();
		newsData();
		MyTabActivity tabs = App.start();
		assertTrue(App.until(() -> app().u_id != null, 5000));
		Activity news = tab(tabs, "booknews");
		ListView lv = news.findViewById(R.id.listview1);
		assertTrue(App.screen(news).startsWith("[row] Tools\n[row] Login|Logged in\n[row] Notebook\n[row] Language\n"
				+ "[row] Help\n[row] Community\n[row] Version 4.8 is out\n[row] Messages|1\n[row] Credits\n"));

		tap(lv, "Login");
		assertTrue(shown(dialog()).startsWith("reader\nCredits: 5\n"));
		tap(lv, "Notebook");
		App.next(NotebookActivity.class);
		tap(lv, "Help");
		assertTrue(shown(dialog()).contains("connection to " + App.host));
		tap(lv, "Language");
		tap(dialog().getWindow().getDecorView(), "Traditional Chinese (BIG5)");
		// Picking a language stores its charset name under "charset" and tells the user that the
		// change takes effect later.
		assertEquals("BIG5", MyApp.getSharedPreferences().getString("charset", null));
		assertTrue(shown(dialog()).contains("The new language takes effect"));
		tap(lv, "Version 4.8 is out");
		assertEquals("market://search?q=wisbook", shadowOf(app()).getNextStartedActivity().getDataString());

		// web pages open in the app's browser with the app's session cookie and its ft cookie
		String session = "ejf_lsessid=" + MyHttpClient.getInstance().getLoginID() + "; ft" + App.host.replace(".", "") + "=";
		for (String[] row : new String[][] {{"Messages", "/uspace.jsp?uid=reader"}, {"Credits", "/topic-1.html"}}) {
			tap(lv, row[0]);
			App.next(BrowserActivity.class);
			assertTrue(CookieManager.getInstance().getCookie("http://" + App.host + row[1]).contains(session));
		}
	}

	@Test
	public void j28ChannelsOpenAfterOnesThatAreGone() throws Exception {
		App.startServer();
		Online.put("channels.xml", "<link name=\"Gone\" isPub=\"true\" url=\"http://{host}/news/gone/rss\" style=\"content\"/>"
				+ "<link name=\"Daily\" isPub=\"true\" url=\"http://{host}/news/daily/rss\" style=\"content\"/>");
		Online.put("news/daily/a.html", "<html><head><title>Rain tomorrow</title></head><body><p>Rain.</p></body></html>");
		MyTabActivity tabs = App.start();
		assertTrue(App.until(() -> MyApp.getSharedPreferences().getString("channels", "").contains(App.host), 5000));
		// two answers "not found" leave the host's two connections free for the next channel
		for (String name : new String[] {"Gone", "Gone", "Daily"}) {
			tap(tab(tabs, "booknews").getWindow().getDecorView(), name);
			ChannelActivity channel = App.next(ChannelActivity.class);
			// "Gone" has no files on the server, so its channel shows the 404. Daily's page title,
			// by contrast, must show as a row.
			assertTrue(name, App.until(() -> App.screen(channel).contains(name.equals("Gone") ? ": 404" : "[row] Rain tomorrow"), 5000));
		}
	}
}
