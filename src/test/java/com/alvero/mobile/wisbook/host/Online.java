package com.alvero.mobile.wisbook.host;

import static org.robolectric.Shadows.shadowOf;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.R;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The online jobs' test helpers: data for the server stand-in's folder (App.data, layout in README.md)
 * and taps on the screens.
 */
public class Online {

	/** Writes a file under App.data (after App.startServer()). */
	public static void put(String path, String text) throws Exception {
		write(new File(App.data, path), text);
	}

	public static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(UTF_8));
	}

	/** A page as a browser gets it with the cookie header given. */
	public static String fetch(String url, String cookie) throws Exception {
		URLConnection c = new URL(url).openConnection();
		c.setRequestProperty("Cookie", cookie);
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	/** A user with an MD5 password and credits; more lines of user.properties may follow. */
	public static void user(String id, String pwd, int credits, String... lines) throws Exception {
		String hex = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pwd.getBytes(UTF_8))));
		put("users/" + id + "/user.properties", "pwd=" + hex + "\ncredits=" + credits + "\ncreateTime=2024-01-02 10:00\n"
				+ String.join("\n", lines) + "\n");
	}

	/** A user the app logs in by itself at start, as after ticking "Log in automatically". */
	public static void member(String id, String pwd, int credits, String... lines) throws Exception {
		user(id, pwd, credits, lines);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("userid", id)
				.putString("pwd", AppUtils.mixInfo(pwd)).putString("autologin", "true").commit();
	}

	/** Room 2w: shelf 1=Novels, category 3=Wuxia, book 7=Sword with two chapters, one with an image. */
	public static void store() throws Exception {
		String book = "rooms/2w/1=Novels/3=Wuxia/7=Sword/";
		put(book + "01.Dawn.htm", "<html><body><p>The dawn chapter.</p><img src=\"pic.png\"/></body></html>");
		put(book + "02.Dusk.txt", "The dusk chapter.\n");
		put(book + "book.properties", "credits=1\n");
		Files.write(new File(App.data, book + "pic.png").toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg=="));
	}

	/** Taps what shows the text: a list row with a text that equals it, else the nearest clickable view around a text holding it. */
	public static void tap(View root, String text) {
		if (!tapIn(root, text))
			throw new AssertionError("nothing shows " + text + " in\n" + App.describe(root, new StringBuilder()));
		App.idle();
	}

	private static boolean tapIn(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof AdapterView<?> lv) {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				View row = lv.getAdapter().getView(i, null, lv);
				if (("|" + App.describe(row, new StringBuilder()).trim().replace('\n', '|') + "|").contains("|" + text + "|"))
					return lv.performItemClick(row, i, lv.getAdapter().getItemId(i)) || true;
			}
		} else if (v instanceof TextView tv && tv.getText().toString().contains(text)) {
			for (View c = v; c != null; c = c.getParent() instanceof View p ? p : null)
				if (c.isClickable()) return c.performClick() || true;
		} else if (v instanceof ViewGroup g) {
			for (int i = 0; i < g.getChildCount(); i++)
				if (tapIn(g.getChildAt(i), text)) return true;
		}
		return false;
	}

	/**
	 * Scrolls to the list row that shows the text and long-presses it, as a finger does (down, hold,
	 * up); returns the context menu that pops up.
	 */
	public static View longPress(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (!App.describe(lv.getAdapter().getView(i, null, lv), new StringBuilder()).contains(text)) continue;
			lv.setSelection(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
			long t = SystemClock.uptimeMillis();
			float y = row.getTop() + row.getHeight() / 2f;
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 400));
			lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
			App.idle();
			return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		}
		throw new AssertionError("no row " + text + " in\n" + App.describe(lv, new StringBuilder()));
	}

	/** The dialog shown last. */
	@SuppressWarnings("unchecked")
	public static <D extends Dialog> D dialog() {
		return (D) ShadowDialog.getLatestDialog();
	}

	/** What a dialog shows. */
	public static String shown(Dialog d) {
		return App.describe(d.getWindow().getDecorView(), new StringBuilder());
	}

	/** Types into the login dialog on show and presses OK. */
	public static void login(String user, String pwd) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.txtUserID)).setText(user);
		((EditText) d.findViewById(R.id.txtPasswd)).setText(pwd);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Presses a dialog's button and lets its handler run. */
	public static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		App.idle();
	}
}
