/*
 * Drives the News tab end to end against a local server whose data folder each test fills first:
 * article pages, a channels.xml listing feeds, and a raw RSS file. Once the app has saved the
 * server's channel list into its preferences, the tests open the tab and click a channel by its
 * row text. They then wait for the item rows in ChannelActivity. The channel's style decides what
 * tapping an item does: brief shows the item's summary in a dialog, and content opens
 * ArticleActivity.
 */
package com.alvero.mobile.wisbook.comm;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.host.App;
import com.alvero.mobile.wisbook.host.CatalogData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J28: the News tab's RSS channels (RSS 2.0, Atom, RSS 1.0) list their items in ChannelActivity; one opens in ArticleActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobTest {

	/**
	 * Clicks the first row whose text, flattened by App.describe, starts with the given prefix; on
	 * no match it fails with a dump of the whole screen.
	 */
	private static void click(Activity act, String first) {
		ListView lv = act.findViewById(R.id.listview1);
		for (int i = 0; i < lv.getCount(); i++)
			if (App.describe(lv.getAdapter().getView(i, null, lv), new StringBuilder()).startsWith(first)) {
				// The row position is passed as the item id too.
				lv.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(first + " not in\n" + App.screen(act));
	}

	@Test
	public void channelsListTheirFeedsAndOpenAnArticle() throws Exception {
		File data = App.startServer();
		CatalogData.write(data, "news/daily/a.html", "<html><head><title>Rain tomorrow</title><meta name=\"author\" content=\"Ann\"></head>"
				+ "<body><p>Rain is expected over the hills tomorrow.</p></body></html>");
		CatalogData.write(data, "news/daily/b.html", "<html><head><title>Fair opens</title></head><body><p>The book fair opens.</p></body></html>");
		CatalogData.write(data, "channels.xml", "<link name=\"Daily news\" isPub=\"true\" url=\"http://{host}/news/daily/rss\" style=\"content\"/>"
				+ "<link name=\"Daily atom\" isPub=\"true\" url=\"http://{host}/news/daily/atom\" style=\"brief\"/>"
				+ "<link name=\"Daily rdf\" isPub=\"true\" url=\"http://{host}/news/daily/rdf\" style=\"content\"/>");
		MyTabActivity tabs = App.start();
		// Waits until the stored channel list holds this server's host, so the News tab is not
		// opened before the channels have loaded.
		assertTrue(App.until(() -> MyApp.getSharedPreferences().getString("channels", "").contains(App.host), 5000));
		tabs.getTabHost().setCurrentTabByTag("booknews");
		Activity news = tabs.getCurrentActivity();

		// Each pass clicks a row on the same News activity, and App.next picks up the
		// ChannelActivity just started by that click.
		for (String name : new String[] {"Daily rdf", "Daily atom", "Daily news"}) {
			click(news, name);
			ChannelActivity channel = App.next(ChannelActivity.class);
			// (?s) lets .* cross lines; the rows must show Fair opens before Rain tomorrow, and
			// the Rain row must carry Ann after its title.
			assertTrue(name, App.until(() -> App.screen(channel).matches("(?s).*\\[row\\] Fair opens\\|.*\\[row\\] Rain tomorrow\\|Ann .*"), 5000));
			if (name.equals("Daily atom")) {
				// style brief: an item shows its summary in a dialog
				click(channel, "Rain tomorrow");
				// The summary dialog is found as the latest AlertDialog shown.
				TextView brief = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtBrief);
				assertTrue(brief.getText().toString().contains("over the hills"));
			} else if (name.equals("Daily news")) {
				// style content: an item opens in ArticleActivity
				click(channel, "Rain tomorrow");
				ArticleActivity article = App.next(ArticleActivity.class);
				// The article screen must show the page title, then its body paragraph on the next
				// line.
				assertTrue(App.until(() -> App.screen(article).contains("Rain tomorrow\nRain is expected over the hills tomorrow."), 5000));
			}
		}
	}

	/** J28: an item dated with a +0800 offset shows that time as written. */
	@Test
	public void showsATimeGivenAtPlusEightAsWritten() throws Exception {
		File data = App.startServer();
		CatalogData.write(data, "web/cn.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>CN</title>"
				+ "<item><title>Fair opens</title><link>http://127.0.0.1/a</link><author>Ann</author>"
				+ "<pubDate>Thu, 06 Oct 2011 00:25:47 +0800</pubDate></item></channel></rss>");
		CatalogData.write(data, "channels.xml", "<link name=\"CN news\" isPub=\"true\" url=\"http://{host}/web/cn.xml\" style=\"brief\"/>");
		MyTabActivity tabs = App.start();
		assertTrue(App.until(() -> MyApp.getSharedPreferences().getString("channels", "").contains(App.host), 5000));
		tabs.getTabHost().setCurrentTabByTag("booknews");
		click(tabs.getCurrentActivity(), "CN news");
		ChannelActivity channel = App.next(ChannelActivity.class);
		// The pubDate 00:25:47 +0800 must show as 2011-10-06 00:25, the clock time as written, not
		// shifted into another zone.
		assertTrue(App.screen(channel), App.until(() -> App.screen(channel).contains("[row] Fair opens|Ann  2011-10-06 00:25"), 5000));
	}
}
