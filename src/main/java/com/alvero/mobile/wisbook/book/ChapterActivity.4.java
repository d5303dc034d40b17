package com.alvero.mobile.wisbook.book;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import com.alvero.mobile.wisbook.store.ReviewActivity;
import java.net.URLEncoder;
import java.util.Calendar;

public class ChapterActivity extends AppActivity implements View.OnTouchListener, 
							CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {
	
	/**
	 * Five alpha levels, selected by _textcolor in the range 0 to 4. Each index in the black and
	 * white arrays has a matching level.
	 */
	private static final int[] TEXT_COLOR_BLACKS = new int[]{0xee000000, 0xcc000000,
		0xbb000000, 0xaa000000, 0x99000000};
	private static final int[] TEXT_COLOR_WHITES = new int[]{0xddffffff, 0xbbffffff,
		0xaaffffff, 0x99ffffff, 0x88ffffff};
	
	private Resources _res;
	private ChapterView _txtChapter;
	private ViewGroup _vPage;	//a page
	private EditText _txtPage1;	//a page
	
	private ProgressDialog _progressDialog = null;
	private SharedPreferences _prefs = null;
	
	private EditText _txtPage2 = null;
	private AdView _vAd = null;
	private TextView _tvPageNo1 = null;
	private TextView _tvPageNo2 = null;
	private TextView _tvHeadline1 = null;
	private TextView _tvHeadline2 = null;
	
	private String _storeID = null;
	private String _chapterID = null;
	private String _chapterTitle = null;
	private String _bookName = null;
	private String _bookID = null;
	private int _index = 0;
	private int _mark = -1;
	private int _themeID = -1;
	private int _textcolor = 2;
	private boolean[] _options = {false, true, true, true, true, true, true};
	private boolean _isFinishing = false;
	private boolean _isErrorPage = false;
	private boolean _isMenuShowing = false;
	private boolean _tmp_is_resumed = false;
	private boolean _tmp_is_setting = false;
	private Dialog _tmp_dialog = null;
	private Dialog _tmp_popmenu = null;
	
	private int _pageMode = 1;
	
	//************ page turning at front (animation) ******************/
	private CurlView _vCurl = null;
	private Bitmap _bgCurl = null;
	private Bitmap _bgFlippedCurl = null;
	private Bitmap _bgHeader = null;
	private Bitmap _bmpCurlPage = null;
	private Bitmap _bmpCurlLeft = null;
	private Bitmap _bmpCurlRight = null;
	private Bitmap _bmpCurlBack = null;
	private boolean _tmp_is_act_paused = false;
	private boolean _is_bg_curl_ready = false;
	private boolean _is_bg_header_ready = false;
	private boolean _is_bmp_page_ready = false;
	
	private View _vZoom = null;
	private SpeechService _speechTask = null;
	private Handler _handler = new MyHandler(this);
	
	@SuppressWarnings("deprecation")
	private CharSequence getHighlightText(CharSequence c, String key){
		String s;
		boolean isChanged = false;
		
		if (c instanceof Spanned){
			s = Html.toHtml((Spanned)c);
			
			if (key != null){
				StringBuilder buf = new StringBuilder();	
				for (int i = 0; i < key.length(); i++){
					// This round trip through hex only yields the character's code, e.g. U+4E2D
					// gives 20013, so the key becomes "&#20013;".
					int unicode = Integer.parseInt(Integer.toHexString(key.charAt(i)), 16);
					
					// Html.toHtml writes non-ASCII text as numeric character references, so wide
					// characters in the key are rewritten the same way or indexOf would never
					// match.
					if (unicode > 256 || unicode < -256){
						buf.append("&#").append(unicode).append(";");
					}else{
						buf.append(key.charAt(i));
					}
				}	
				key = buf.toString();
			}
		} else {
			s = c.toString();
		}
		
		
		if (key != null){
			int p1 = s.indexOf(key);
			
			if (p1 >= 0){			
				// Plain text is turned into HTML only when a match exists; otherwise the original
				// sequence is returned untouched and not reparsed.
				if (!(c instanceof Spanned)){
					s = ChapterView.convertToHtmlStr(s);
				}
	
				// Every occurrence is wrapped, not just the first one found.
				s = s.replace(key, "<font color=\"#00AA00\">" + key + "</font>");
				isChanged  = true;
			}	
		}
		
		if (isChanged){
			c = _txtChapter.getSpannedText(s);
		}
		
		return c;
	}

	public void setReviewEvent(TextView tv){
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp appCtx = (MyApp) getApplicationContext();

				if (appCtx.u_id == null){
					showDialog(7);
				}else{
					Intent it = new Intent(ChapterActivity.this, ReviewActivity.class);
					it.putExtra("bookname", _bookName);
					it.putExtra("chapter", _chapterTitle);
					startActivity(it);
				}
			}
		});
	}
	
	public String getImageURL(String url){
		String result = url;
		
		if (!_storeID.equals("lc")){
			MyApp appCtx = (MyApp) getApplicationContext();
	
			// This store's paths are restored with BIG5 for TW books and GBK otherwise, unless the
			// app charset already matches.
			if (_storeID.equals("sh")){
				String charset;
				if (appCtx.book_lang != null && appCtx.book_lang.equals("TW")){
					charset = "BIG5";
				}else{
					charset = "GBK";
				}		
				
				if (!MyApp.CHARSET.equals(charset)){
					result = AppUtils.restoreLocaleStr(result, charset);
				}
			}
	
			if (result.toLowerCase().indexOf("http://") < 0){
				try{
					result = getImageRelativePath(result);			
	
					result = "http://" + MyApp.web_host + "/wisbook/image?room=" +
							_storeID + "&bid=" + _bookID + "&src=" + URLEncoder.encode(result, "UTF-8");
	
					if (appCtx.book_path != null && appCtx.book_path.length() > 0){
						result += "&pat=" + URLEncoder.encode(appCtx.book_path, "UTF-8");
					}
				}catch(Exception e){}		
			}
			
		}else if (_storeID.equals("lc")){
			if (result.toLowerCase().indexOf("http://") < 0){
				result = getImageRelativePath(result);
			}
		}
		return result;
	}
	
	private String getImageRelativePath(String imageUrl){
		String result = imageUrl;
		int p;
		
		//for absolute path
		if (result.startsWith("/wisbook/books/")){
			result = AppUtils.getSdcardPath() + result;
		//for relative path
		}else{
			// Only one leading "../" is resolved. With chapter "a/b/c.html", "../img/x.png" gives
			// "a/img/x.png", and with chapter "b/c.html" it gives "img/x.png".
			if (result.startsWith("../")){
				p = _chapterID.lastIndexOf('/');
				
				if (p > 0){
					String filepath = _chapterID.substring(0, p);
					p = filepath.lastIndexOf('/');
					
					if (p > 0){
						result = filepath.substring(0, p) + result.substring(2);
					}else{
						result = result.substring(3);
					}
				}else{
					result = result.substring(3);
				}
			}else{
				// With chapter "a/b/c.html", "img/x.png" gives "a/b/img/x.png". A chapter id with
				// no slash past index 0 leaves the path as is.
				p = _chapterID.lastIndexOf('/');
				
				if (p > 0){
					result = _chapterID.substring(0, p + 1) + result;
				}
			}
		}
		return result;
	}
	
	private int getBlackTextColor(){
		// Any out-of-range value falls back to index 2, which is also the default.
		if (_textcolor >= 0 && _textcolor <= 4){
			return TEXT_COLOR_BLACKS[_textcolor];
		}else{
			return TEXT_COLOR_BLACKS[2];
		}
	}
	
	private int getWhiteTextColor(){
		if (_textcolor >= 0 && _textcolor <= 4){
			return TEXT_COLOR_WHITES[_textcolor];
		}else{
			return TEXT_COLOR_WHITES[2];
		}
	}
	
	private void setPageTheme(SharedPreferences prefs){
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int themeID;
		
		// The day theme applies from 06:00 to 17:59, and the night theme at every other hour.
		if (hour >= 6 && hour < 18){
			themeID = prefs.getInt("themeID", 0);
		}else{
			themeID = prefs.getInt("nightThemeID", 0);
		}
		
		// Themes are reapplied only on change, which avoids decoding bitmaps and dropping the curl
		// bitmaps on every call.
		if (themeID != _themeID){
			// Must run before setPageTheme(int), because the text color getters read _textcolor.
			setTextColorByTheme(themeID);
			setPageTheme(themeID);
			_themeID = themeID;
		}
	}
	
	private void setTextColorByTheme(int themeID){
		String themeStr = "," + themeID + ",";

		// The commas keep "1" from matching "11", "14" or "15". The listed ids are exactly the
		// themes below that use white text.
		if (",1,3,6,7,8,11,14,15,".indexOf(themeStr) >= 0){
			_textcolor = _prefs.getInt("textcolor_white", 2);
		}else{
			_textcolor = _prefs.getInt("textcolor_black", 2);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setPageTheme(int themeID){
		BitmapDrawable d = null;
		Bitmap bm;
		
		// An id outside 0 to 15 leaves the background and text color unchanged.
		switch (themeID){
		case 0:
			bm = BitmapFactory.decodeResource(_res, R.drawable.bg_white);
			d = new BitmapDrawable(_res, bm);
			d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			
			_vPage.setBackgroundDrawable(d);
			_txtPage1.setTextColor(getBlackTextColor());
			break;
		case 1:
			_vPage.setBackgroundColor(0xff000000);
			_txtPage1.setTextColor(getWhiteTextColor());
			break;
		case 2:
			_vPage.setBackgroundResource(R.drawable.bg_oldpaper);
			_txtPage1.setTextColor(getBlackTextColor());
			break;
		case 3:
			_vPage.setBackgroundColor(0xff202823);
			_txtPage1.setTextColor(getWhiteTextColor());
			break;
		case 4:
			bm = BitmapFactory.decodeResource(_res, R.drawable.bg_lightblue);
			d = new BitmapDrawable(_res, bm);
			d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			
			_vPage.setBackgroundDrawable(d);
			_txtPage1.setTextColor(getBlackTextColor());
			break;
		case 5:
			_vPage.setBackgroundColor(0xfffff0e2);
			_txtPage1.setTextColor(getBlackTextColor());
			break;
		case 6:
			_vPage.setBackgroundResource(R.drawable.bg_green);
			_txtPage1.setTextColor(getWhiteTextColor());
			break;
		case 7:
			_vPage.setBackgroundColor(0xff002828);
			_txtPage1.setTextColor(getWhiteTextColor());
			break;
		case 8:
			bm = BitmapFactory.decodeResource(_res, R.drawable.bg_brown);
			d = new BitmapDrawable(_res, bm);
			d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			
			_vPage.setBackgroundDrawable(d);
			_txtPage1.setTextColor(getWhiteTextColor());
			break;
		case 9:
			_vPage.setBackgroundResource(R.drawable.bg_yellow);
			_txtPage1.setTextColor(getBlackTextColor());
			break;
		case 10:
			bm = BitmapFactory.decodeResource(_res, R.drawable.bg_rock);
			d = new BitmapDrawable(_res, bm);
			d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			
			_vPage.setBackgroundDrawable(d);
			_txtPage1.setTextColor(getBlackTextColor());
			break;
		case 11:
			bm = BitmapFactory.decodeResource(_res, R.drawable.bg_bluepaper);
			d = new BitmapDrawable(_res, bm);
			d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			
			_vPage.setBackgroundDrawable(d);
			_txtPage1.setTextColor(getWhiteTextColor());
			break;
		case 12:
			_vPage.setBackgroundColor(0xffe6eacf);
			_txtPage1.setTextColor(getBlackTextColor());
			break;
		case 13:
			_vPage.setBackgroundColor(0xffcbe4ca);
			_txtPage1.setTextColor(getBlackTextColor());
			break;
		case 14:
			bm = BitmapFactory.decodeResource(_res, R.drawable.bg_gray);
			d = new BitmapDrawable(_res, bm);
			d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			
			_vPage.setBackgroundDrawable(d);
			_txtPage1.setTextColor(getWhiteTextColor());
			break;
		case 15:
			_vPage.setBackgroundColor(0xff002333);
			_txtPage1.setTextColor(getWhiteTextColor());
			break;
		}
		
		// Headlines and page numbers take the page text's default color so they follow the theme.
		int pageno_color = _txtPage1.getTextColors().getDefaultColor();
		if (_tvHeadline1 != null){
			_tvHeadline1.setTextColor(pageno_color);
		}
		if (_tvPageNo1 != null){
			_tvPageNo1.setTextColor(pageno_color);
		}
		
		if (_txtPage2 != null){
			_txtPage2.setTextColor(_txtPage1.getTextColors());
			if (_tvHeadline2 != null){
				_tvHeadline2.setTextColor(pageno_color);
			}
			if (_tvPageNo2 != null){
				_tvPageNo2.setTextColor(pageno_color);
			}
		}

		// Cached header and curl bitmaps were drawn with the old theme, so they are dropped and
		// rebuilt.
		_is_bg_header_ready = false;
		recycleBitmaps();
	}

	private void openChapter(){
		// The id may carry a "*<caret>" suffix written by onPause. It is parsed and stripped here,
		// and Integer.valueOf throws if the suffix is not a number.
		int p = _chapterID.indexOf("*");
		
		if (p > 0){
			_mark = Integer.valueOf(_chapterID.substring(p + 1));
			
			_chapterID = _chapterID.substring(0, p);
			
		}else{
			_mark = -1;
		}
		
		if (_mark >= 0){
			_txtChapter.setCaret(_mark);
		}else{
			_txtChapter.setCaret(0);
		}
		
		if (_storeID.equals("lc")){
			String tmpStr;
			
			// Local chapter ids are absolute paths under the SD card's wisbook/books folder. A
			// folder starting with "D" yields the book id, e.g. "D123/ch1.html" gives "123"; any
			// other folder gives null.
			tmpStr = _chapterID.substring((AppUtils.getSdcardPath() + "/wisbook/books/").length());
			
			if (tmpStr.startsWith("D")){			
				p = tmpStr.indexOf('/');
				_bookID = tmpStr.substring(1, p);				
	
			}else{
				_bookID = null;
			}
		}

		if (_chapterTitle == null || _chapterTitle.length() == 0){
			_chapterTitle = _bookName;
		}
		
		if (_index == 1999){	//show text passed in by the intent
			CharSequence text = getIntent().getCharSequenceExtra("text");
			if (text != null){
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = text;
				_handler.sendMessage(msg);
			}else{
				new OpenChapterTask().execute((String[])null);
			}
		}else{
			MyApp appCtx = (MyApp)getApplicationContext();
			
			// Content cached by onPause is reused on return instead of being loaded again.
			if (appCtx.chapter_content == null){
				new OpenChapterTask().execute((String[])null);
			}else{
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = appCtx.chapter_content;
				_handler.sendMessage(msg);
			}
		}
	}
	
	public void openLocalChapter(){
		new OpenChapterTask().execute((String[])null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        _tmp_is_setting = false;
        
		// _isFinishing is forced on only while the menu closes, then restored, so the menu is
		// closed before state is saved.
		if (_isMenuShowing){
			boolean old = _isFinishing;
			_isFinishing = true;
			onMenuClosed();
			_isFinishing = old;
		}
		
		if (_tmp_dialog != null && _tmp_dialog.isShowing()){
			_tmp_dialog.dismiss();
		}
		
		if (_tmp_popmenu != null && _tmp_popmenu.isShowing()){
			_tmp_popmenu.dismiss();
		}
		
		if (_progressDialog != null && _progressDialog.isShowing()){
			_progressDialog.cancel();
		}
		
        super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setKeepScreenOn();
		
		if (_vCurl != null && _vCurl.isInitialized()){
			_vCurl.onResume();
		}
		
		_tmp_is_act_paused = false;
		_tmp_is_resumed = true;
		_isFinishing = false;

		if (_vAd != null){
			_vAd.resume();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// The pending message is removed first so only one is ever queued. It fires after 50
		// minutes (3,000,000 ms).
		_handler.removeMessages(12);
        _handler.sendEmptyMessageDelayed(12, 50 * 60 * 1000);
	}
	
	@Override
	public void onDestroy(){
		if (_vAd != null){
			_vAd.removeAllViews();
			_vAd.destroy();
		}
		
		if (_speechTask != null){
			_speechTask.shutdownSpeech(this);
			unbindService(mConnection);
			_speechTask = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Save the chapter information (chapter id, character position, book name) 
	 * to Recent files list. Clean up the data and release the resources related 
	 * to the book when _isFinishing tag is on.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// The caret is appended after "*" so openChapter can restore the reading position.
		String chapterID = _chapterID + "*" + _txtChapter.getCaret();
		
		Intent it = getIntent();
		it.putExtra("id", chapterID);
		it.putExtra("title", _chapterTitle);

		MyApp appCtx = (MyApp)getApplicationContext();

		// Text passed in by the intent (index 1999) is never saved to recent files or cached.
		if (_index < 1999){
	        //save recent opened files and cache the chapter content
			if (!_isErrorPage){
				if (_storeID.equals("lc")){
					appCtx.saveRecent(_storeID + "_" + chapterID, _bookName);
				}else{
					// For non-local stores the key also holds the book id, since the chapter id
					// alone does not locate the book.
					appCtx.saveRecent(_storeID + "_" + _bookID + "/" + chapterID, _bookName);
				}
			}

			if (_isFinishing || isFinishing()){	//finished reading the book
				appCtx.cleanChapterData();
				
				if (_txtChapter != null){
					_txtChapter.cancelTask();
				}
				
				_isFinishing = false;
				
				// _speechTask is nulled here so onDestroy does not shut down speech or unbind a
				// second time.
				if (_speechTask != null){
					_speechTask.shutdownSpeech(this);
					unbindService(mConnection);
					_speechTask = null;
				}
				hideEditMenu();
				
			}else{
		        //save chapter content temporarily
				appCtx.chapter_content = _txtChapter.getText();
				// Empty text is stored as null so openChapter loads the chapter again rather than
				// showing a blank page.
				if (appCtx.chapter_content.length() == 0){
					appCtx.chapter_content = null;
				}
			}
		}
		
		_handler.removeMessages(9);
		_handler.removeMessages(12);

		if (_vZoom != null){
			hideZoomView();
		}
        
        if (_vCurl != null && _vCurl.isInitialized()){        	
        	_vCurl.removeBmps();
        	_vCurl.onPause();
        }
        recycleBitmaps();
        
		_tmp_is_act_paused = true;
		
		if (_vAd != null){
			_vAd.pause();
		}
	}
	
	/**
	 * The isRecycled check avoids recycling twice. The cleared flags make the next page turn
	 * rebuild through setCurlBitmap.
	 */
	private void recycleBitmaps(){
    	if (_bgCurl != null){
    		if (!_bgCurl.isRecycled()){
    			_bgCurl.recycle();
    		}
    		_bgCurl = null;
    	}
    	
    	if (_bgFlippedCurl != null){
    		if (!_bgFlippedCurl.isRecycled()){
    			_bgFlippedCurl.recycle();
    		}
    		_bgFlippedCurl = null;
    	}
    	
    	if (_bgHeader != null){
    		if (!_bgHeader.isRecycled()){
    			_bgHeader.recycle();
    		}
    		_bgHeader = null;
    	}
	
    	if (_bmpCurlPage != null){
    		if (!_bmpCurlPage.isRecycled()){
    			_bmpCurlPage.recycle();
    		}
    		_bmpCurlPage = null;
    	}
    	
    	if (_bmpCurlLeft != null){
    		if (!_bmpCurlLeft.isRecycled()){
    			_bmpCurlLeft.recycle();
    		}
    		_bmpCurlLeft = null;
    	}
    	
    	if (_bmpCurlRight != null){
    		if (!_bmpCurlRight.isRecycled()){
    			_bmpCurlRight.recycle();
    		}
    		_bmpCurlRight = null;
    	}
    	
    	if (_bmpCurlBack != null){
    		if (!_bmpCurlBack.isRecycled()){
    			_bmpCurlBack.recycle();
    		}
    		_bmpCurlBack = null;
    	}
    	
    	_is_bg_curl_ready = false;
    	_is_bmp_page_ready = false;
	}
	
	/**
	 * Returns a positive page number when moving within the chapter, 0 after moving to the
	 * previous chapter, and -1 when there is nowhere to go.
	 */
	private int gotoLastPage(boolean isAnimEnable){
		int pageNo = _txtChapter.getLastPage();
		
		if (pageNo > 0){
			if (isAnimEnable && _options[2] && _index < 1999){
				if (!_is_bmp_page_ready){
					setCurlBitmap();
				}
				
				if (_is_bmp_page_ready && _vCurl.showOnFront()){							
					if (_pageMode == 1){
						setPageText(true);
						if (setCurlBack((View)_txtPage1.getParent(), 2, pageNo)){
							_vCurl.beginCurling(2);
						}else{
							_vCurl.sendToBack(false);
						}
					}else{
						setPageText(true);
						if (setCurlBack((View)_txtPage2.getParent(), 2, pageNo + 1)){
							_vCurl.beginCurling(2);
						}else{
							_vCurl.sendToBack(false);
						}
					}
				}else{
					setPageText(false);
				}
			}else{
				setPageText(false);
			}
			
		}else if (_index < 1999 && gotoLastChapter(true)){
			pageNo = 0;
		
		}else{				
			pageNo = -1;
		}
		
		return pageNo;
	}
	
	/**
	 * Returns a positive page number when moving within the chapter, 0 after moving to the next
	 * chapter, and -1 when there is nowhere to go.
	 */
	private int gotoNextPage(boolean isAnimEnable){
		int pageNo = _txtChapter.getNextPage();
		
		if (pageNo > 0){
			if (isAnimEnable && _options[2] && _index < 1999){
				if (!_is_bmp_page_ready){
					setCurlBitmap();
				}
						
				
				if (_is_bmp_page_ready && _vCurl.showOnFront()){										
					if (_pageMode == 1){
						// In single-page mode setCurlBack runs before the text changes; in the
						// other branches it runs after.
						if (setCurlBack((View)_txtPage1.getParent(), 1, pageNo - 1)){
							setPageText(true);
							_vCurl.beginCurling(1);
						}else{							
							setPageText(true);
							// If the curl back cannot be set, the new text is already shown and
							// the curl view is sent back, so the page turns without animation.
							_vCurl.sendToBack(false);
						}
					}else{
						setPageText(true);
						if (setCurlBack((View)_txtPage1.getParent(), 1, pageNo)){
							_vCurl.beginCurling(1);
						}else{
							_vCurl.sendToBack(false);
						}
					}
				}else{
					setPageText(false);
				}
			}else{
				setPageText(false);
			}
		
		}else if (_index < 1999 && gotoNextChapter()){
			pageNo = 0;
		
		}else{
			pageNo = -1;
		}
		
		return pageNo;
	}
}
