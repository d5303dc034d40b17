package com.alvero.mobile.wisbook.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MainActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.MyTabActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;

/**
 * The host's side of a run: the app started from its launcher as Android starts it, with the server
 * stand-in on a loopback port and the preference web_host pointing at it, and helpers to follow the
 * screens the app opens.
 */
public class App {
	public static AppServer server;
	public static File data;
	public static String host;

	/** Starts the server stand-in over a new, empty data folder (the test fills it). */
	public static File startServer() throws Exception {
		stop();
		data = Files.createTempDirectory("wisbook-data").toFile();
		server = new AppServer();
		host = server.start(0, data);
		return data;
	}

	public static void stop() {
		if (server != null) server.stop();
		server = null;
	}

	/** Launches MainActivity as the launcher does and follows it to MyTabActivity. */
	public static MyTabActivity start() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static MyTabActivity start(Intent launch) throws Exception {
		// A server stand-in already running on this machine (the README's start) is used as it is.
		if (System.getProperty("wisbook.web_host") != null) host = System.getProperty("wisbook.web_host");
		else if (server == null) startServer();
		// A new process: the app's static state starts afresh.
		setStatic(MyApp.class, "CHARSET", "GBK");
		setStatic(MyApp.class, "loginID", null);
		setStatic(MyApp.class, "bookDir", null);
		setStatic(MyHttpClient.class, "_myHttpClient", null);
		setStatic(MyHttpClient.class, "_defaultHttpClient", null);
		setStatic(BaseActivity.class, "_progressDialog", null);
		setStatic(BaseActivity.class, "_loginTask", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("web_host", host).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		MyTabActivity tabs = Robolectric.buildActivity(MyTabActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return tabs;
	}

	/** The activity a screen started last, created and shown as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> type) {
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (it == null || !type.getName().equals(it.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + it);
		T act = Robolectric.buildActivity(type, it).setup().get();
		idle();
		return act;
	}

	/** Lets the main thread run what is queued, and waits for the app's background work. */
	public static void idle() {
		until(() -> false, 300);
	}

	/** Runs the main looper until the condition holds; false when the time ran out. */
	public static boolean until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
		return done.getAsBoolean();
	}

	/** What the screen shows: its texts, and each row of its lists, one line each. */
	public static String screen(Activity act) {
		StringBuilder sb = new StringBuilder();
		describe(act.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	public static String describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof ExpandableListView) {
			ExpandableListAdapter a = ((ExpandableListView) v).getExpandableListAdapter();
			for (int g = 0; a != null && g < a.getGroupCount(); g++) {
				sb.append("[group] ").append(texts(a.getGroupView(g, false, null, (ViewGroup) v))).append('\n');
				for (int c = 0; c < a.getChildrenCount(g) && ((ExpandableListView) v).isGroupExpanded(g); c++)
					sb.append("  [row] ").append(texts(a.getChildView(g, c, false, null, (ViewGroup) v))).append('\n');
			}
		} else if (v instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++)
				sb.append("[row] ").append(texts(a.getView(i, null, (ViewGroup) v))).append('\n');
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) sb.append(t).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), sb);
		}
		return sb.toString();
	}

	private static String texts(View v) {
		return describe(v, new StringBuilder()).trim().replace('\n', '|');
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
