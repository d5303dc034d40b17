/*
 * Lets the reader search a book for a key string and lists the matching snippets. The search
 * button scans only the chapter text handed over in the launching intent. For the "lc" store, the
 * Last and Next footer buttons instead scan a window of up to ten chapter files from the
 * application's chapter list, reading each file and, for some extensions, decoding it. Matching
 * runs in SearchTask off the main thread, and showResult then fills the header, the footer buttons
 * and the list. The window bounds _start_index and _end_index are shared by the buttons, the task
 * and the saved instance state, so each Last or Next run moves on from the previous window.
 */
package com.alvero.mobile.wisbook.book;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class SearchActivity
  extends BaseActivity
{
  /**
   * Sent as the "index" extra to ChapterActivity when a result is opened, in place of a real
   * chapter position.
   */
  private static final int SEARCH_INDEX = 1999;
  /**
   * Matches a whole img tag that carries a src attribute, ignoring case; before a plain-text
   * chapter is searched, these tags are replaced by a newline.
   */
  private static final Pattern image_pattern = Pattern.compile("<img[^>]+?src=[^>]+?>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  private ProgressBar _barProgress;
  private String _bookID = null;
  private String _bookName = null;
  private Button _btnLast = null;
  private Button _btnNext = null;
  private Button _btnSearch = null;
  private String _chapterID = null;
  /**
   * Text of the chapter that launched the search; the "current" search scans only this text, and
   * it is passed back to ChapterActivity when a result from that same chapter is opened.
   */
  private CharSequence _chapterText = null;
  private String _chapterTitle = null;
  /**
   * Inclusive chapter-list positions of the window last searched; the search button resets both to
   * the launching chapter's index.
   */
  private int _end_index = 0;
  private int _index = 0;
  private ListView _lvResults = null;
  private SearchTask _searchTask = null;
  private int _start_index = 0;
  private String _storeID = null;
  private TextView _tvKey = null;
  private View _vFooter = null;
  private TextView _vHeader = null;
  
  // Decodes an obfuscated book file: character substitution, Base64, then digit/letter unshifting
  private String decodeBook(String infoStr)
  {
    String s;
    // A null input gives an empty string.
    if (infoStr != null)
    {
      s = "";
      try
      {
        // The three steps run in a fixed order: an in-place byte substitution, Base64 decoding,
        // then a second in-place rewrite. Any exception leaves s as the empty string set above, so
        // callers get "" rather than partial text.
        byte[] b = infoStr.getBytes("UTF-8");
        unmixStr3(b);
        b = Base64.decode(b, 0);
        unmixStr9(b);
        s = new String(b, "UTF-8");
      }
      catch (Exception e) {}
    }
    else
    {
      s = "";
    }
    return s;
  }
  
  /**
   * Shows a result list and sets the footer buttons. The header names the searched chapter range
   * in 1-based numbers: start 0 and end 9 give "1-10", and a single chapter at position 4 gives
   * "5".
   */
  private void showResult(ArrayList<MyListAdapter.ItemVO> result)
  {
    int count = result.size();
    String range;
    if (this._start_index == this._end_index) {
      range = String.valueOf(this._start_index + 1);
    } else {
      range = this._start_index + 1 + "-" + (this._end_index + 1);
    }
    String msg;
    // getMatchedItems stops only after the list grows past 100, so up to 101 items can arrive
    // here; the extra items are removed from the end, and a different message, without a count, is
    // shown.
    if (count > 100)
    {
      // Only the first 100 results are shown
      for (int i = count - 1; i >= 100; i--) {
        result.remove(i);
      }
      msg = this._res.getString(R.string.search_exceed, range);
    }
    else
    {
      msg = this._res.getString(R.string.search_result, range, Integer.valueOf(count));
    }
    this._vHeader.setText(msg);
    this._vFooter.setVisibility(View.VISIBLE);
    // Paging through neighbouring chapters is offered only for the "lc" store. Last is enabled
    // while the window does not start at the first chapter, and Next while it does not reach the
    // last chapter.
    if (this._storeID.equals("lc"))
    {
      if (this._start_index > 0) {
        this._btnLast.setEnabled(true);
      } else {
        this._btnLast.setEnabled(false);
      }
      MyApp appCtx = (MyApp)getApplicationContext();
      if (this._end_index < appCtx.chapters.size() - 1) {
        this._btnNext.setEnabled(true);
      } else {
        this._btnNext.setEnabled(false);
      }
    }
    else
    {
      this._btnLast.setEnabled(false);
      this._btnNext.setEnabled(false);
    }
    // A new adapter replaces the previous results instead of adding to them.
    MyListAdapter adapter = new MyListAdapter(this, result);
    this._lvResults.setAdapter(adapter);
  }
  
  /**
   * Rewrites each byte in place through a fixed substitution table, leaving bytes that are not in
   * the table unchanged; null input is ignored.
   */
  private void unmixStr3(byte[] b)
  {
    if (b != null)
    {
      for (int i = 0; i < b.length; i++)
      {
        int c = b[i];
        switch (c)
        {
        case 48: 
          b[i] = 73;
          break;
        case 61: 
          b[i] = 48;
          break;
        case 68: 
          b[i] = 69;
          break;
        case 69: 
          b[i] = 71;
          break;
        case 71: 
          b[i] = 78;
          break;
        case 72: 
          b[i] = 89;
          break;
        case 73: 
          b[i] = 61;
          break;
        case 78: 
          b[i] = 79;
          break;
        case 79: 
          b[i] = 72;
          break;
        case 83: 
          b[i] = 68;
          break;
        case 89: 
          b[i] = 83;
          break;
        case 100: 
          b[i] = 101;
          break;
        case 101: 
          b[i] = 103;
          break;
        case 103: 
          b[i] = 110;
          break;
        case 104: 
          b[i] = 121;
          break;
        case 110: 
          b[i] = 111;
          break;
        case 111: 
          b[i] = 104;
          break;
        case 115: 
          b[i] = 100;
          break;
        case 121: 
          b[i] = 115;
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * Rewrites each byte in place: listed values map through a fixed table, unlisted bytes inside
   * the two ranges checked in the default branch are lowered by one, and all other bytes stay as
   * they are.
   */
  private void unmixStr9(byte[] b)
    throws Exception
  {
    if (b != null)
    {
      for (int i = 0; i < b.length; i++)
      {
        int c = b[i];
        switch (c)
        {
        default: 
          if ((c >= 98) && (c <= 122)) {
            b[i] = ((byte)(c - 1));
          } else if ((c >= 66) && (c <= 90)) {
            b[i] = ((byte)(c - 1));
          }
          break;
        case 48: 
          b[i] = 51;
          break;
        case 49: 
          b[i] = 52;
          break;
        case 50: 
          b[i] = 55;
          break;
        case 51: 
          b[i] = 50;
          break;
        case 52: 
          b[i] = 48;
          break;
        case 53: 
          b[i] = 57;
          break;
        case 54: 
          b[i] = 49;
          break;
        case 55: 
          b[i] = 53;
          break;
        case 56: 
          b[i] = 54;
          break;
        case 57: 
          b[i] = 56;
          break;
        case 65: 
          b[i] = 90;
          break;
        case 97: 
          b[i] = 122;
        }
      }
    }
  }
  
  @Override
  public void onAttachedToWindow()
  {
    // A "key" extra means the search was opened with a term already chosen, so the search runs at
    // once and the keyboard is kept hidden; otherwise the soft keyboard is toggled so the user can
    // type.
    String key = getIntent().getStringExtra("key");
    if ((key != null) && (key.length() > 0))
    {
      this._tvKey.setText(key);
      this._btnSearch.performClick();
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      return;
    }
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
  }
  
  @Override
  @SuppressLint({"InflateParams"})
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.search);
    this._act = "search";
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.browser_title);
    this._barProgress = ((ProgressBar)findViewById(R.id.progress));
    this._barProgress.setVisibility(View.GONE);
    ((TextView)findViewById(R.id.title)).setText(R.string.act_search);
    Intent it = getIntent();
    this._chapterID = it.getStringExtra("id");
    this._bookID = it.getStringExtra("bookID");
    this._bookName = it.getStringExtra("bookName");
    this._storeID = it.getStringExtra("store");
    // Set to -1 when the launching intent carries no index; it seeds the search window.
    this._index = it.getIntExtra("index", -1);
    this._chapterTitle = it.getStringExtra("title");
    this._chapterText = it.getCharSequenceExtra("text");
    this._tvKey = ((TextView)findViewById(R.id.txtKey));
    // Every editor action, Enter included, triggers the search button.
    this._tvKey.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    this._tvKey.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        SearchActivity.this._btnSearch.performClick();
        return true;
      }
    });
    this._btnSearch = ((Button)findViewById(R.id.btnSearch));
    this._btnSearch.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // An empty key does nothing. A new search starts only when no earlier task is pending or
        // running, and it resets the window to the launching chapter before scanning the "current"
        // chapter text.
        if (SearchActivity.this._tvKey.getText().length() > 0)
        {
          InputMethodManager imm = (InputMethodManager)SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(SearchActivity.this._tvKey.getWindowToken(), 0);
          if ((SearchActivity.this._searchTask == null) || (SearchActivity.this._searchTask.getStatus() == AsyncTask.Status.FINISHED) || (SearchActivity.this._searchTask.isCancelled()))
          {
            SearchActivity.this._start_index = SearchActivity.this._index;
            SearchActivity.this._end_index = SearchActivity.this._index;
            SearchActivity.this._searchTask = new SearchTask();
            SearchActivity.this._searchTask.execute(new String[] { SearchActivity.this._tvKey.getText().toString(), "current" });
          }
        }
      }
    });
    this._lvResults = ((ListView)findViewById(R.id.listview1));
    this._lvResults.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    this._lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Position is shifted by one because of the header view
        MyListAdapter.ItemVO item = ((MyListAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).getItem(position - 1);
        String chapterID = item.data;
        // Result data is either "chapterID*offset" for a text match or the bare chapter ID for a
        // title match; cutting at '*' recovers the ID so it can be compared with the launching
        // chapter. The full data, offset included, still goes to ChapterActivity as "id".
        int p = chapterID.indexOf('*');
        if (p > 0) {
          chapterID = chapterID.substring(0, p);
        }
        Intent intent = new Intent(SearchActivity.this, ChapterActivity.class);
        intent.putExtra("store", SearchActivity.this._storeID);
        intent.putExtra("id", item.data);
        intent.putExtra("title", item.title_disp);
        intent.putExtra("bookID", SearchActivity.this._bookID);
        intent.putExtra("bookName", SearchActivity.this._bookName);
        intent.putExtra("index", SEARCH_INDEX);
        intent.putExtra("key", SearchActivity.this._tvKey.getText().toString());
        // Only the launching chapter's text is held in memory, so it is passed along just for
        // results from that chapter.
        if (SearchActivity.this._chapterID.equals(chapterID)) {
          intent.putExtra("text", SearchActivity.this._chapterText);
        }
        SearchActivity.this.startActivity(intent);
      }
    });
    // Converts a left padding of 6 density-independent pixels to pixels with rounding; for
    // example, density 2.0 gives 12.5, which is truncated to 12.
    float scale = this._res.getDisplayMetrics().density;
    LayoutInflater inflater = LayoutInflater.from(this);
    this._vHeader = ((TextView)inflater.inflate(R.layout.list_group, null));
    this._vHeader.setBackgroundColor(0);
    this._vHeader.setTextColor(-103);
    this._vHeader.setPadding((int)(6.0F * scale + 0.5F), 0, 0, 0);
    // Both rows are added as non-selectable; the footer that holds Last and Next stays hidden
    // until showResult shows the first results.
    this._lvResults.addHeaderView(this._vHeader, null, false);
    this._vFooter = inflater.inflate(R.layout.search_footer, null);
    this._lvResults.addFooterView(this._vFooter, null, false);
    this._vFooter.setVisibility(View.GONE);
    this._btnLast = ((Button)this._vFooter.findViewById(R.id.btnLast));
    this._btnLast.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The "last" command makes the task move the window ten chapters back before scanning.
        if (SearchActivity.this._tvKey.getText().length() > 0) {
          (SearchActivity.this._searchTask = new SearchTask()).execute(new String[] { SearchActivity.this._tvKey.getText().toString(), "last" });
        }
      }
    });
    this._btnNext = ((Button)this._vFooter.findViewById(R.id.btnNext));
    this._btnNext.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The "next" command makes the task move the window ten chapters forward before scanning.
        if (SearchActivity.this._tvKey.getText().length() > 0) {
          (SearchActivity.this._searchTask = new SearchTask()).execute(new String[] { SearchActivity.this._tvKey.getText().toString(), "next" });
        }
      }
    });
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the chapter window so that Last and Next continue from the same place after the
    // activity is recreated.
    this._start_index = savedInstanceState.getInt("start_index");
    this._end_index = savedInstanceState.getInt("end_index");
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    outState.putInt("start_index", this._start_index);
    outState.putInt("end_index", this._end_index);
    super.onSaveInstanceState(outState);
  }
  
  /**
   * Runs the matching off the main thread. params[0] is the key and params[1] is the command
   * "current", "last" or "next"; the progress bar is shown before the run and hidden after it, and
   * then showResult receives the list.
   */
  private class SearchTask
    extends AsyncTask<String, Integer, ArrayList<MyListAdapter.ItemVO>>
  {
    /**
     * Format of the chapter being scanned; it is reset to "txt" for each chapter file and switched
     * to "html" based on the file extension.
     */
    private String mimeType = "txt";
    
    SearchTask() {}
    
    /**
     * Appends one entry to items if the chapter title contains the key, then one entry per
     * occurrence found in the text. Matching uses String.indexOf, so it is case-sensitive.
     */
    private void getMatchedItems(String key, String text, String chapterID, String chapterTitle, String mimeType, ArrayList<MyListAdapter.ItemVO> items)
    {
      if (chapterTitle.indexOf(key) >= 0)
      {
        MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
        item.title_real = chapterTitle;
        item.title_disp = item.title_real;
        item.text = "......";
        item.tag = MyListAdapter.ITEM_TITLE_TEXT;
        item.data = chapterID;
        items.add(item);
      }
      String content = text;
      // HTML is flattened to plain text so that tags and entities are not matched, while plain
      // text only has its img tags replaced by a newline. The match offsets stored below refer to
      // this converted text.
      if (mimeType.equals("html")) {
        content = Html.fromHtml(content).toString();
      } else {
        content = SearchActivity.image_pattern.matcher(content).replaceAll("\n");
      }
      int p = content.indexOf(key);
      int len = content.length();
      String highlight = "<font color='green'>" + key + "</font>";
      int p2;
      // Each search after the first resumes at p2, the end of the previous snippet, so another
      // occurrence within 30 characters after a match gets no entry of its own; it is still
      // highlighted inside that snippet.
      for (; p >= 0; p = content.indexOf(key, p2))
      {
        MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
        item.title_real = chapterTitle;
        item.title_disp = item.title_real;
        // Show up to 30 characters around the match
        int p1 = p - 30;
        if (p1 < 0) {
          p1 = 0;
        }
        // For a match at 50 in text of length 70, p1 is 20 and p2 is clamped to 70, so the snippet
        // is characters 20 to 69 with only a leading ellipsis.
        p2 = p + 30;
        if (p2 > len) {
          p2 = len;
        }
        // Every occurrence of the key inside the snippet is wrapped in green font markup.
        item.text = content.substring(p1, p2).replace(key, highlight);
        if (p1 > 0) {
          item.text = ("..." + item.text);
        }
        if (p2 < len) {
          item.text = (item.text + "...");
        }
        item.tag = MyListAdapter.ITEM_TITLE_TEXT;
        // The match offset is added after '*' so the opened chapter receives it; the click handler
        // strips it off when comparing chapters.
        item.data = (chapterID + "*" + p);
        items.add(item);
        // Stops once the shared list holds more than 100 items, which includes items found in
        // earlier chapters.
        if (items.size() > 100) {
          break;
        }
      }
    }
    
    @Override
    protected ArrayList<MyListAdapter.ItemVO> doInBackground(String... params)
    {
      ArrayList<MyListAdapter.ItemVO> result = new ArrayList<MyListAdapter.ItemVO>();
      // The "current" command scans the launching chapter's in-memory text as plain text, whatever
      // its format.
      if (params[1].equals("current"))
      {
        getMatchedItems(params[0], SearchActivity.this._chapterText.toString(), SearchActivity.this._chapterID, SearchActivity.this._chapterTitle, "txt", result);
      }
      else if (SearchActivity.this._storeID.equals("lc"))
      {
        MyApp appCtx = (MyApp)SearchActivity.this.getApplicationContext();
        // Window paging relies on the application's chapter list and runs only for the "lc" store;
        // for other stores, "last" and "next" return an empty list.
        int count = appCtx.chapters.size();
        // Search in a window of 10 chapters before or after the current range
        if (params[1].equals("last"))
        {
          // Moves ten chapters back and keeps a window of ten: from start 5, start becomes 0 and
          // end becomes 9, or count - 1 if there are fewer chapters.
          SearchActivity.this._start_index = SearchActivity.this._start_index - 10;
          if (SearchActivity.this._start_index < 0) {
            SearchActivity.this._start_index = 0;
          }
          SearchActivity.this._end_index = SearchActivity.this._start_index + 9;
          if (SearchActivity.this._end_index >= count) {
            SearchActivity.this._end_index = count - 1;
          }
        }
        else
        {
          // Any command other than "last" moves forward: with end 12 and 20 chapters, end becomes
          // 22, is clamped to 19, and start becomes 10.
          SearchActivity.this._end_index = SearchActivity.this._end_index + 10;
          if (SearchActivity.this._end_index >= count) {
            SearchActivity.this._end_index = count - 1;
          }
          SearchActivity.this._start_index = SearchActivity.this._end_index - 9;
          if (SearchActivity.this._start_index < 0) {
            SearchActivity.this._start_index = 0;
          }
        }
        for (int i = SearchActivity.this._start_index; i <= SearchActivity.this._end_index; i++)
        {
          HashMap<String, String> chapter = appCtx.chapters.get(i);
          String chapterID = chapter.get("id");
          // Chapter IDs are file paths, and entries whose file does not exist are skipped.
          File chapterFile = new File(chapterID);
          if (chapterFile.exists())
          {
            String chapterTitle = chapter.get("title");
            String content = AppUtils.getUTF8StringFromFile(chapterFile);
            String lowerName = chapterID.toLowerCase();
            this.mimeType = "txt";
            // .wbk and .wbh files are decoded first; .wbh files and the markup extensions listed
            // below are treated as HTML.
            if ((lowerName.endsWith(".wbk")) || (lowerName.endsWith(".wbh")))
            {
              content = SearchActivity.this.decodeBook(content);
              if (lowerName.endsWith(".wbh")) {
                this.mimeType = "html";
              }
            }
            else if ((lowerName.endsWith(".html")) || (lowerName.endsWith(".htm")) || (lowerName.endsWith(".xhtml")) || (lowerName.endsWith(".xml")))
            {
              this.mimeType = "html";
            }
            if (this.mimeType.equals("html"))
            {
              // For HTML, text before the first "<body" (ignoring case) is dropped so that head
              // content is not matched.
              int p = content.toLowerCase().indexOf("<body");
              if (p >= 0) {
                content = content.substring(p);
              }
            }
            getMatchedItems(params[0], content, chapterID, chapterTitle, this.mimeType, result);
            // Stops scanning further chapters once the cap is passed, although the window bounds
            // still cover the whole range.
            if (result.size() > 100) {
              return result;
            }
          }
        }
      }
      return result;
    }
    
    @Override
    protected void onPostExecute(ArrayList<MyListAdapter.ItemVO> result)
    {
      SearchActivity.this._barProgress.setVisibility(View.GONE);
      // Runs on the main thread, so updating views here is allowed.
      SearchActivity.this.showResult(result);
    }
    
    @Override
    protected void onPreExecute()
    {
      SearchActivity.this._barProgress.setVisibility(View.VISIBLE);
    }
  }
}
