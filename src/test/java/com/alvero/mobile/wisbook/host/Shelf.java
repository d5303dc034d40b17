package com.alvero.mobile.wisbook.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;

import java.io.File;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Screen helpers for the shelf jobs: results handed back, list rows and menu items picked. */
public class Shelf {

	public static File books() {
		return new File(Environment.getExternalStorageDirectory(), "wisbook/books");
	}

	/** Shows the shelf tab; returns its activity. */
	public static Activity room(MyTabActivity tabs) {
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		App.idle();
		return tabs.getCurrentActivity();
	}

	/** The rows a list screen shows, without the empty rows that fill the screen. */
	public static String rows(Activity act) {
		return App.screen(act).replace("[row] \n", "");
	}

	/** Opens an item of the shelf's action menu (1 add, 2 transfer, 3 categories, 4 delete). */
	public static void menu(MyTabActivity tabs, int item) {
		tabs.findViewById(R.id.btnMenu).performClick();
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/** What the dialog shown last says. */
	public static String dialog() {
		return App.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder());
	}

	/** Answers the alert dialog shown last with its positive button. */
	public static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	/**
	 * Hands a finished screen's result to the screen that started it, as Android does. A tab's
	 * activity gets its results through its group; Robolectric keeps no record of the child, so
	 * pass the tab's activity itself.
	 */
	public static void back(Activity from, Activity to) {
		((ShadowActivity) Shadow.extract(to)).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
		App.idle();
	}

	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	/** Clicks (or long-presses) the row of a list whose first line reads text; returns its position. */
	public static int pick(ListView lv, String text, boolean longPress) {
		for (int i = 0; i < lv.getCount(); i++) {
			if (App.describe(lv.getAdapter().getView(i, null, lv), new StringBuilder()).startsWith(text + "\n")) {
				View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
				if (longPress) row.performLongClick();
				else lv.performItemClick(row, i, i);
				App.idle();
				return i;
			}
		}
		throw new AssertionError(text + " not in\n" + App.describe(lv, new StringBuilder()));
	}

	public static int pick(ListView lv, String text) {
		return pick(lv, text, false);
	}

	/** Clicks an item of the menu or list dialog shown last. */
	public static void pick(String text) {
		pick(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), text);
	}

	public static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		App.idle();
	}
}
