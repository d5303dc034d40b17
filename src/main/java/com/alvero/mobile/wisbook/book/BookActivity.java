/*
 * Shows a book's chapter list and, from it, opens a chapter, starts a download or upload, opens
 * reviews, or shows an outline of one chapter's text. Launch extras choose one of three modes. In
 * PDF mode a tap returns the row's data as the activity result. Online books (store other than
 * "lc") take their info from the MyApp cache or fetch it with OpenBookTask, and local books are
 * read from external storage by openLocalBook. Every mode fills the list through updateChapterList
 * from the shared appCtx.chapters. Long-press or the outline link runs openOutlineNode, then
 * parseOutline, which fills _outlineItems and shows DIALOG_OUTLINE.
 */
package com.alvero.mobile.wisbook.book;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.store.DownloadManager;
import com.alvero.mobile.wisbook.store.ReviewActivity;
import com.alvero.mobile.wisbook.store.UploadActivity;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

public class BookActivity extends BaseActivity{

	/**
	 * Dialog ids for showDialog, built in onCreateDialog and refreshed in onPrepareDialog; any
	 * other id is passed to the superclass.
	 */
	protected static final int DIALOG_BOOKINFO = 11;
	protected static final int DIALOG_OUTLINE = 12;
	private ListView _lvChapters = null;
	private String _storeID = null;
	private String _bookName = null;
	private String _bookID = null;
	private TextView _tvInfo = null;
	private TextView _tvDownload = null;
	private TextView _tvReview = null;
	/**
	 * Set from the "isDialog" extra; when true, opening a chapter starts it directly after
	 * clearing chapter data instead of waiting for a result.
	 */
	private boolean _isLaunchFromChapter = false;
	private boolean _isPDF = false;
	private AdView _vAd = null;
	private String _chapterID = null;
	private String _chapterTitle = null;
	/**
	 * Row in the chapter list whose outline is shown; the outline's previous/next buttons move it,
	 * openOutlineNode may advance it, and onResume copies appCtx.chapterIndex into it.
	 */
	private int _chapterIndex = 0;
	/**
	 * Created once and cleared on each parse; onPrepareDialog and parseOutline wrap it in a new
	 * adapter each time.
	 */
	private ArrayList<MyListAdapter.ItemVO> _outlineItems = null;
	/**
	 * Assigned only when DIALOG_OUTLINE is created; parseOutline uses it to refresh the list in
	 * place while the dialog is showing.
	 */
	private Dialog _dialogOutline = null;
	/**
	 * Matches a whole <img ...> tag that has a src attribute, in any letter case; only plain-text
	 * chapters have these replaced by a newline.
	 */
	private static final Pattern image_pattern = Pattern.compile("<img[^>]+?src=[^>]+?>", Pattern.CASE_INSENSITIVE
			| Pattern.UNICODE_CASE);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and its layout set with
		// setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.book);
		_act = "book";
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);

		Intent it = getIntent();
		this._storeID = it.getStringExtra("store");
		this._bookName = it.getStringExtra("bookName");
		this._bookID = it.getStringExtra("bookID");
		this._isLaunchFromChapter = it.getBooleanExtra("isDialog", false);
		this._isPDF = it.getBooleanExtra("isPDF", false);
		MyApp appCtx = (MyApp) this.getApplicationContext();
		// A fresh launch clears the cached book id and XML, so the cache check for online books
		// fails and OpenBookTask fetches the book again; the popup flag is read later in
		// onActivityResult.
		if (!this._isLaunchFromChapter) {
			appCtx.tmp_book_popup = false;
			appCtx.book_id = null; // force to load new book
			appCtx.book_xml = null;
		} else {
			appCtx.tmp_book_popup = true;
		}

		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(R.string.menu_catalog);
		tv = (TextView) this.findViewById(R.id.lblTitle);
		tv.setText(this._bookName);

		this._lvChapters = (ListView) this.findViewById(R.id.listChapter);
		this._lvChapters.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (!this._isPDF) {
			// Long-press opens the outline of the pressed chapter, and only outside PDF mode.
			this._lvChapters.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					MyListAdapter adapter = (MyListAdapter) parent.getAdapter();
					MyListAdapter.ItemVO aItem = adapter.getItem(position);

					_chapterIndex = position;
					openOutlineNode(aItem);
					return true;
				}
			});
		}
		this._lvChapters.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyListAdapter adapter = (MyListAdapter) parent.getAdapter();
				MyListAdapter.ItemVO aItem = adapter.getItem(position);

				// In PDF mode the row's data must be a decimal integer string; it becomes the
				// result code handed back to the caller.
				if (_isPDF) {
					setResult(Integer.parseInt(aItem.data));
					finish();
				} else {
					// Stores other than "lc" need a logged-in user; a null u_id shows the login
					// dialog and opens nothing.
					if (!_storeID.equals("lc")) {
						MyApp appCtx = (MyApp) getApplicationContext();
						if (appCtx.u_id == null) {
							showDialog(DIALOG_LOGIN);
							return;
						}
					}

					Intent it = new Intent(BookActivity.this, ChapterActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("store", _storeID);
					it.putExtra("id", aItem.data);
					it.putExtra("title", aItem.title_disp);
					it.putExtra("bookID", _bookID);
					it.putExtra("bookName", _bookName);
					it.putExtra("index", position);
					// From a chapter popup the chapter is started directly; otherwise request code
					// 1 lets onActivityResult decide whether this screen closes too.
					if (_isLaunchFromChapter) {
						MyApp appCtx = (MyApp) getApplicationContext();
						appCtx.cleanChapterData();
						appCtx.tmp_book_popup = false;
						startActivity(it);
					} else {
						startActivityForResult(it, 1);
					}
				}
			}
		});
		this._tvDownload = (TextView) findViewById(R.id.btnDownload);
		if (!this._isPDF) {
			this._tvDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Download and upload both need mounted external storage.
					String state = Environment.getExternalStorageState();
					if (!Environment.MEDIA_MOUNTED.equals(state)) {
						AppUtils.showErrorDialog(BookActivity.this, _res.getString(R.string.error_nosdcard));
						return;
					}

					if (!_storeID.equals("lc")) {
						showDialog(DIALOG_BOOKINFO);
					} else {
						// Builds the book's path relative to the books folder, in the same form
						// openLocalBook reads; for example bookID "7" and name "a.txt" give
						// "D7/Ba.txt", and a null bookID gives "Ba.txt".
						String bookID = null;
						if (_bookID != null) {
							bookID = "D" + _bookID + "/B" + _bookName;
						} else {
							bookID = "B" + _bookName;
						}
						Intent it = new Intent(BookActivity.this, UploadActivity.class);
						it.putExtra("bookID", bookID);
						startActivity(it);
					}
				}
			});
		}
		this._tvReview = (TextView) findViewById(R.id.btnReview);
		if (!this._isPDF) {
			this._tvReview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MyApp appCtx = (MyApp) getApplicationContext();
					if (appCtx.u_id == null) {
						showDialog(DIALOG_LOGIN);
						return;
					}
					Intent it = new Intent(BookActivity.this, ReviewActivity.class);
					it.putExtra("bookname", _bookName);
					startActivity(it);
				}
			});
		}

		this._tvInfo = (TextView) this.findViewById(R.id.lblInfo);

		// PDF mode hides the info, download and review links and lists whatever chapters appCtx
		// already holds, without loading anything.
		if (this._isPDF) {
			this._tvInfo.setVisibility(View.GONE);
			this._tvDownload.setVisibility(View.GONE);
			this._tvReview.setVisibility(View.GONE);
			MyListAdapter adapter = updateChapterList();
			this._lvChapters.setAdapter(adapter);
		} else {
			if (!this._storeID.equals("lc")) { // online book
				_tvDownload.setText(Html.fromHtml("<u>" + this._res.getString(R.string.btn_download) + "</u>"));

				// check if we have cached the book info
				if ((this._storeID + "_" + this._bookID).equals(appCtx.book_id) && appCtx.u_id != null) {
					this._tvInfo.setVisibility(View.VISIBLE);
					this._tvInfo.setText(this._res.getString(R.string.info_credits) + ": " + appCtx.book_credits);
					// The review count is added to the label only when it parses to a number above
					// zero.
					if (appCtx.book_reviews != null && appCtx.book_reviews.length() > 0
							&& Integer.parseInt(appCtx.book_reviews) > 0) { // has reviews
						this._tvReview.setText(Html.fromHtml("<u>" + this._res.getString(R.string.lbl_review) + "("
								+ appCtx.book_reviews + ")</u>"));
					}
					this._tvDownload.setVisibility(View.VISIBLE);
					this._tvReview.setVisibility(View.VISIBLE);

					MyListAdapter adapter = updateChapterList();
					this._lvChapters.setAdapter(adapter);
				} else {
					// Without cached info the book is fetched in the background; onPostExecute
					// then fills the same views as the branch above.
					OpenBookTask bookTask = new OpenBookTask();
					bookTask.execute((String[]) null);
				}
			} else { // local book
				String btn_text = this._res.getString(R.string.btn_outline);
				this._tvInfo.setText(Html.fromHtml("<u>" + btn_text + "</u>"));
				this._tvInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MyListAdapter adapter = (MyListAdapter) _lvChapters.getAdapter();
						// Without a chapter there is no outline to open.
						if (adapter == null || adapter.getCount() == 0) {
							return;
						}
						// Keeps the index inside 0 to count-1 before reading the row; for example,
						// with 3 rows a stored index of 5 becomes 2.
						if (_chapterIndex < 0) {
							_chapterIndex = 0;
						}
						if (_chapterIndex >= adapter.getCount()) {
							_chapterIndex = adapter.getCount() - 1;
						}
						MyListAdapter.ItemVO aItem = adapter.getItem(_chapterIndex);
						openOutlineNode(aItem);
					}
				});
				this._tvDownload.setText(Html.fromHtml("<u>" + this._res.getString(R.string.btn_upload) + "</u>"));

				// The link colours come from a selector resource; if loading fails, the label
				// keeps its default colour.
				try {
					XmlResourceParser rp = getResources().getXml(R.drawable.link_selector);
					ColorStateList mColors = ColorStateList.createFromXml(this._res, rp);
					rp.close();
					this._tvInfo.setTextColor(mColors);
				} catch (Exception e1) {
				}

				this._tvInfo.setVisibility(View.VISIBLE);
				this._tvDownload.setVisibility(View.VISIBLE);
				this._tvReview.setVisibility(View.VISIBLE);

				openLocalBook();
			}
		}

		// Ads are shown only for online books; the view is paused, resumed and destroyed with the
		// activity.
		if (!this._storeID.equals("lc")) { // online book
			this._vAd = appCtx.showAdMob(this);
		}
	}

	/**
	 * Treats the item's data as a file path and loads that chapter's text for parseOutline. Files
	 * over 500000 bytes are refused. ".wbk" and ".wbh" text is decoded first, HTML kinds are cut
	 * to the body and reduced to plain text, and plain text has its image tags removed.
	 */
	private void openOutlineNode(MyListAdapter.ItemVO aItem) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			AppUtils.showErrorDialog(this, this._res.getString(R.string.error_nosdcard));
			return;
		}

		// These fields are updated before the checks below, so they change even when an error
		// dialog ends the call.
		this._chapterID = aItem.data;
		this._chapterTitle = aItem.title_disp;
		File fChapter = new File(this._chapterID);
		if (!fChapter.exists()) { // check .wbh or .htm book counterpart
			boolean isNotFound = true;
			String lowerID = this._chapterID.toLowerCase();
			if (lowerID.endsWith(".wbk") || lowerID.endsWith(".txt")) {
				// Drops the four-character extension; "/s/b.txt" falls back to "/s/b.htm" and
				// "/s/b.wbk" to "/s/b.wbh".
				String counterpartID = this._chapterID.substring(0, this._chapterID.length() - 4); // remove .wbk/.txt
				if (lowerID.endsWith(".wbk")) {
					counterpartID = counterpartID + ".wbh";
				} else {
					counterpartID = counterpartID + ".htm";
				}
				fChapter = new File(counterpartID);
				if (fChapter.exists()) {
					isNotFound = false;
					this._chapterID = counterpartID;
				}
			}

			if (isNotFound) {
				AppUtils.showErrorDialog(this, this._res.getString(R.string.error_booknoexist));
				return;
			}
		}
		if (fChapter.length() > 500000) {
			AppUtils.showErrorDialog(this, this._res.getString(R.string.info_toolargefile));
			return;
		}

		MyApp appCtx = (MyApp) getApplicationContext();
		String book_text = AppUtils.getUTF8StringFromFile(fChapter);
		String mimeType = "txt";
		String lowerID = this._chapterID.toLowerCase();
		// After decoding, ".wbh" text is treated as HTML and ".wbk" text stays plain.
		if (lowerID.endsWith(".wbk") || lowerID.endsWith(".wbh")) {
			book_text = ChapterActivity.decodeAnBook(book_text, null); // convert
			if (lowerID.endsWith(".wbh")) {
				mimeType = "html";
			}
		} else if (lowerID.endsWith(".htm") || lowerID.endsWith(".html") || lowerID.endsWith(".xhtml")
				|| lowerID.endsWith(".xml")) {
			mimeType = "html";
		}

		if (mimeType.equals("html")) { // MIME type: htm
			// Skips everything before the first "<body" so head content is not outlined; if there
			// is no such tag the whole text is kept.
			int p = book_text.toLowerCase().indexOf("<body");
			if (p >= 0) {
				book_text = book_text.substring(p);
			}
			book_text = Html.fromHtml(book_text).toString();

			// If appCtx returns a title for this index and path, the index moves one row forward
			// and that title replaces the shown one.
			String chapterTitle = appCtx.getNextSameChapter(this._chapterIndex, this._chapterID);
			if (chapterTitle != null) {
				this._chapterIndex++;
				this._chapterTitle = chapterTitle;
			}
		} else {
			Matcher image_matcher = image_pattern.matcher(book_text);
			book_text = image_matcher.replaceAll("\n");
		}
		this.parseOutline(book_text);
	}

	/**
	 * Splits the text into outline entries, each starting at a line start, and stores the entries'
	 * character offsets in their data.
	 */
	private void parseOutline(String txt) {
		int len = txt.length();
		int outline_chars;
		int outline_step;
		// If the text's byte length in the platform default charset is under 1.5 times its char
		// count, it is treated as mostly single-byte: entries get 140 chars, spaced 2500 apart.
		// Otherwise they get 70 chars, spaced 1250 apart. Longer texts are cut into fifths, so
		// 30000 single-byte chars give a step of 6000.
		if (txt.getBytes().length < len * 3 / 2) { // mostly single-byte text
			outline_chars = 140;
			outline_step = 2500;
			if (len > 10000) {
				outline_step = len / 5; // 1/5 parts
			}
		} else {
			outline_chars = 70;
			outline_step = 1250;
			if (len > 5000) {
				outline_step = len / 5; // 1/5 parts
			}
		}

		if (this._outlineItems == null) {
			this._outlineItems = new ArrayList<MyListAdapter.ItemVO>();
		} else {
			this._outlineItems.clear();
		}

		// mark is where the current entry starts, offset is the earliest position where the next
		// entry may begin, and p walks newlines.
		int mark = 0;
		int p = -1;
		int offset = outline_step;
		while (true) {
			// Leaves p at the first newline at or after offset, or at -1 if no newline follows.
			p = txt.indexOf('\n', p + 1);
			while (p >= 0 && p < offset) {
				p = txt.indexOf('\n', p + 1);
			}

			// Takes twice the entry length so that removing full-width spaces and trimming still
			// leaves enough text.
			int end = mark + outline_chars * 2;
			if (end > len) {
				end = len;
			}
			String outline = txt.substring(mark, end).replace("　", "").trim(); // get a big enough fragment to make trim effect
			// A short fragment means little text remains, so it is cut instead at the next entry's
			// newline, or at the end of the text, and then capped.
			if (outline.length() < outline_chars) {
				end = p;
				if (end < 0) {
					end = len;
				}
				outline = txt.substring(mark, end).replace("　", "").trim(); // get a big enough fragment to make trim effect
				if (outline.length() > outline_chars) {
					outline = outline.substring(0, outline_chars);
				}
			} else {
				outline = outline.substring(0, outline_chars);
			}

			// Keeps at most three non-blank lines of the snippet.
			outline = this.getFirstLines(outline);

			MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
			item.title_disp = outline + "...";
			// Data is the path plus "*" plus the start offset; for example, "/s/a.txt" with mark
			// 2501 gives "/s/a.txt*2501".
			item.data = this._chapterID + "*" + mark;
			item.tag = MyListAdapter.ITEM_CHAPTER_NORMAL;
			this._outlineItems.add(item);

			// p is below offset only when it is -1, so no newline follows and this is the last
			// entry.
			if (p < offset) {
				break;
			}

			// The next entry starts just after the newline, and offset moves one step beyond it.
			mark = p + 1;
			offset = mark + outline_step;
		}

		// When previous or next is pressed the dialog is already showing, so only its title and
		// list are swapped; otherwise showDialog runs onPrepareDialog, which attaches the list.
		if (this._dialogOutline != null && this._dialogOutline.isShowing()) {
			this._dialogOutline.setTitle(this._chapterTitle);
			MyListAdapter adapter = new MyListAdapter(this, this._outlineItems);
			ListView lv = (ListView) this._dialogOutline.findViewById(R.id.listview1);
			lv.setAdapter(adapter);
		} else {
			showDialog(DIALOG_OUTLINE);
		}
	}

	/**
	 * With at least two newlines after index 0, rebuilds the text from at most three trimmed,
	 * non-blank lines joined by "\n"; for example "a\n\nb\nc\nd" becomes "a\nb\nc". Text with
	 * fewer newlines is returned unchanged. The count stops at a newline at index 0, since p must
	 * be above zero.
	 */
	private String getFirstLines(String outline) {
		int count = 0;
		for (int p = outline.indexOf('\n'); p > 0; p = outline.indexOf('\n', p + 1)) {
			count++;
			if (count >= 2) {
				break;
			}
		}

		if (count >= 2) {
			ArrayList<String> lines = new ArrayList<String>();
			AppUtils.split(outline, "\n", lines);

			StringBuilder sbuf = new StringBuilder();
			count = 0;
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i).trim();
				if (line.length() == 0) {
					continue;
				}
				if (count > 0) {
					sbuf.append('\n');
				}
				sbuf.append(line);
				count++;
				if (count == 3) {
					break;
				}
			}

			outline = sbuf.toString();
		}

		return outline;
	}

	/**
	 * Builds the local book path under the external storage folder, lets appCtx read its chapters
	 * into appCtx.chapters, then lists them; any exception's message is shown as an error.
	 */
	public void openLocalBook() {
		File fBook;
		if (this._bookID != null) {
			fBook = new File(AppUtils.getSdcardPath() + "/wisbook/books/D" + this._bookID + "/B" + this._bookName);
		} else {
			fBook = new File(AppUtils.getSdcardPath() + "/wisbook/books/B" + this._bookName);
		}

		try {
			MyApp appCtx = (MyApp) getApplicationContext();
			appCtx.getChaptersFromFile(fBook, null);

			MyListAdapter adapter = this.updateChapterList();
			this._lvChapters.setAdapter(adapter);
		} catch (Exception e) {
			String msg = e.getMessage();
			AppUtils.showError(this, msg);
		}
	}

	@Override
	public void onDestroy() {
		// The ad is torn down before the superclass destroys the activity.
		if (this._vAd != null) {
			this._vAd.removeAllViews();
			this._vAd.destroy();
		}

		super.onDestroy();
	}

	/**
	 * Builds a new adapter from appCtx.chapters, mapping "title" to both titles, "id" to data and
	 * "type" to text. Every row starts with the normal tag; onResume marks the selected row later.
	 * An empty chapter list gives an empty adapter.
	 */
	private MyListAdapter updateChapterList() {
		MyApp appCtx = (MyApp) getApplicationContext();
		ArrayList<MyListAdapter.ItemVO> items = new ArrayList<MyListAdapter.ItemVO>();
		int count = appCtx.chapters.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				HashMap<String, String> chapter = appCtx.chapters.get(i);

				MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
				item.title_real = chapter.get("title");
				item.title_disp = item.title_real;
				item.data = chapter.get("id");
				item.tag = MyListAdapter.ITEM_CHAPTER_NORMAL;
				item.text = chapter.get("type");
				items.add(item);
			}
		}
		return new MyListAdapter(this, items);
	}

	/**
	 * Fetches an online book's info behind a cancellable progress dialog, and cancelling also
	 * closes the activity. doInBackground returns "OK", an error text, an exception message, or
	 * null when the XML does not parse. onPostExecute shows the book on "OK", shows an error for
	 * other text, and does nothing on null.
	 */
	private class OpenBookTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					OpenBookTask.this.cancel(true);
					finish();
				}
			};
			_progressDialog = ProgressDialog.show(BookActivity.this, null, _res.getString(R.string.info_receiving)
					+ "...", true, true, cancelListener);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			try {
				MyApp appCtx = (MyApp) getApplicationContext();
				String xmlStr = null;

				// When the stored "book_id" property matches this book, the backup file is read
				// and passed through AppUtils.unmixInfo; an empty result falls back to the network
				// request.
				if (_bookID.equals(appCtx.getProperty("book_id"))) { // check backup
					String filename = AppUtils.getSdcardPath() + "/wisbook/.wisbook.bk";
					xmlStr = AppUtils.getStringFromFile(new File(filename), "UTF-8");
					if (xmlStr.length() > 0) {
						xmlStr = AppUtils.unmixInfo(xmlStr);
					}
				}

				if (xmlStr == null || xmlStr.length() == 0) {
					// get book info
					String url = "/wisbook/delivery_m.jsp";
					ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("act", "_obk"));
					nameValuePairs.add(new BasicNameValuePair("room", _storeID));
					nameValuePairs.add(new BasicNameValuePair("bid", _bookID));
					if (MyApp.loginID != null && "4.7".indexOf("VIP") > 0) {
						nameValuePairs.add(new BasicNameValuePair("tk", MyApp.loginID));
					}

					// Asks the delivery page for the book, sending the act, room (store id) and
					// bid (book id) values.
					MyHttpClient httpClient = MyHttpClient.getInstance();
					xmlStr = httpClient.getContent(url, nameValuePairs, _res);
				}
				Element response = XMLUtils.parseXMLStr(xmlStr, "UTF-8");
				if (response != null) {
					result = response.getAttribute("result");
					// A result other than "OK" is replaced by AppUtils.getMemberErrorInfo's text,
					// which onPostExecute shows as an error.
					if (!result.equals("OK")) {
						result = AppUtils.getMemberErrorInfo(result, response);
					} else {
						// Caches credits, reviews, language and the raw XML in appCtx;
						// getChaptersFromXML fills appCtx.chapters, which updateChapterList reads.
						Element book = XMLUtils.getSubElement(response, "book");
						appCtx.book_credits = book.getAttribute("credits");
						appCtx.book_reviews = book.getAttribute("reviews");
						appCtx.book_lang = book.getAttribute("lang");
						appCtx.book_xml = xmlStr;

						appCtx.getChaptersFromXML(_storeID, _bookID, book, null);
					}
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog from onPreExecute is dismissed on every outcome.
			_progressDialog.dismiss();

			if (result != null) {
				if (result.equals("OK")) {
					MyApp appCtx = (MyApp) getApplicationContext();

					TextView tv = (TextView) findViewById(R.id.lblInfo);
					tv.setVisibility(View.VISIBLE);
					tv.setText(_res.getString(R.string.info_credits) + ": " + appCtx.book_credits);

					if (appCtx.book_reviews != null && appCtx.book_reviews.length() > 0
							&& Integer.parseInt(appCtx.book_reviews) > 0) { // has reviews
						_tvReview.setText(Html.fromHtml("<u>" + _res.getString(R.string.lbl_review) + "("
								+ appCtx.book_reviews + ")</u>"));
					}

					_tvDownload.setVisibility(View.VISIBLE);
					_tvReview.setVisibility(View.VISIBLE);

					MyListAdapter adapter = updateChapterList();
					_lvChapters.setAdapter(adapter);
				} else {
					AppUtils.showError(BookActivity.this, result);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MyApp appCtx = (MyApp) getApplicationContext();
		// A non-negative appCtx.chapterIndex marks that row as selected and scrolls to it, and the
		// outline buttons then start from it.
		if (appCtx.chapterIndex >= 0) {
			MyListAdapter adapter = (MyListAdapter) this._lvChapters.getAdapter();
			if (adapter != null) {
				this.setSelectedItem(adapter, appCtx.chapterIndex);
				adapter.notifyDataSetChanged();
				this._lvChapters.setSelection(appCtx.chapterIndex);

				this._chapterIndex = appCtx.chapterIndex;
			}
		}
		if (this._vAd != null) {
			this._vAd.resume();
		}
	}

	@Override
	protected void onPause() {
		// The outline dialog is closed before pausing, so parseOutline will show it again through
		// showDialog.
		if (this._dialogOutline != null && this._dialogOutline.isShowing()) {
			this._dialogOutline.dismiss();
		}
		super.onPause();

		if (this._vAd != null) {
			this._vAd.pause();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 1 comes from opening a chapter; if this screen is still flagged as a popup when
		// the chapter returns, it closes too.
		case 1:
			MyApp appCtx = (MyApp) getApplicationContext();
			if (appCtx.tmp_book_popup) {
				finish();
			}
			break;
		}
	}

	/**
	 * Only the row at index gets the selected tag; an index out of range leaves every row normal.
	 */
	private void setSelectedItem(MyListAdapter adapter, int index) {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			MyListAdapter.ItemVO aItem = adapter.getItem(i);
			if (i == index) {
				aItem.tag = MyListAdapter.ITEM_CHAPTER_SELECTED;
			} else {
				aItem.tag = MyListAdapter.ITEM_CHAPTER_NORMAL;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case DIALOG_BOOKINFO:
			MyApp appCtx = (MyApp) getApplicationContext();

			String encoding;
			// Total cost is the per-chapter credits times the chapter count; "1.5" with 20
			// chapters gives 30.0, and missing credits give 0.
			float totalCredits = 0f;
			if (appCtx.book_credits != null && appCtx.book_credits.length() > 0) {
				float credits = Float.parseFloat(appCtx.book_credits);
				totalCredits = credits * appCtx.chapters.size();
			}

			if (appCtx.book_lang != null) {
				// For stores other than "my", a BIG5 app charset always picks the big5 label;
				// otherwise the book language decides, and a null language picks gbk.
				if (!_storeID.equals("my") && MyApp.CHARSET.equals("BIG5")) {
					encoding = _res.getString(R.string.menu_big5);
				} else if (appCtx.book_lang.equals("CN")) {
					encoding = _res.getString(R.string.menu_gbk);
				} else if (appCtx.book_lang.equals("TW")) {
					encoding = _res.getString(R.string.menu_big5);
				} else {
					encoding = _res.getString(R.string.menu_eng);
				}
			} else {
				encoding = _res.getString(R.string.menu_gbk);
			}

			String msg = _res.getString(R.string.info_book, _bookName, encoding, totalCredits, appCtx.u_credits);
			AlertDialog aDialog = (AlertDialog) dialog;
			aDialog.setMessage(msg);
			break;
		case DIALOG_OUTLINE:
			// Runs on every show, so the dialog takes the current title and a fresh adapter over
			// _outlineItems, which is created empty if needed.
			dialog.setTitle(this._chapterTitle);
			if (this._outlineItems == null) {
				this._outlineItems = new ArrayList<MyListAdapter.ItemVO>();
			}
			MyListAdapter adapter = new MyListAdapter(this, this._outlineItems);
			ListView lv = (ListView) dialog.findViewById(R.id.listview1);
			lv.setAdapter(adapter);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}

	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_BOOKINFO:
			dialog = new AlertDialog.Builder(this).setTitle(this._res.getString(R.string.info_title)).setMessage("")
					.setPositiveButton(this._res.getString(R.string.download), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String apptype = "4.7";
							if (apptype.indexOf("VIP") > 0 && !_storeID.equals("my")) { // need check max daily downloads: 2
								MyApp appCtx = (MyApp) getApplicationContext();
								String dl_date = appCtx.getPreference("dl_date");
								if (dl_date != null) {
									int p = dl_date.indexOf(";");
									if (p > 0) {
										int count = Integer.parseInt(dl_date.substring(p + 1));
										dl_date = dl_date.substring(0, p);
										String today = appCtx.getServerDate();
										if (dl_date.equals(today)) {
											if (count >= 2) {
												AppUtils
														.showErrorDialog(BookActivity.this,
																_res.getString(R.string.info_maxdownloads, 2));
												return;
											}
										}
									}
								}
							}

							// Queues the download, shows its progress in the status bar and
							// confirms with a toast.
							MyApp appCtx = (MyApp) getApplicationContext();
							DownloadManager dlManager = appCtx.getDownloadManager();
							int notifyID = dlManager.startDownload(_storeID, _bookID, _bookName);
							dlManager.showProgressInStatusBar(notifyID, _bookName, DownloadManager.TASK_BOOK);

							Toast.makeText(appCtx, _res.getString(R.string.info_queueadded), Toast.LENGTH_LONG).show();
						}
					}).setNeutralButton(this._res.getString(R.string.btn_cancel), null).create();

			break;
		case DIALOG_OUTLINE:
			// Inflated with no parent, which is why the lint check is suppressed.
			ListView lv = (ListView) LayoutInflater.from(this).inflate(R.layout.mylist, null);
			lv.setBackgroundColor(Color.TRANSPARENT);
			lv.setCacheColorHint(Color.TRANSPARENT);
			Drawable dw = new ColorDrawable(0x66999999);
			lv.setDivider(dw);
			lv.setDividerHeight(1);
			// Tapping an entry opens the chapter at that entry's "path*offset" data, with the
			// current chapter's title and index, using the same launch rule as the chapter list.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					_dialogOutline.dismiss();

					MyListAdapter adapter = (MyListAdapter) parent.getAdapter();
					MyListAdapter.ItemVO aItem = adapter.getItem(position);

					Intent it = new Intent(BookActivity.this, ChapterActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("store", _storeID);
					it.putExtra("id", aItem.data);
					it.putExtra("title", _chapterTitle);
					it.putExtra("bookID", _bookID);
					it.putExtra("bookName", _bookName);
					it.putExtra("index", _chapterIndex);

					if (_isLaunchFromChapter) {
						MyApp appCtx = (MyApp) getApplicationContext();
						appCtx.cleanChapterData();
						appCtx.tmp_book_popup = false;
						startActivity(it);
					} else {
						startActivityForResult(it, 1);
					}
				}
			});
			// The previous and next buttons get null listeners here; real ones are set in onShow
			// through getButton, so pressing them does not dismiss the dialog.
			dialog = new AlertDialog.Builder(this).setTitle(this._chapterTitle).setView(lv)
					.setPositiveButton(this._res.getString(R.string.menu_lastchapter), null)
					.setNeutralButton(this._res.getString(R.string.btn_close), null)
					.setNegativeButton(this._res.getString(R.string.menu_nextchapter), null).create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							MyListAdapter adapter = (MyListAdapter) _lvChapters.getAdapter();
							// Previous moves only while the index is above 0, and next only while
							// it is below the last row; each reloads the outline through
							// openOutlineNode.
							if (adapter != null && _chapterIndex > 0) {
								_chapterIndex--;
								MyListAdapter.ItemVO aItem = adapter.getItem(_chapterIndex);
								openOutlineNode(aItem);
							}
						}
					});
					btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							MyListAdapter adapter = (MyListAdapter) _lvChapters.getAdapter();
							if (adapter != null && _chapterIndex < adapter.getCount() - 1) {
								_chapterIndex++;
								MyListAdapter.ItemVO aItem = adapter.getItem(_chapterIndex);
								openOutlineNode(aItem);
							}
						}
					});
				}
			});
			// The outline dialog fills the whole window.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.FILL_PARENT;
			dialog.getWindow().setAttributes(lp);
			// Kept so parseOutline can refresh the dialog in place and onPause can dismiss it.
			this._dialogOutline = dialog;

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
}
