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

		tabs.findViewById(R.id.title).performClick();
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(about.isShowing());
		System.out.println("dialog: " + App.describe(about.getWindow().getDecorView(), new StringBuilder()));
	}
}
