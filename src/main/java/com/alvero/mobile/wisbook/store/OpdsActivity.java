/*
 * Browses an OPDS catalog in an Android activity. OpenCatTask fetches the feed at the intent's
 * URL, and showResult turns each Atom entry into a list row. Tapping a category row starts a new
 * instance of this activity for that link, and tapping a book row opens a detail dialog whose
 * Download button runs DownloadBookTask and then queues the file with the download manager.
 * Scrolling down fetches the next page through the feed's "next" link and queues thumbnail
 * downloads for rows that came into view, at most four at a time, each finished IconTask starting
 * the next. A search link, found directly or through an OpenSearch description, enables a search
 * bar that opens a search-mode instance. When a fetch returns no feed, a login dialog collects
 * credentials that later fetches and downloads reuse.
 */
package com.alvero.mobile.wisbook.store;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.MyScrollView;
import com.alvero.mobile.wisbook.MyTableLayout;
import com.alvero.mobile.wisbook.MyTableLayout.ItemVO;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OpdsActivity extends AppActivity {

    /**
     * Dialog ids passed to showDialog and handled in both onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_OPDS_BOOK = 11;
    protected static final int DIALOG_OPDS_LOGIN = 12;

    protected Resources _res;

    private ProgressDialog _progressDialog = null;

    private MyTableLayout _lvCategory = null;
    private MyScrollView _vScroll = null;
    private TextView _tvKey = null;
    private Button _btnSearch = null;

    /**
     * _storeID prefixes every preference and credential key for this catalog, e.g. "<id>_userid".
     */
    private String _storeID = null;
    private String _url = null;
    private String _title = null;
    private String _rootPath = null;
    /**
     * Href of the feed's atom search link or an OpenSearch template; a non-empty value makes the
     * search button visible.
     */
    private String _searchLink = null;

    /**
     * Href of the last parsed page's "next" link, or null when paging is over; _pageNo counts
     * loaded pages, and 1 means the list is replaced rather than appended.
     */
    private String _nextPageLink = null;
    private int _pageNo = 1;
    /**
     * When true, performScroll requests icons for every row at once instead of only those scrolled
     * into view.
     */
    private boolean _isRoot = false;
    /**
     * Search-mode instance: the URL is a template that gets the key on each fetch, and only epub
     * links count, so only book rows are listed.
     */
    private boolean _isSearchPage = false;

    /**
     * Root of the last fetched feed, written by OpenCatTask on its worker thread and read by
     * showResult after the task completes.
     */
    private Element _response = null;
    /**
     * Thumbnail cache keyed by image URL (ItemVO.title_real), filled by IconTask, read by
     * showResult and CoverTask, and its bitmaps recycled in onDestroy.
     */
    private ConcurrentHashMap<String, Drawable> _temp_icons = null;
    /**
     * Queue of row indexes awaiting a thumbnail; each IconTask removes the first entry in its
     * onPreExecute.
     */
    private ArrayList<Integer> _iconViewIndexs = null;

    private OpenCatTask _openTask = null;
    private ArrayList<IconTask> _iconTasks = null;
    private OpenSearchTask _searchTask = null;

    /**
     * The book row shown in the book dialog; DownloadBookTask also reads it, so it must be set
     * before showDialog.
     */
    private ItemVO _selected_book_item = null;
    /**
     * Decides whether the login dialog's OK retries a book download (true) or a page fetch
     * (false).
     */
    private boolean _is_downloading = false;
    private boolean _is_converting = false;
    private CoverTask _coverTask = null;
    /**
     * Dialog last prepared for a book; CoverTask sets the cover only while this dialog is showing.
     */
    private Dialog _book_dialog = null;
    private AdView _vAd = null;
    private Handler _handler = new Handler();


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.opds);

	_res = getResources();
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);

	// The search button stays hidden until showSearchButton finds a search link in the feed.
	View vMenu = findViewById(R.id.btnMenu);
	vMenu.setVisibility(View.GONE);
	vMenu.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		showSearchBar();
	    }
	});

	RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
	// The scroll view is created in code so the scroll listener below can drive paging and icon
	// loading; it sits between the search bar and the ad frame.
	_vScroll = new MyScrollView(this);
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
		RelativeLayout.LayoutParams.FILL_PARENT);
	lp.addRule(RelativeLayout.ABOVE, R.id.adFrame);
	lp.addRule(RelativeLayout.BELOW, R.id.searchBar);
	_vScroll.setLayoutParams(lp);
	root.addView(_vScroll);
	_vScroll.setOnScrollListener(new MyScrollView.OnScrollListener() {
	    @Override
	    public void onScrollChanged(ScrollView v, int x, int y, int oldx, int oldy) {
		// Only downward scrolling (growing y) can reveal new rows, so only then is paging or icon
		// loading checked.
		if (y > oldy) {
		    performScroll();
		}
	    }
	});

	// Starts with two columns; showResult switches to a single column once entries arrive.
	_lvCategory = new MyTableLayout(this, 2);
	_lvCategory.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	_lvCategory.setItemClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Each row's tag is its ItemVO, and the tag value chooses between opening a category page
		// and opening the book dialog.
		ItemVO aItem = (ItemVO) v.getTag();
		if (aItem.tag == MyTableLayout.ITEM_CAT_OPDS) {
		    openCat(aItem);
		} else if (aItem.tag == MyTableLayout.ITEM_BOOK_OPDS) {
		    openBook(aItem);
		}
	    }
	});
	_vScroll.addView(_lvCategory);

	_tvKey = (TextView) findViewById(R.id.txtKey);
	_tvKey.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	_tvKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard's search action behaves like the search button; returning true consumes the
		// action.
		_btnSearch.performClick();
		return true;
	    }
	});

	_btnSearch = (Button) findViewById(R.id.btnSearch);
	_btnSearch.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		String key = _tvKey.getText().toString().trim();
		// Blank keys are ignored after trimming.
		if (key.length() > 0) {
		    InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    m.hideSoftInputFromWindow(_tvKey.getWindowToken(), 0);

		    // A search page reloads in place: page number resets so results replace the list, and
		    // a fetch still running blocks a new one; OpenCatTask reads the new key from the text
		    // box in onPreExecute.
		    if (_isSearchPage) {

			if (_openTask == null || _openTask.getStatus() == AsyncTask.Status.FINISHED || _openTask.isCancelled()) {
			    cancelIconTasks();
			    _pageNo = 1;
			    _openTask = new OpenCatTask();
			    _openTask.execute((String[]) null);
			}

		    } else {
			// Elsewhere a new search-mode instance is started with the absolute search link as its
			// URL and the key as an extra.
			if (_searchLink != null && _searchLink.length() > 0) {

			    String link = _searchLink;
			    if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
				link = toAbsoluteURL(link);
			    }

			    Intent it = new Intent(OpdsActivity.this, OpdsActivity.class);
			    it.putExtra("id", _storeID);
			    it.putExtra("title", _title);
			    it.putExtra("url", link);
			    it.putExtra("key", key);
			    it.putExtra("isSearch", true);
			    startActivity(it);
			}
		    }
		}
	    }
	});

	Intent it = getIntent();
	_storeID = it.getStringExtra("id");
	_url = it.getStringExtra("url");
	_title = it.getStringExtra("title");
	_isRoot = it.getBooleanExtra("isRoot", false);
	_isSearchPage = it.getBooleanExtra("isSearch", false);

	// _rootPath serves toAbsoluteURL for links that begin with "/".
	_rootPath = AppUtils.getRootPath(_url);

	// Search instances show the bar at once and prefill the key, which the first OpenCatTask then
	// reads.
	if (_isSearchPage) {
	    findViewById(R.id.searchBar).setVisibility(View.VISIBLE);

	    String key = it.getStringExtra("key");
	    _tvKey.setText(key);
	}

	TextView tvTitle = (TextView) findViewById(R.id.title);
	tvTitle.setText(_title);

	// The first page fetch starts right away; with _pageNo at 1 it shows a blocking progress
	// dialog.
	_openTask = new OpenCatTask();
	_openTask.execute((String[]) null);

	MyApp appCtx = (MyApp) getApplicationContext();
	_vAd = appCtx.showAdMob(this);
    }

    @Override
    protected void onResume() {
	super.onResume();

	if (_vAd != null) {
	    _vAd.resume();
	}
    }

    @Override
    protected void onPause() {
	super.onPause();

	// Tasks are cancelled only when the activity is finishing, so a merely paused page keeps
	// loading and shows the result when it returns.
	if (isFinishing()) {
	    if (_openTask != null && _openTask.getStatus() != AsyncTask.Status.FINISHED) {
		_openTask.cancel(true);
		_openTask = null;
	    }

	    if (_searchTask != null && _searchTask.getStatus() != AsyncTask.Status.FINISHED) {
		_searchTask.cancel(true);
		_searchTask = null;
	    }

	    cancelIconTasks();
	}

	if (_vAd != null) {
	    _vAd.pause();
	}
    }

    /**
     * Stops thumbnail loading: cancels running IconTasks, empties the queue and resets the list's
     * draw index to -1, so the next performScroll handles every row from index 0 again.
     */
    private void cancelIconTasks() {
	if (_iconTasks != null) {
	    // cancel image download
	    IconTask task = null;
	    for (int k = _iconTasks.size() - 1; k >= 0; k--) {
		task = _iconTasks.get(k);
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
		    task.cancel(true);
		}
	    }

	    _iconTasks.clear();
	    _iconTasks = null;
	}

	if (_iconViewIndexs != null) {
	    _iconViewIndexs.clear();
	}

	if (_lvCategory != null) {
	    _lvCategory.setDrawIconIndex(-1);
	}

    }

    @Override
    protected void onDestroy() {

	// Cached thumbnail bitmaps are recycled to free their memory with the activity; the catch
	// keeps any failure from skipping the ad teardown and super.onDestroy.
	try {
	    _lvCategory.cleanImages();

	    if (_temp_icons != null) {
		Iterator<Map.Entry<String, Drawable>> iter = _temp_icons.entrySet().iterator();
		Map.Entry<String, Drawable> aEntry = null;
		Drawable d = null;
		Bitmap bm = null;
		while (iter.hasNext()) {
		    aEntry = iter.next();

		    d = aEntry.getValue();
		    if (d != null && d instanceof BitmapDrawable) {
			bm = ((BitmapDrawable) d).getBitmap();
			if (bm != null && !bm.isRecycled()) {
			    bm.recycle();
			}
		    }
		}

		_temp_icons.clear();
	    }

	} catch (Throwable e) {
	}

	if (_vAd != null) {
	    _vAd.removeAllViews();
	    _vAd.destroy();
	}

	super.onDestroy();
    }

    private String toAbsoluteURL(String link) {
	String s = null;
	if (link.startsWith("/")) {
	    s = _rootPath + link;
	} else {
	    int p = _url.lastIndexOf('/');
	    s = _url.substring(0, p + 1) + link;
	}
	return s;
    }

    private void openCat(ItemVO aItem) {

	// Category data carries a prefix from getEntryLinks: "html:" pages open in the browser, and
	// the other case drops four characters, the length of "xml:", and opens a new catalog page
	// titled with the row's title.
	String link = aItem.data;
	if (link.startsWith("html:")) {

	    link = link.substring(5);
	    if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
		link = toAbsoluteURL(link);
	    }

	    AppUtils.launchBrowser(link, this);
	} else {

	    link = link.substring(4);
	    if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
		link = toAbsoluteURL(link);
	    }

	    Intent it = new Intent(OpdsActivity.this, OpdsActivity.class);
	    it.putExtra("id", _storeID);
	    it.putExtra("title", aItem.title_disp);
	    it.putExtra("url", link);
	    startActivity(it);
	}
    }

    private static String toFileName(String title) {
	if (title == null) {
	    return null;
	}
	// Path separators and NUL become '_' so the title can serve as a file name, e.g. "A/B" gives
	// "A_B".
	return title.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    private void openBook(ItemVO aItem) {
	// Only book rows carry their entry element in obj, so category rows never open the dialog.
	if (aItem != null && aItem.obj != null) {
	    _selected_book_item = aItem;
	    showDialog(DIALOG_OPDS_BOOK);
	}
    }

    private void showLogin() {
	showDialog(DIALOG_OPDS_LOGIN);
    }

    /**
     * Builds rows from _response. Entries without a usable link are skipped, page 1 replaces the
     * list while later pages append, and the load footer shows only while a next link exists.
     */
    private void showResult() {

	if (_response != null) {

	    _lvCategory.setColumns(1);

	    ArrayList<ItemVO> items = new ArrayList<ItemVO>();
	    Element entry = null;
	    ItemVO item = null;

	    NodeList entries = _response.getElementsByTagName("entry");
	    if (entries != null) {
		int count = entries.getLength();
		if (count > 0) {

		    // Feed links are read before entries so that _nextPageLink is current for the footer
		    // decision below.
		    getFeedLinks(_response);

		    for (int i = 0; i < count; i++) {
			entry = (Element) entries.item(i);

			item = new ItemVO();
			getEntryLinks(entry, item);
			if (item.data == null || item.data.length() == 0) {
			    continue;
			}

			item.title_disp = XMLUtils.getSubElementText(entry, "title");
			// "epub:" entries become book rows that keep their element for the dialog and show the
			// author name; the rest become category rows showing their content text.
			if (item.data.startsWith("epub:")) {
			    item.obj = entry;
			    item.text = XMLUtils.getSubElementText(XMLUtils.getSubElement(entry, "author"), "name");
			    item.tag = MyTableLayout.ITEM_BOOK_OPDS;
			} else {
			    item.text = XMLUtils.getSubElementText(entry, "content");
			    item.tag = MyTableLayout.ITEM_CAT_OPDS;
			}

			// A thumbnail already downloaded for the same URL is reused instead of fetched again.
			if (_temp_icons != null && item.title_real != null) {
			    item.icon = _temp_icons.get(item.title_real);
			}

			items.add(item);
		    }

		    if (_pageNo == 1) {
			_lvCategory.setItems(items);
		    } else {
			_lvCategory.appendItems(items);
		    }

		    if (_nextPageLink != null && _nextPageLink.length() > 0) {
			_lvCategory.setLoadFooter(View.VISIBLE);
		    } else {
			_lvCategory.setLoadFooter(View.GONE);
		    }

		    // Posted so it runs after the new rows are laid out; it queues their icons and, if the
		    // last row is already on screen, asks for the next page.
		    _handler.post(new Runnable() {
			@Override
			public void run() {
			    performScroll();
			}
		    });

		    return;

		} else {
		    // An empty first page is reported as an error; an empty later page just ends paging
		    // below.
		    if (_pageNo == 1) {
			AppUtils.showError(this, _res.getString(R.string.error_emptydir));
		    }
		}
	    }

	    // Reached when the feed had no entries, so paging stops.
	    _nextPageLink = null;
	    _lvCategory.setLoadFooter(View.GONE);
	}
    }

    private void performScroll() {

	// Index of the row at the bottom edge of the visible area; reaching the last child while the
	// load footer shows triggers the next page unless a fetch is still running.
	int index = _lvCategory.getScrolledViewIndex(_vScroll.getScrollY() + _vScroll.getHeight());
	if (index == _lvCategory.getChildCount() - 1 && _lvCategory.isLoadVisible()) {
	    if (_openTask == null || _openTask.getStatus() == AsyncTask.Status.FINISHED || _openTask.isCancelled()) {
		// The page number rises before the task starts; OpenCatTask reads it to skip the progress
		// dialog and to follow _nextPageLink.
		_pageNo++;
		try {
		    _openTask = new OpenCatTask();
		    _openTask.execute((String[]) null);
		} catch (RejectedExecutionException e) {
		    AppUtils.log(e.toString());
		}
	    }
	}

	// The draw index is the highest row already handled, so only rows after it up to the visible
	// bottom are examined; root pages take every row. Example: draw index -1 and visible index 5
	// examine rows 0 through 5.
	int iconIndex = _lvCategory.getDrawIconIndex();
	if (_isRoot) {
	    index = _lvCategory.getChildCount() - 1;
	}

	if (index > iconIndex) {

	    View vItem = null;
	    ItemVO aItem = null;

	    for (int i = iconIndex + 1; i <= index; i++) {
		vItem = _lvCategory.getChildAt(i);
		if (vItem != null) {
		    aItem = (ItemVO) vItem.getTag();
		    if (aItem != null) {
			// Rows with a thumbnail URL join the download queue; the others have their icon
			// updated right away.
			if (aItem.title_real != null && aItem.title_real.length() > 0) {

			    if (_iconViewIndexs == null) {
				_iconViewIndexs = new ArrayList<Integer>();
			    }
			    _iconViewIndexs.add(Integer.valueOf(i));

			} else {
			    _lvCategory.updateItemIcon(vItem, aItem);
			}
		    }
		}
	    } // for(i)

	    // Finished tasks are pruned so the list holds only live tasks for cancelIconTasks to stop.
	    if (_iconTasks == null) {
		_iconTasks = new ArrayList<IconTask>();
	    } else {
		IconTask task = null;
		for (int k = _iconTasks.size() - 1; k >= 0; k--) {
		    task = _iconTasks.get(k);
		    if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			_iconTasks.remove(k);
		    }
		}
	    }

	    // start at most 4 icon downloads at once; each finished task launches the next
	    if (_iconViewIndexs != null) {
		int count = _iconViewIndexs.size();
		if (count > 0) {
		    // Example: 10 queued rows start 4 tasks now; the other 6 are taken one at a time as
		    // those tasks finish.
		    if (count > 4) {
			count = 4;
		    }

		    for (int i = 0; i < count; i++) {
			launchImageTask();
		    }
		}
	    }

	    // Recording the index means the next scroll only handles rows below it.
	    _lvCategory.setDrawIconIndex(index);
	} // if

    }

    /**
     * AsyncTask runs onPreExecute synchronously inside execute, so each call consumes one queued
     * row index before the task is listed; a full executor throws RejectedExecutionException,
     * which is only logged.
     */
    private void launchImageTask() {
	try {
	    IconTask task = new IconTask();
	    task.execute((String[]) null);
	    _iconTasks.add(task);

	} catch (RejectedExecutionException e) {
	    AppUtils.log(e.toString());
	}
    }


    /**
     * Encodes the entry's target in aItem.data with a prefix. The first epub link wins and ends
     * the html and xml choices; an html link replaces only a non-html value, while an xml link
     * without "type=entry" replaces whatever is there. So links [xml A, html B] give "html:B", but
     * [html B, xml A] give "xml:A". Search pages accept only epub links.
     */
    private void getEntryLinks(Element elem, ItemVO aItem) {
	NodeList objList = elem.getElementsByTagName("link");
	if (objList != null) {
	    Element subElem = null;
	    boolean isEpub = false;
	    boolean hasIcon = false;
	    String t = null;

	    for (int i = 0; i < objList.getLength(); i++) {
		subElem = (Element) objList.item(i);
		t = subElem.getAttribute("type");

		if (!isEpub && t.contains("epub")) {
		    aItem.data = "epub:" + subElem.getAttribute("href");
		    isEpub = true;
		} else if (!isEpub && t.contains("html")) {
		    if (!_isSearchPage && (aItem.data == null || !aItem.data.startsWith("html:"))) {
			aItem.data = "html:" + subElem.getAttribute("href");
		    }
		} else if (!isEpub && t.contains("xml")) {
		    if (!_isSearchPage && !t.contains("type=entry")) {
			aItem.data = "xml:" + subElem.getAttribute("href");
		    }
		} else if (!hasIcon && t.contains("image")) {
		    String rel = subElem.getAttribute("rel");
		    if (rel != null && rel.contains("thumbnail")) {
			aItem.title_real = subElem.getAttribute("href");
			if (aItem.title_real != null && !aItem.title_real.toLowerCase().startsWith("http://") && !aItem.title_real.toLowerCase().startsWith("https://")) {
			    aItem.title_real = toAbsoluteURL(aItem.title_real);
			}
			hasIcon = true;
		    }
		}
	    }
	}
    }

    private void getFeedLinks(Element elem) {
	// _nextPageLink is cleared before scanning; a next link equal to the previous page's is
	// dropped below, so a feed that points back to itself doesn't page forever.
	String oldPageLink = _nextPageLink;

	_nextPageLink = null;
	NodeList objList = elem.getElementsByTagName("link");
	if (objList != null) {
	    Element subElem = null;
	    String t = null;
	    String rel = null;
	    for (int i = 0; i < objList.getLength(); i++) {
		subElem = (Element) objList.item(i);
		t = subElem.getAttribute("type");
		if (t.contains("atom+xml")) {
		    rel = subElem.getAttribute("rel");
		    if (rel != null && rel.equals("search")) {
			_searchLink = subElem.getAttribute("href");
			showSearchButton();

		    } else if (rel != null && rel.equals("next")) {
			_nextPageLink = subElem.getAttribute("href");
		    }

		} else if (t.contains("opensearchdescription+xml")) {
		    rel = subElem.getAttribute("rel");
		    if (rel != null && rel.equals("search")) {
			if (_searchLink == null || _searchLink.length() == 0) {
			    try {
				_searchTask = new OpenSearchTask();
				_searchTask.execute(subElem.getAttribute("href"));
			    } catch (RejectedExecutionException e) {
				AppUtils.log(e.toString());
			    }
			}
		    }
		}
	    } // for(i)

	    if (_nextPageLink != null) {
		if (_nextPageLink.equals(oldPageLink)) {
		    _nextPageLink = null;
		}
	    }
	}
    }

    /**
     * Takes the template attribute of the first Url element whose type contains "atom+xml"; its
     * placeholders in braces are filled by OpenCatTask.
     */
    private void getOpenSearchLink(Element elem) {
	NodeList objList = elem.getElementsByTagName("Url");
	if (objList != null) {
	    Element subElem = null;
	    for (int i = 0; i < objList.getLength(); i++) {
		subElem = (Element) objList.item(i);

		if (subElem.getAttribute("type").contains("atom+xml")) {
		    _searchLink = subElem.getAttribute("template");
		    showSearchButton();
		    return;
		}
	    } // for(i)
	}
    }

    /**
     * Runs before each showing, so fields are refilled for the current store or book even though
     * the dialog object is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	switch (id) {

	case DIALOG_OPDS_LOGIN: {

	    dialog.setTitle(_res.getString(R.string.login) + " - " + _storeID);

	    SharedPreferences prefs = MyApp.getSharedPreferences();
	    // Saved credentials prefill the fields; the password was stored through AppUtils.mixInfo
	    // and is read back with unmixInfo.
	    String value = prefs.getString(_storeID + "_userid", null);
	    if (value != null && value.length() > 0) {
		EditText txtUserID = (EditText) dialog.findViewById(R.id.txtUserID);
		txtUserID.setText(value);
	    }

	    value = prefs.getString(_storeID + "_pwd", null);
	    if (value != null && value.length() > 0) {
		EditText txtPasswd = (EditText) dialog.findViewById(R.id.txtPasswd);
		txtPasswd.setText(AppUtils.unmixInfo(value));
	    }

	    CheckBox chkSave = (CheckBox) dialog.findViewById(R.id.chkSave);
	    value = prefs.getString(_storeID + "_autosave", null);
	    // The save box defaults to checked; only a stored value of exactly "false" clears it.
	    if (value == null || !value.equals("false")) {
		chkSave.setChecked(true);
	    } else {
		chkSave.setChecked(false);
	    }
	}
	    break;

	case DIALOG_OPDS_BOOK: {

	    // Converting starts off and is set below only when the link's host is in the other
	    // charset's host list.
	    _book_dialog = dialog;
	    _is_converting = false;
	    // no cover until this book's own arrives
	    ((ImageView) dialog.findViewById(R.id.imgCover)).setImageDrawable(null);

	    if (_selected_book_item != null) {
		Element book = (Element) _selected_book_item.obj;
		if (book != null) {
		    TextView tv = (TextView) dialog.findViewById(R.id.lblTitle);
		    tv.setText(_selected_book_item.title_disp);

		    TextView tvAuthor = (TextView) dialog.findViewById(R.id.lblAuthor);
		    tvAuthor.setText(_selected_book_item.text);

		    TextView tvPubdate = (TextView) dialog.findViewById(R.id.lblPubdate);
		    // A timestamp keeps only the part before 'T', leaving the date.
		    String pubdate = XMLUtils.getSubElementText(book, "updated");
		    int p = pubdate.indexOf('T');
		    if (p > 0) {
			pubdate = pubdate.substring(0, p);
		    }
		    tvPubdate.setText(pubdate);

		    TextView tvBrief = (TextView) dialog.findViewById(R.id.lblBrief);
		    Element content = null;
		    // "content" is preferred over "summary"; DOM getAttribute returns "" for a missing
		    // type, which is not "text" and so goes through Html.fromHtml to plain text.
		    if (XMLUtils.hasSubElement(book, "content")) {
			content = XMLUtils.getSubElement(book, "content");
		    } else {
			content = XMLUtils.getSubElement(book, "summary");
		    }
		    String type = content.getAttribute("type");
		    String brief = XMLUtils.getElementText(content);
		    if (type == null || type.equals("text")) {
			tvBrief.setText(brief);
		    } else {
			tvBrief.setText(Html.fromHtml(brief).toString());
		    }

		    String link = _selected_book_item.data;
		    if (link.startsWith("epub:")) {

			link = link.substring(5);
			if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
			    link = toAbsoluteURL(link);
			}
		    }

		    String hostname = AppUtils.getRootPath(link);
		    hostname = hostname.substring(7); // Remove "http://"

		    MyApp appCtx = (MyApp) getApplicationContext();
		    String hosts = null;
		    String chkTitle = null;
		    if (MyApp.CHARSET.equals("GBK")) {
			hosts = appCtx.getSearchHosts("BIG5");
			chkTitle = _res.getString(R.string.menu_big52gbk);
		    } else {
			hosts = appCtx.getSearchHosts("GBK");
			chkTitle = _res.getString(R.string.menu_gbk2big5);
		    }

		    if (hosts != null && hosts.length() > 0) {

			ArrayList<String> sites = new ArrayList<String>();
			AppUtils.split(hosts, "|", sites);

			for (int i = 0; i < sites.size(); i++) {
			    String site = sites.get(i);
			    if (hostname.indexOf(site) >= 0) {
				_is_converting = true;
				break;
			    }
			}
		    }

		    CheckBox chkConvert = (CheckBox) dialog.findViewById(R.id.chkConverting);
		    chkConvert.setText(chkTitle);
		    chkConvert.setChecked(_is_converting);

		    // The cover is loaded only for books with a thumbnail URL; onDismiss cancels it if
		    // still running.
		    if (_selected_book_item.title_real != null && _selected_book_item.title_real.length() > 0) {
			_coverTask = new CoverTask();
			_coverTask.execute(_selected_book_item.title_real);
		    }
		}
	    }
	}
	    break;
	}
    }

    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int id) {

	Dialog dialog = null;
	try {
	    LayoutInflater layout = LayoutInflater.from(this);
	    switch (id) {

	    case DIALOG_OPDS_LOGIN: {

		final View vRoot = layout.inflate(R.layout.opds_login, null);
		dialog = new AlertDialog.Builder(this).setTitle(_res.getString(R.string.login)).setView(vRoot)
			.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton) {

				EditText txtUserID = (EditText) vRoot.findViewById(R.id.txtUserID);
				String userID = txtUserID.getText().toString().trim();

				EditText txtPasswd = (EditText) vRoot.findViewById(R.id.txtPasswd);
				String pwd = txtPasswd.getText().toString().trim();

				// With either field empty the dialog just closes with no request, though onDismiss
				// still saves what was typed.
				if (userID.length() == 0 || pwd.length() == 0) {
				    return;
				}

				// The same typed credentials retry whichever request asked for them, a download or
				// a page fetch.
				if (_is_downloading) {
				    new DownloadBookTask().execute(userID, pwd);

				} else {
				    _openTask = new OpenCatTask();
				    _openTask.execute(userID, pwd);
				}
			    } // onClick()
			}).setNeutralButton(_res.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton) {

				// Cancelling a page login leaves the activity, since without a feed nothing can be
				// shown; cancelling a download login keeps the page.
				if (!_is_downloading) {
				    finish();
				}
			    }
			}).create();

		// Runs after OK and Cancel alike: saves or clears credentials per the checkbox, and always
		// stores the typed values in appCtx.credentials, which tasks use when run without
		// parameters.
		dialog.setOnDismissListener(new OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {

			EditText txtUserID = (EditText) vRoot.findViewById(R.id.txtUserID);
			String userID = txtUserID.getText().toString().trim();

			EditText txtPasswd = (EditText) vRoot.findViewById(R.id.txtPasswd);
			String pwd = txtPasswd.getText().toString().trim();

			CheckBox chkSave = (CheckBox) vRoot.findViewById(R.id.chkSave);

			SharedPreferences prefs = MyApp.getSharedPreferences();
			Editor data = prefs.edit();

			if (chkSave.isChecked() && userID.length() > 0) {
			    data.putString(_storeID + "_userid", userID);
			    data.putString(_storeID + "_pwd", AppUtils.mixInfo(pwd));
			    data.putString(_storeID + "_autosave", "true");
			} else {
			    data.putString(_storeID + "_userid", "");
			    data.putString(_storeID + "_pwd", "");
			    data.putString(_storeID + "_autosave", "false");
			}

			data.commit();

			MyApp appCtx = (MyApp) getApplicationContext();
			if (appCtx.credentials == null) {
			    appCtx.credentials = new HashMap<String, String>();
			}
			appCtx.credentials.put(_storeID + "_userid", userID);
			appCtx.credentials.put(_storeID + "_pwd", pwd);
		    }
		});

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    }
		break;

	    case DIALOG_OPDS_BOOK: {

		final View vBook = layout.inflate(R.layout.opds_book, null);
		dialog = new AlertDialog.Builder(this).setView(vBook)
			.setPositiveButton(_res.getString(R.string.btn_download), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton) {
				// Downloading needs mounted external storage; the convert box is read at click
				// time so the user's choice overrides the preset.
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
				    CheckBox chkConvert = (CheckBox) vBook.findViewById(R.id.chkConverting);
				    _is_converting = chkConvert.isChecked();
				    new DownloadBookTask().execute((String[]) null);
				} else {
				    AppUtils.showErrorDialog(OpdsActivity.this, _res.getString(R.string.error_nosdcard));
				}
			    } // onClick()
			}).setNeutralButton(_res.getString(R.string.btn_cancel), null).create();

		dialog.setOnDismissListener(new OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {
			// Stops cover loading when the dialog closes.
			if (_coverTask != null && _coverTask.getStatus() != AsyncTask.Status.FINISHED) {
			    _coverTask.cancel(true);
			    _coverTask = null;
			}
		    }
		});
	    }
		break;
	    }
	} catch (Exception e) {
	    dialog = null;
	    AppUtils.log(e.toString());
	}

	return dialog;
    }

    private void showSearchBar() {
	View vSearch = findViewById(R.id.searchBar);
	// Shows the bar once, focuses the key field and opens the keyboard; does nothing when already
	// visible.
	if (vSearch.getVisibility() == View.GONE) {
	    vSearch.setVisibility(View.VISIBLE);
	    _tvKey.requestFocus();

	    InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	boolean result = false;

	switch (event.getKeyCode()) {
	// The search key is always consumed, but opens the bar only when a search link exists.
	case KeyEvent.KEYCODE_SEARCH:
	    if (_searchLink != null && _searchLink.length() > 0) {
		showSearchBar();
	    }

	    result = true;
	    break;

	default:
	    result = super.dispatchKeyEvent(event);
	    break;
	}

	return result;
    }

    private void showSearchButton() {
	View vMenu = findViewById(R.id.btnMenu);
	if (_searchLink != null && _searchLink.length() > 0) {
	    vMenu.setVisibility(View.VISIBLE);
	} else {
	    vMenu.setVisibility(View.GONE);
	}
    }

    private class OpenSearchTask extends AsyncTask<String, Integer, String> {
	/**
	 * The description is handed over through this field: set on the worker thread, read in
	 * onPostExecute; doInBackground's result is always null.
	 */
	Element response = null;

	@Override
	protected void onPreExecute() {
	    response = null;
	}

	@Override
	protected String doInBackground(String... params) {
	    String result = null;

	    try {
		String link = params[0];
		MyHttpClient httpClient = MyHttpClient.getInstance();
		response = httpClient.get(link, _res);

	    } catch (Exception e) {
		AppUtils.log("OpenSearchTask:" + e.toString());
	    }

	    return result;
	}

	@Override
	protected void onPostExecute(String result) {
	    if (response != null) {
		getOpenSearchLink(response);
	    }
	}
    }


    private class CoverTask extends AsyncTask<String, Integer, Boolean> {

	private Drawable icon = null;

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(String... params) {

	    try {
		String link = params[0];

		// The cache is checked first, then the network; a failure leaves the icon null and no
		// cover is set.
		if (_temp_icons != null) {
		    icon = _temp_icons.get(link);
		}

		if (icon == null) {
		    icon = MyHttpClient.getInstance().getImage(link);
		}

	    } catch (Exception e) {
	    }

	    return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (icon != null) {

		// The dialog may have been closed or reused since the task began, so the cover is set only
		// while it shows.
		if (_book_dialog != null && _book_dialog.isShowing()) {
		    ImageView vImage = (ImageView) _book_dialog.findViewById(R.id.imgCover);
		    vImage.setImageDrawable(icon);
		}
	    }
	}
    }

    private class IconTask extends AsyncTask<String, Integer, Boolean> {

	private Drawable icon = null;
	private int index = 0;
	private View vItem = null;
	private ItemVO aItem = null;

	@Override
	protected void onPreExecute() {
	    // Takes the next queued row; with an empty queue the task cancels itself, so no download
	    // happens and onPostExecute is not called.
	    if (_iconViewIndexs != null && _iconViewIndexs.size() > 0) {
		index = _iconViewIndexs.get(0).intValue();
		_iconViewIndexs.remove(0);

		// A queued index may exceed the current rows once the list has been replaced, hence the
		// bound check.
		if (index < _lvCategory.getChildCount()) {
		    vItem = _lvCategory.getChildAt(index);
		    if (vItem != null) {
			aItem = (ItemVO) vItem.getTag();
		    }
		}

	    } else {
		cancel(true);
	    }
	}

	@Override
	protected Boolean doInBackground(String... params) {

	    if (aItem != null && aItem.title_real != null && aItem.title_real.length() > 0) {
		try {
		    // downloads image from the net
		    icon = MyHttpClient.getInstance().getImage(aItem.title_real);

		} catch (Exception e) {
		}
	    }

	    return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (vItem != null && aItem != null) {
		// The icon, even a null one, is stored on the item; a non-null one updates the row and is
		// cached by URL. Then the next queued row gets its own task, keeping up to four chains
		// running.
		aItem.icon = icon;
		if (icon != null) {
		    _lvCategory.updateItemIcon(vItem, aItem);

		    if (aItem.title_real != null && aItem.title_real.length() > 0) {
			if (_temp_icons == null) {
			    _temp_icons = new ConcurrentHashMap<String, Drawable>();
			}

			_temp_icons.put(aItem.title_real, icon);

		    }
		}
	    }

	    if (_iconViewIndexs != null && _iconViewIndexs.size() > 0) {
		launchImageTask();
	    }
	}
    }

    private class DownloadBookTask extends AsyncTask<String, Integer, String> {
	// Its own dialog: a page load that starts or ends meanwhile sets or dismisses _progressDialog.
	private ProgressDialog progressDialog = null;

	@Override
	protected void onPreExecute() {

	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		    DownloadBookTask.this.cancel(true);
		}
	    };

	    // Cancelling this progress dialog cancels the task, so onPostExecute and the queueing
	    // never run.
	    progressDialog = ProgressDialog.show(OpdsActivity.this, null, _res.getString(R.string.info_receiving) + "...", true, true, cancelListener);
	}

	@Override
	protected String doInBackground(String... params) {
	    String result = null;

	    try {
		// The epub link is made absolute; credentials come from the login dialog's parameters or
		// else from appCtx.credentials, which may be null. An exception's message becomes the
		// result.
		if (_selected_book_item != null) {
		    String link = _selected_book_item.data;
		    if (link.startsWith("epub:")) {
			link = link.substring(5);
			if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
			    link = toAbsoluteURL(link);
			}
		    }

		    MyHttpClient httpClient = MyHttpClient.getInstance();
		    if (params != null && params.length > 1) {
			String userID = params[0];
			String passwd = params[1];
			result = httpClient.opdsDownload(link, userID, passwd, _res, null);
		    } else {
			String userID = null;
			String passwd = null;
			MyApp appCtx = (MyApp) getApplicationContext();
			if (appCtx.credentials != null) {
			    userID = appCtx.credentials.get(_storeID + "_userid");
			    passwd = appCtx.credentials.get(_storeID + "_pwd");
			}
			result = httpClient.opdsDownload(link, userID, passwd, _res, null);
		    }
		}

	    } catch (Exception e) {
		result = e.getMessage();
	    }

	    return result;
	}

	@Override
	protected void onPostExecute(String result) {
	    progressDialog.dismiss();

	    if (result != null) {
		// "OK" queues the real download in DownloadManager under a file name from the title, e.g.
		// "A/B" gives "A_B.epub"; "UNAUTHORIZED" switches the login dialog to retry the download;
		// other messages are shown, and a null result shows nothing.
		if (result.equals("OK")) {
		    // Downloaded

		    if (_selected_book_item != null) {
			String link = _selected_book_item.data;
			String filename = toFileName(_selected_book_item.title_disp) + ".epub";

			if (link.startsWith("epub:")) {
			    link = link.substring(5);
			    if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
				link = toAbsoluteURL(link);
			    }

			} else {
			    AppUtils.showErrorDialog(OpdsActivity.this, _res.getString(R.string.error_invalidepub));
			}

			HashMap<String, String> taskParams = new HashMap<String, String>();
			taskParams.put("url", link);
			taskParams.put("contentLength", "0");
			taskParams.put("from", "OPDS");
			taskParams.put("isConverting", String.valueOf(_is_converting));

			MyApp appCtx = (MyApp) getApplicationContext();
			DownloadManager dlManager = appCtx.getDownloadManager();
			int notifyID = dlManager.startWebDownload(filename, taskParams);
			dlManager.showProgressInStatusBar(notifyID, filename, DownloadManager.TASK_BROWSER);

			Toast.makeText(appCtx, _res.getString(R.string.info_queueadded), Toast.LENGTH_LONG).show();

		    }

		} else if (result.equals("UNAUTHORIZED")) {
		    _is_downloading = true;
		    showLogin();
		} else {
		    AppUtils.showErrorDialog(OpdsActivity.this, result);
		}
	    }
	}
    }

    /**
     * Fetches one feed page; a non-null feed yields "OK", a null feed "LOGIN", and an exception
     * its message.
     */
    private class OpenCatTask extends AsyncTask<String, Integer, String> {

	String key = null;

	@Override
	protected void onPreExecute() {
	    _response = null;

	    // Only the first page shows a blocking progress dialog, and cancelling it also closes the
	    // activity; later pages load silently.
	    if (_pageNo == 1) {

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
			OpenCatTask.this.cancel(true);
			finish();
		    }
		};
		_progressDialog = ProgressDialog.show(OpdsActivity.this, null, _res.getString(R.string.info_receiving) + "...", true, true, cancelListener);

	    } else {
		_progressDialog = null;
	    }

	    // The key is read here on the UI thread because doInBackground must not touch views.
	    key = _tvKey.getText().toString().trim();
	}

	@Override
	protected String doInBackground(String... params) {
	    String result = null;

	    try {

		String link = _url;

		// Later pages follow _nextPageLink when set; otherwise the page URL is fetched again.
		if (_pageNo > 1) {

		    if (_nextPageLink != null && _nextPageLink.length() > 0) {
			link = _nextPageLink;
			if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
			    link = toAbsoluteURL(link);
			}
		    }
		}

		if (_isSearchPage) {

		    // fill the search term into the template and drop the remaining placeholders
		    try {
			// Example: template "…?q={searchTerms}&p={startPage?}" with key "a b" gives
			// "…?q=a+b&p=", the encoder turning the space into '+'; any remaining brace
			// placeholder is removed.
			if (link.indexOf("q={") > 0) {
			    link = link.replaceAll("q=\\{.+?\\}", "q=" + URLEncoder.encode(key, "UTF-8"));

			} else if (link.indexOf("query={") > 0) {
			    link = link.replaceAll("query=\\{.+?\\}", "query=" + URLEncoder.encode(key, "UTF-8"));
			}

			if (link.indexOf('{') > 0) {
			    link = link.replaceAll("\\{.+?\\}", "");
			}

		    } catch (Exception e) {
		    }
		}

		MyHttpClient httpClient = MyHttpClient.getInstance();
		// Two parameters come from the login dialog; otherwise the stored credentials for this
		// store are used, possibly null.
		if (params != null && params.length > 1) {
		    String userID = params[0];
		    String passwd = params[1];
		    _response = httpClient.opdsGet(link, userID, passwd, _res);

		} else {
		    String userID = null;
		    String passwd = null;
		    MyApp appCtx = (MyApp) getApplicationContext();
		    if (appCtx.credentials != null) {
			userID = appCtx.credentials.get(_storeID + "_userid");
			passwd = appCtx.credentials.get(_storeID + "_pwd");
		    }
		    _response = httpClient.opdsGet(link, userID, passwd, _res);
		}

		if (_response != null) {
		    result = "OK";
		} else {
		    result = "LOGIN";
		}

	    } catch (Exception e) {
		result = e.getMessage();
		_response = null;
	    }

	    return result;
	}

	@Override
	protected void onPostExecute(String result) {
	    if (_progressDialog != null && _progressDialog.isShowing()) {
		_progressDialog.dismiss();
	    }

	    if (result != null) {
		if (result.equals("OK")) {

		    showResult();

		} else if (result.equals("LOGIN")) {

		    _is_downloading = false;
		    showLogin();

		} else {
		    // The flag passed to showErrorDialog is true only for a first-page failure.
		    if (_pageNo == 1) {
			AppUtils.showErrorDialog(OpdsActivity.this, result, true);
		    } else {
			AppUtils.showErrorDialog(OpdsActivity.this, result, false);
		    }
		}
	    }
	}
    }

}
