package com.alvero.mobile.wisbook.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.MyTableLayout;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.host.App;
import com.alvero.mobile.wisbook.host.CatalogData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store tab's outside catalogs: an OPDS catalog (J26) and the web search for e-books (J24). */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

	/** Starts the app with these searches (upg hands them over) and opens the store row of that title. */
	private static MyTabActivity openStore(String searches, String title) throws Exception {
		CatalogData.write(App.data, "searches.xml", searches);
		MyTabActivity tabs = App.start();
		assertTrue(App.until(() -> MyApp.getSharedPreferences().getString("searches", "").contains(App.host), 5000));
		tabs.getTabHost().setCurrentTabByTag("bookstore");
		ListView lv = tabs.getCurrentActivity().findViewById(R.id.listview1);
		for (int i = 0; i < lv.getCount(); i++)
			if (App.describe(lv.getAdapter().getView(i, null, lv), new StringBuilder()).startsWith(title))
				lv.performItemClick(null, i, i);
		return tabs;
	}

	private static ViewGroup root(Activity act) {
		return (ViewGroup) act.getWindow().getDecorView();
	}

	/** Starts the download the dialog offers, and waits for the book on the shelf. */
	private static void download(AlertDialog dialog, MyTabActivity tabs, String title) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tabs.getTabHost().setCurrentTabByTag("bookroom");
		assertTrue(App.until(() -> App.screen(tabs.getCurrentActivity()).contains("[row] " + title + "\n"), 10000));
	}

	@Test
	public void opdsCatalogBrowsesPagesSearchesLogsInAndDownloads() throws Exception {
		File opds = new File(App.startServer(), "opds");
		for (String t : new String[] {"Amber", "Birch", "Cedar", "Dune", "Elm", "Fjord", "Grove"})
			CatalogData.epub(new File(opds, "Fiction"), t + ".epub", t + " Tale", t.equals("Dune") ? "Harbor Smith" : "Ann Lee");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(opds, "Fiction/Amber.png"));
		CatalogData.epub(new File(opds, "Private"), "garden.epub", "Secret Garden", "Mary Lennox");
		CatalogData.write(opds, "Private/users.txt", "reader:secret\n");
		MyTabActivity tabs = openStore("<opds>opds://{host}/opds/__Standin OPDS__The stand-in catalog</opds>", "Standin OPDS");
		OpdsActivity top = App.next(OpdsActivity.class);
		assertTrue(App.until(() -> App.screen(top).contains("Fiction\n7 entries\nPrivate\n1 entries"), 5000));

		CatalogData.row(root(top), "Fiction").performClick();
		OpdsActivity fiction = App.next(OpdsActivity.class);
		// five entries a page: the sixth comes with the next page, fetched once the list's end shows
		assertTrue(App.until(() -> App.screen(fiction).contains("Fjord Tale"), 5000));
		assertTrue(App.until(() -> ((MyTableLayout.ItemVO) CatalogData.row(root(fiction), "Amber Tale").getTag()).icon != null, 5000));
		// this catalog names an OpenSearch description, whose template the search fills
		assertTrue(App.until(() -> fiction.findViewById(R.id.btnMenu).isShown(), 5000));
		fiction.findViewById(R.id.btnMenu).performClick();
		((EditText) fiction.findViewById(R.id.txtKey)).setText("tale");
		fiction.findViewById(R.id.btnSearch).performClick();
		OpdsActivity found = App.next(OpdsActivity.class);
		assertTrue(App.until(() -> App.screen(found).contains("Dune Tale\nHarbor Smith") && App.screen(found).contains("Grove Tale"), 5000));
		// a new search on the results page pages on as well
		((EditText) found.findViewById(R.id.txtKey)).setText("lee");
		found.findViewById(R.id.btnSearch).performClick();
		assertTrue(App.until(() -> App.screen(found).contains("Fjord Tale\nAnn Lee\nGrove Tale") && !App.screen(found).contains("Dune"), 5000));

		// a catalog behind a login: 401 opens the login dialog, a wrong password opens it again, then its books show
		CatalogData.row(root(top), "Private").performClick();
		OpdsActivity secret = App.next(OpdsActivity.class);
		for (String pwd : new String[] {"wrong", "secret"}) {
			assertTrue(App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) login.findViewById(R.id.txtUserID)).setText("reader");
			((EditText) login.findViewById(R.id.txtPasswd)).setText(pwd);
			login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.idle();
		}
		assertTrue(App.until(() -> App.screen(secret).contains("Secret Garden\nMary Lennox"), 5000));

		CatalogData.row(root(secret), "Secret Garden").performClick();
		download(ShadowAlertDialog.getLatestAlertDialog(), tabs, "Secret Garden");
	}

	@Test
	public void webSearchFindsEpubAndPdfAndTheirDownloadsLandOnTheShelf() throws Exception {
		File web = new File(App.startServer(), "web");
		CatalogData.epub(web, "Moby_Dick.epub", "Moby Dick", "Herman Melville");
		CatalogData.write(web, "Moby_Dick.txt", "Call me Ishmael.");
		CatalogData.epub(web, "Walden.epub", "Walden", "Henry Thoreau");
		CatalogData.write(web, "Moby_Notes.pdf", "%PDF-1.4 notes");
		MyTabActivity tabs = openStore("<engine>http://{host}/search?q=$1</engine><baseurl>http://{host}/search?q=$1</baseurl>"
				+ "<regex><![CDATA[<a class=\"result\" href=\"([^\"]+)\">(.+?)</a>]]></regex>"
				+ "<site id=\"{host}\" name=\"Standin Web\"><title>- Standin Web</title><booklink>/web/</booklink></site>", "Web Search");
		WebSearchActivity search = App.next(WebSearchActivity.class);
		((EditText) search.findViewById(R.id.txtKey)).setText("moby");
		search.findViewById(R.id.btnSearch).performClick();
		assertTrue(App.until(() -> App.screen(search).contains("[row] 1 results\n[row] Moby_Dick.epub|"), 10000));
		((ListView) search.findViewById(R.id.lvResults)).performItemClick(null, 1, 1);

		// The WebView loads the result itself (the host's part: Robolectric loads no page) and, finding
		// an attachment, hands it to the activity's download listener with the response's headers.
		WebView view = (WebView) ((ViewGroup) App.next(DLBrowserActivity.class).findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection con = (HttpURLConnection) new URL(view.getUrl()).openConnection();
		con.setRequestMethod("HEAD");
		shadowOf(view).getDownloadListener().onDownloadStart(view.getUrl(), "Mozilla/5.0", con.getHeaderField("Content-Disposition"),
				con.getContentType(), con.getContentLengthLong());
		AlertDialog epub = ShadowAlertDialog.getLatestAlertDialog();
		download(epub, tabs, "Moby Dick");

		// PDF: no site is set up for it, so the engine's results page opens in the browser; a tap on
		// its link reaches the WebView's client, whose probe finds the attachment
		search.findViewById(R.id.radioPdf).performClick();
		search.findViewById(R.id.btnSearch).performClick();
		view = (WebView) ((ViewGroup) App.next(DLBrowserActivity.class).findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view.getUrl().endsWith("/search?q=moby+pdf"));
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://" + App.host + "/web/Moby_Notes.pdf");
		assertTrue(App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != epub, 5000));
		download(ShadowAlertDialog.getLatestAlertDialog(), tabs, "Moby_Notes");
	}
}
