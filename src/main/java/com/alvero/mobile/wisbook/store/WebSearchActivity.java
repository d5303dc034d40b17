/*
 * A book search screen that looks up a typed key as an epub, pdf or library search, shows the hits
 * in a list and opens the one the user taps. For a web search with configured sites, SearchTask
 * runs one SearchThread per site on a thread pool. Each thread queries up to two configured
 * engines, scrapes links with that engine's regex and adds matching ones to a shared synchronized
 * list. A library search posts the key to the server and builds items from the returned book
 * elements. Each task points _items at a fresh list in onPreExecute, and showResult binds _items
 * to the list once the task finishes. Engines, base URLs, link patterns and sites all come from
 * the search config read in onCreate.
 */
package com.alvero.mobile.wisbook.store;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.book.BookActivity;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebSearchActivity extends BaseActivity {
	/**
	 * One configured site: id goes into the query as the site filter, name feeds the tips text and
	 * stats key, title is a suffix cut from hit titles, and booklink holds "|"-separated fragments
	 * a link must contain.
	 */
	private class SearchSite
	{
		public String id = null;
		public String name = null;
		public String title = null;
		public String booklink = null;
	};
	
	/**
	 * Searches one site and appends its valid links to the list of the search that started it.
	 */
	private class SearchThread implements Runnable
	{
		private SearchSite site = null;
		private Hashtable<String, String> responses = null;
		private String key = null;
		private List<MyListAdapter.ItemVO> items = null;
		
		public SearchThread(SearchSite site, String key, Hashtable<String, String> responses, List<MyListAdapter.ItemVO> items)
		{
			this.site = site;
			this.key = key;
			this.responses = responses;
			this.items = items;
		}
		
		/**
		 * A failure on one engine is recorded and the loop moves on to the next engine; only a
		 * call that yields valid links stops the loop early.
		 */
		public void run() {
			// try each search engine in turn until one yields valid links
			for (int i = 0; i < 2; i++) {
				try {
					String url = null;
					if(_engine[i].indexOf("$2") > 0){ // place holder "$2" means 'site'
					    // The engine URL places the site itself, so only the key is encoded; a key
					    // "a b" becomes "a+b" through URLEncoder.
					    url = _engine[i].replace("$1", URLEncoder.encode(key, "UTF-8")).replace("$2", site.id);
					}else{
					    // Otherwise the site filter is folded into the query text before encoding,
					    // e.g. key "a" and id "x.com" give "a+site%3Ax.com".
					    url = _engine[i].replace("$1", URLEncoder.encode(key + " site:" + site.id, "UTF-8"));
					}
					MyHttpClient httpClient = MyHttpClient.getInstance();
					String content = httpClient.doSearch(url, _res);
					
					if (content != null) {
						if (getMatchedItems(content, String.valueOf(i), site)) {
							break;
						}
					}
				}catch(Exception e) {
					// All threads of one search share the responses table, so a later error
					// overwrites an earlier one under the same "error" key.
					AppUtils.log(e.toString() + " - " + "engine" + i, e);
				    if(e.getMessage() != null){
				        responses.put("error", e.getMessage());
				    }else{
				        responses.put("error", e.toString());
				    }
				}
			}
		}

		/**
		 * index is the engine number as text; it selects that engine's link pattern and is also
		 * part of the stats key. The pattern must capture the link in group 1 and the title in
		 * group 2.
		 */
		private boolean getMatchedItems(String text, String index, SearchSite site) {
			ArrayList<String> links = new ArrayList<String>();
			AppUtils.split(site.booklink, "|", links);
			boolean hasValidLink = false;
			Matcher m = _link_pattern[Integer.parseInt(index)].matcher(text);
			while (m.find()) {
				String link = m.group(1);
				String title = m.group(2);
				// HTML-escaped ampersands are undone before URL decoding; if decoding fails, the
				// link is kept as it stands.
				link = link.replace("&amp;", "&");
				try {
				    link = URLDecoder.decode(link, "UTF-8");
				} catch(Exception e){
					// ignore this exception
				}

				boolean isValidLink = false;
				// A link is kept when it contains any one of the site's booklink fragments; with
				// no fragment matching it is dropped.
				for(int i = 0; i < links.size(); i++){
				    if(link.indexOf(links.get(i)) >= 0){
				    	isValidLink = true;
				    	break;
				    }
				}
				
				if(isValidLink) { // only the matched "link" is valid. 
				    if(site.title.length() > 0){
				        int p = title.indexOf(site.title);
				        // The title is cut only when the site title appears after the start. For
				        // "Foo - Shop" with site title "- Shop", p is 4 and the result is "Foo". A
				        // title that begins with the site title stays whole.
				        if (p > 0) {
					        title = title.substring(0, p).trim();
				        }
				    }
				    // Tags left in the scraped title are stripped, so "<b>Foo</b>" becomes "Foo".
				    title = WebSearchActivity.html_pattern.matcher(title).replaceAll("");
			    	MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
			    	item.title_disp = title;
			    	item.text = "<font color='#889988'>" + link + "</font>";
			    	item.tag = MyListAdapter.ITEM_TITLE_TEXT;
			    	item.data = link;
				    items.add(item);
				    hasValidLink = true;
				}
			}
			if(hasValidLink){
			    MyApp appCtx = (MyApp)getApplicationContext();
			    // Counts a hit per site and engine, e.g. site name "abc" on engine 1 gives the key
			    // "_abc1_".
			    appCtx.saveStats("_" + site.name + index + "_");
			}
			return hasValidLink;
	    }
	};
	
	/**
	 * Runs a web search over a list of sites and returns "OK", an error text, or null when the
	 * list is empty.
	 */
	private class SearchTask extends AsyncTask<String, Integer, String> {
		private ExecutorService workExecutor = null;
		ArrayList<SearchSite> sites = null;
		// This search's own list: threads of a cancelled search that still run do not reach a later one.
		List<MyListAdapter.ItemVO> items = null;
		
		public SearchTask(ArrayList<SearchSite> sites){
		    this.sites = sites;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	// A new list per search, also published as _items, which showResult reads after the
	    	// task ends.
	    	_items = items = Collections.synchronizedList(new ArrayList<MyListAdapter.ItemVO>());
		    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		        public void onCancel(DialogInterface dialog) {
		        	// Cancelling the dialog cancels the task with interruption, which ends up in
		        	// onCancelled.
		        	SearchTask.this.cancel(true);
		        }
		    };
	    	_progressDialog = ProgressDialog.show(WebSearchActivity.this, null, _res.getString(R.string.info_searching)+"...", true, true, cancelListener);
	    }

	    @Override
	    protected void onCancelled() {
			// shutdown stops new work but lets threads already running finish; they only add to
			// this task's own list.
			if(workExecutor != null){
				workExecutor.shutdown();
				workExecutor = null;
			}
	    }

	    @Override
	    protected String doInBackground(String... params) {
	    	String s = null;
	    	
	    	int count = sites.size();
	    	if(count == 0){
	    	    return s;
	    	}
			if(workExecutor == null){
				// One thread per site, so all sites are queried at the same time and none wait in
				// the queue for long.
				workExecutor = Executors.newFixedThreadPool(count);
			}
	    	String key = params[0];
		    Hashtable<String, String> responses = new Hashtable<String, String>();
	    	for(int i = 0; i < sites.size(); i++){
	    		SearchSite aSite = sites.get(i);
	    		SearchThread aThread = new SearchThread(aSite, key, responses, items);
	    		workExecutor.execute(aThread);
	    	}

	    	// wait for work done!		
	    	int workers = 0;
	   		int blocked_workers = 0;
	    	// Polls once a second until no thread is active and none waits in the queue. An
	    	// interrupt is only logged, so the loop keeps waiting until the work is done.
	    	do{
	    		try {
					Thread.sleep(1000);
					
	    			workers = ((ThreadPoolExecutor)workExecutor).getActiveCount();
	    			blocked_workers = ((ThreadPoolExecutor)workExecutor).getQueue().size();
					
				} catch (InterruptedException e){
					AppUtils.log("Search thread is interrupted!");
				}
	    	}while(workers > 0 || blocked_workers > 0);
	    	
			workExecutor.shutdown();
			workExecutor = null;
			// An error text is returned only when no site gave any hit; with at least one hit, any
			// errors are ignored.
			if(items.size() == 0){
			    s = responses.get("error");
			    if(s != null){
			    	// Any error that mentions a timeout is replaced by the localized timeout
			    	// message.
			    	if(s.indexOf("TimeoutException") >= 0){
			    	    s = _res.getString(R.string.error_timeout);
			    	}
			    	return s;
			    }
			}
			// Zero hits with no recorded error still counts as "OK" and shows a count of 0.
			s = "OK";
			
	    	return s;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	_progressDialog.dismiss();
	    	
	    	// A null result (no sites) only closes the dialog and leaves the list as it was.
	    	if(result != null){
				if(result.equals("OK")){
					int count = _items.size();
					String msg = _res.getString(R.string.websearch_result, count);
					_vHeader.setText(msg);
			    	showResult();
				}else{
					_vHeader.setText(result);
			    	showResult();
				}
	    	}
	    }
	    
	}
	
	/**
	 * Matches any tag such as "<b>" or "</a>", used to strip markup from scraped titles.
	 */
	private static final Pattern html_pattern = Pattern.compile("<[^>]+>",  Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE); 

	private ArrayList<SearchSite> _sites_epub = new ArrayList<SearchSite>();
	private ArrayList<SearchSite> _sites_pdf = new ArrayList<SearchSite>();
	private ListView _lvResults = null;
	private RadioButton _radioEpub = null;
	private RadioButton _radioPdf = null;
	private RadioButton _radioLib = null;
	private Button _btnSearch = null;
	private TextView _vHeader = null;
	private View _vFooter = null;
	private TextView _tvTips = null;
	private SearchTask _searchTask = null;
	private SearchLibTask _searchLibTask = null;
	/**
	 * Index 0 and 1 hold the first and second engine's query URL, its base URL for a plain search,
	 * and its link pattern.
	 */
	private String[] _engine = new String[2];
	private String[] _base_url = new String[2];
	private Pattern[] _link_pattern = new Pattern[2];
	private List<MyListAdapter.ItemVO> _items = null;
	private AdView _vAd = null;
	
    @SuppressLint("InflateParams")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and its layout set
        // afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.web_search);
    	_act = "websearch";
    	
		// title
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
	    TextView tvTitle = (TextView)findViewById(R.id.title);
	    tvTitle.setText(_res.getString(R.string.act_websearch));
	    
	    _tvTips = (TextView)findViewById(R.id.tips);
	    _tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());
	    
	    // search
	    final TextView tvKey = (TextView)findViewById(R.id.txtKey);
	    tvKey.setImeOptions(EditorInfo.IME_NULL | EditorInfo.IME_ACTION_SEARCH);
	    // Any editor action, including the IME search key, starts a search as if the button were
	    // clicked.
	    tvKey.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				_btnSearch.performClick();
				return true;
			}
	    });	    
	    _radioEpub = (RadioButton)findViewById(R.id.radioEpub);
	    // Each of the three radio listeners unchecks the other two when its own button is checked,
	    // so at most one stays checked.
	    _radioEpub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
				    _radioPdf.setChecked(false);
				    _radioLib.setChecked(false);
				}
			}
	    });
	    _radioPdf = (RadioButton)findViewById(R.id.radioPdf);
	    _radioPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
				    _radioEpub.setChecked(false);
				    _radioLib.setChecked(false);
				}
			}
	    });
	    _radioLib = (RadioButton)findViewById(R.id.radioLib);
	    _radioLib.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
				    _radioEpub.setChecked(false);
				    _radioPdf.setChecked(false);
				}
			}
	    });
	    
	    // whether is for my library book
	    boolean isMyLib = getIntent().getBooleanExtra("isMyLib", false);
	    if(isMyLib){
	        // Checking the library button here also fires its listener, which clears the other
	        // two.
	        _radioLib.setChecked(true);
	        _radioEpub.setChecked(false);
	        _radioPdf.setChecked(false);
	    }
	    
	    _btnSearch = (Button)findViewById(R.id.btnSearch);
	    _btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = tvKey.getText().toString().trim();
	            // An empty or blank key does nothing.
	            if(key.length() > 0){
					InputMethodManager m = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					m.hideSoftInputFromWindow(tvKey.getWindowToken(), 0);
	                
	                if(_radioEpub.isChecked()){
	                	if(_sites_epub.size() > 0){
					        _searchTask = new SearchTask(_sites_epub);
					        // The file type is appended to the key, e.g. "dune" becomes "dune
					        // epub".
					        _searchTask.execute(key + " epub");
	                	}else{
	                		// With no configured sites, the query goes to the plain search page
	                		// instead.
	                		googleIt(key + " epub");
	                	}
	                }else if(_radioPdf.isChecked()){
	                	if(_sites_pdf.size() > 0){
	                		_searchTask = new SearchTask(_sites_pdf);
					        _searchTask.execute(key + " pdf");
	                	}else{
	                		googleIt(key + " pdf");
	                	}	                	
	                }else if(_radioLib.isChecked()){
	                    // A new task per click, kept so onPause can cancel it.
	                    _searchLibTask = new SearchLibTask();
	                    _searchLibTask.execute(key);
	                }
	            }
			}
	    });
	    
	    // results
	    _lvResults = (ListView)findViewById(R.id.lvResults);
	    // The list stays hidden until a search finishes; the tips text shows until then.
	    _lvResults.setVisibility(View.GONE);
	    _lvResults.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter)parent.getAdapter();
			    MyListAdapter adapter = (MyListAdapter)wrapper_adapter.getWrappedAdapter();
			    // The header view takes position 0, so the adapter index is one less; the list
			    // adapter is wrapped because a header and footer were added.
			    MyListAdapter.ItemVO aItem = adapter.getItem(position - 1);
			    
			    // check whether is "library" book
			    String url = aItem.data;
			    // Library hits carry data "room_id", so a "2w_" or "sh_" prefix marks a library
			    // book; anything else is a web link opened in the download browser.
			    boolean isMyLibBook = url.startsWith("2w_") || url.startsWith("sh_");
			    if(isMyLibBook){
			        openMyBook(aItem);
			    }else{
			        Intent it = new Intent(WebSearchActivity.this, DLBrowserActivity.class);
			        it.putExtra("url", url);
			        startActivity(it);
			    }
			}
		});
	    
	    float scale = getResources().getDisplayMetrics().density;
	    LayoutInflater layout = LayoutInflater.from(this);
	    _vHeader = (TextView)layout.inflate(R.layout.list_group, null);
	    _vHeader.setBackgroundColor(Color.TRANSPARENT);
	    _vHeader.setTextColor(0xFFFFFF99);
    	// Converts 6 dp to pixels with rounding, e.g. density 1.5 gives 9.5, truncated to 9.
    	_vHeader.setPadding((int)(6 * scale + 0.5f), 0, 0, 0);
	    // The header and footer are not selectable, so a tap on them never reaches the item
	    // handler.
	    _lvResults.addHeaderView(_vHeader, null, false);
	    _vFooter = layout.inflate(R.layout.websearch_footer, null);
	    _lvResults.addFooterView(_vFooter, null, false);
	    _vFooter.setVisibility(View.GONE);
	    Button btnGoogle = (Button)_vFooter.findViewById(R.id.btnGoogle);
	    btnGoogle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = tvKey.getText().toString().trim();
	            if(key.length() > 0){
	            	// Any choice other than pdf searches for epub; the footer is hidden for
	            	// library searches, so only the two web choices reach here.
	            	if(_radioPdf.isChecked()){
	            	    googleIt(key + " pdf");
	            	}else{
	            	    googleIt(key + " epub");
	            	}
	            }
			}
	    });

	    // load search config
	    MyApp appCtx = (MyApp)getApplicationContext();
	    Element root = appCtx.getSearchConfig();
	    // Without a config, engines, base URLs and patterns stay unset and the tips text is not
	    // filled in.
	    if(root != null){
		    // Only the "site" elements fill the epub site list; the returned names go into the
		    // tips text.
		    String siteNames_epub = getSearchSites(root.getElementsByTagName("site"), _sites_epub);
		    _tvTips.setText(_res.getString(R.string.tip_websearch, AppUtils.toLocaleStr(siteNames_epub, "GBK")));
	        _engine[0] = XMLUtils.getSubElementText(root, "engine");
	        _base_url[0] = XMLUtils.getSubElementText(root, "baseurl");
	        String regex = XMLUtils.getSubElementText(root, "regex_an");
	        // The "_an" variant of each regex is preferred, with the plain one used when it is
	        // empty.
	        if(regex.length() == 0){
	            regex = XMLUtils.getSubElementText(root, "regex");
	        }
	        _link_pattern[0] = Pattern.compile(regex, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	        _engine[1] = XMLUtils.getSubElementText(root, "engine2");
	        _base_url[1] = XMLUtils.getSubElementText(root, "baseurl2");
	        regex = XMLUtils.getSubElementText(root, "regex2_an");
	        if(regex.length() == 0){
	            regex = XMLUtils.getSubElementText(root, "regex2");
	        }
	        _link_pattern[1] = Pattern.compile(regex, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	        _vAd = appCtx.showAdMob(this);
	    }	    
    }

	private void googleIt(String key) {
		// The "$1" placeholder in the base URL is replaced by the encoded key.
		String base_url = _base_url[0];
	    
		try {
		    // Only engine 0's base URL is used here. On a failure (no search config) nothing is opened
		    // and the error is shown.
		    base_url = base_url.replace("$1", URLEncoder.encode(key, "UTF-8"));
		    Intent it = new Intent(WebSearchActivity.this, DLBrowserActivity.class);
		    it.putExtra("url", base_url);
		    startActivity(it);
		} catch (Exception e) {
			AppUtils.showErrorDialog(WebSearchActivity.this, e.toString());
		}
	}

	/**
	 * Rebuilds sites from the config's site elements, skipping any whose "invalid" attribute is
	 * non-empty. Returns the kept names joined by ", ", e.g. "A, B", or null when none are kept.
	 */
	private String getSearchSites(NodeList nodes, ArrayList<SearchSite> sites) {
		String siteNames = null;
	    if(sites != null){
	        sites.clear();
	        if(nodes != null){
	        	for(int i = 0; i < nodes.getLength(); ++i){
			        Element  elem = (Element)nodes.item(i);
			        String tmpStr = elem.getAttribute("invalid");
			        if(tmpStr != null && tmpStr.length() > 0){
			            continue;
			        }
			        SearchSite aSearchSite = new SearchSite();
			        aSearchSite.id = elem.getAttribute("id");
			        aSearchSite.name = elem.getAttribute("name");
			        aSearchSite.title = XMLUtils.getSubElementText(elem, "title");
			        aSearchSite.booklink = XMLUtils.getSubElementText(elem, "booklink");
			        sites.add(aSearchSite);
			        if(siteNames == null){
			        	siteNames = aSearchSite.name;
			        }else{
			        	siteNames = siteNames + ", " + aSearchSite.name;
			        }
	        	}
	        }
	    }
	    
	    return siteNames;
	}

	@Override
	public void onDestroy() {
	    // The ad view is released before the activity goes away.
	    if(_vAd != null){
	        _vAd.destroy();
	    }
	    super.onDestroy();
	}
	
	private void openMyBook(MyListAdapter.ItemVO aItem) {
	    MyApp appCtx = (MyApp)getApplicationContext();
	    // Without a user id, DIALOG_LOGIN is shown instead of opening the book.
	    if(appCtx.u_id == null){
            showDialog(DIALOG_LOGIN);
	    }else{
		    String id = aItem.data;
		    // Splits at the first '_': "2w_123" gives store "2w" and book id "123".
		    int p = id.indexOf('_');
		    String storeID = id.substring(0, p);
		    // Resets the chapter index before the book screen opens.
		    appCtx.chapterIndex = -1;
	    	Intent it = new Intent(this, BookActivity.class);
	    	it.putExtra("store", storeID);
		    it.putExtra("bookName", aItem.title_disp);
	    	it.putExtra("bookID", id.substring(p + 1));
            startActivity(it);
	    }
	}
	
    @Override
	protected void onResume(){
	    super.onResume();

	    if(_vAd != null){
	        _vAd.resume();
	    }
	}
	
	@Override
	protected void onPause(){
	    super.onPause();

	    // Unfinished searches are cancelled when the screen leaves the foreground, and their
	    // dialog callbacks no longer run.
	    if(_searchTask != null && _searchTask.getStatus() != AsyncTask.Status.FINISHED){
	    	_searchTask.cancel(true);
	    }
	    if(_searchLibTask != null && _searchLibTask.getStatus() != AsyncTask.Status.FINISHED){
	    	_searchLibTask.cancel(true);
	    }
	    if(_vAd != null){
	        _vAd.pause();
	    }
	}
	
    /**
     * Shows the list in place of the tips. The footer offering a plain search appears only for web
     * searches. A new adapter is built over _items each time.
     */
    private void showResult(){
    	_tvTips.setVisibility(View.GONE);
    	_lvResults.setVisibility(View.VISIBLE);
    	if(_radioLib.isChecked()){
    	    _vFooter.setVisibility(View.GONE);
    	}else{
    	    _vFooter.setVisibility(View.VISIBLE);
    	}
    	if(_items != null){
    	    MyListAdapter adapter = new MyListAdapter(this, _items);
    	    _lvResults.setAdapter(adapter);
    	}
    }

    /**
     * Searches the user's library on the server; its items carry "room_id" data that the click
     * handler opens as books.
     */
    private class SearchLibTask extends AsyncTask<String, Integer, String> {

	    @Override
	    protected void onPreExecute() {
	    	// Replaces _items with a new list; getMatchedItems fills it and onPostExecute counts
	    	// it.
	    	_items = Collections.synchronizedList(new ArrayList<MyListAdapter.ItemVO>());
		    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		        public void onCancel(DialogInterface dialog) {
		        	SearchLibTask.this.cancel(true);
		        }
		    };
	    	
	    	_progressDialog = ProgressDialog.show(WebSearchActivity.this, null, _res.getString(R.string.info_searching)+"...", true, true, cancelListener);
	    }

	    @Override
	    protected String doInBackground(String... params) {
		    String result = null;
	    	try{
	    	    String url = "/wisbook/delivery_m.jsp";
	    		String key = params[0];
	    		
	    		// The key is converted with AppUtils.toGBKStr before it is posted as the "key"
	    		// parameter, together with act "_sch".
	    		key = AppUtils.toGBKStr(key);

	    	    ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(); 
	    	    nameValuePairs.add(new BasicNameValuePair("act", "_sch"));  
	    	    nameValuePairs.add(new BasicNameValuePair("key", key));
	    		
		        MyHttpClient httpClient = MyHttpClient.getInstance();	    		
	    		Element response = httpClient.post(url, nameValuePairs, _res);
	    		
	    		if(response != null){
	    			result = response.getAttribute("result");
	    			// A result other than "OK" is replaced by the server's msg text, converted
	    			// from GBK for display.
	    			if(!result.equals("OK")){
		    			result = AppUtils.toLocaleStr(XMLUtils.getSubElementText(response, "msg"), "GBK");
	    			}	    			
	    			else{
		    			getMatchedItems(response);
	    			}
	    		}
	    	}catch(Exception e){
	    		// An exception's message becomes the result; if it is null, onPostExecute shows
	    		// nothing.
	    		result = e.getMessage();
	    	}
	    	
	    	return result;
	    }

		/**
		 * Builds one list item per "book" element: its text is the title, its "cat" attribute the
		 * subtitle.
		 */
		private void getMatchedItems(Element response) {
			NodeList books = response.getElementsByTagName("book");
			if (books != null) {
				int count = books.getLength();
				for (int i = 0; i < count; i++) {

					Element book = (Element)books.item(i);
					
					MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
					item.title_real = XMLUtils.getElementText(book);
					item.title_disp = AppUtils.toLocaleStr(item.title_real, "GBK");
					item.text = "<font color='#889988'>" + AppUtils.toLocaleStr(book.getAttribute("cat"), "GBK") + "</font>";
					item.tag = MyListAdapter.ITEM_TITLE_TEXT;
					// Data is "room_id", e.g. room "sh" and id "7" give "sh_7", the form the click
					// handler and openMyBook expect.
					item.data = book.getAttribute("room") + "_" + book.getAttribute("id");
					_items.add(item);
				}
			}
		}
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	_progressDialog.dismiss();
	    	
	    	// A null result only closes the dialog.
	    	if(result != null){
				if(result.equals("OK")){
					int count = _items.size();
					String msg = _res.getString(R.string.websearch_result, count);
					_vHeader.setText(msg);
			    	showResult();
				}else{
					_vHeader.setText(result);
			    	showResult();
				}
	    	}
	    }
	    
	}
}
