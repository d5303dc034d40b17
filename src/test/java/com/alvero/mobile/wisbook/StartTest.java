/*
 * Starts the app through App.start() and checks that it shows four tabs, with "Bookmarks" as the
 * title. It prints the title, the tab labels and each tab's rows to standard output. For three
 * tabs it checks that one expected text is among the rows. It then checks that clicking the title
 * shows a dialog.
 */
package com.alvero.mobile.wisbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.alvero.mobile.wisbook.host.App;

/** The app's start, as the README's start command runs it: it prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsFromTheLauncherWithFourTabs() throws Exception {
		MyTabActivity tabs = App.start();
		TabWidget tw = tabs.getTabHost().getTabWidget();
		assertEquals(4, tw.getTabCount());
		String title = ((TextView) tabs.findViewById(R.id.title)).getText().toString();
		StringBuilder shown = new StringBuilder("title: " + title + "\ntabs:");
		for (int i = 0; i < tw.getTabCount(); i++)
			shown.append(" [").append(App.describe(tw.getChildTabViewAt(i), new StringBuilder()).trim()).append(']');
		String rows = App.screen(tabs.getCurrentActivity());
		System.out.println(shown + "\n" + rows);
		assertEquals("Bookmarks", title);
		assertTrue(rows, rows.contains("Recently read"));

		// Each tab opens with its rows: the default book on a new shelf, the store's rooms, the news tools.
		String[][] expected = { { "bookroom", "\u4e66\u623f\u5c0f\u8bb0" }, { "bookstore", "Online Library" },
				{ "booknews", "Login|Not logged in" } };
		for (String[] tab : expected) {
			tabs.getTabHost().setCurrentTabByTag(tab[0]);
			// idle lets the tab just selected finish the work posted to the main thread before its
			// rows are read.
			App.idle();
			rows = App.screen(tabs.getCurrentActivity());
			System.out.println("== " + tab[0] + "\n" + rows);
			assertTrue(rows, rows.contains(tab[1]));
		}

		tabs.findViewById(R.id.title).performClick();
		// The title's click shows an AlertDialog, and the latest dialog is taken as that about
		// box.
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(about.isShowing());
		System.out.println("dialog: " + App.describe(about.getWindow().getDecorView(), new StringBuilder()));
	}
}
