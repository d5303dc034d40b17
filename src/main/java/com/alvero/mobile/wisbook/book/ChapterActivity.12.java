package com.alvero.mobile.wisbook.book;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import com.alvero.mobile.wisbook.util.XMLUtils;
import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChapterActivity extends AppActivity implements View.OnTouchListener, CurlView.CurlObserver, 
		SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {
	private Resources _res;

	private ProgressDialog _progressDialog = null;	
	private CurlView _vCurl = null;
	private ChapterView _txtChapter;	
	private EditText _txtPage1;

	private String _storeID = null;
	private String _chapterID = null;
	private String _chapterTitle = null;
	private String _bookName = null;
	private String _bookID = null;
	private int _index = 0;
	private boolean _isErrorPage = false;
	private boolean _isKeepScreenOn = false;
	private boolean _tmp_is_busy = false;
	private boolean _tmp_is_drawing = false;
	private int _speech_caret = -1;

	/**
	 * Message codes map to UI actions so that background work can run them on the handler's
	 * thread.
	 */
	static class MyHandler extends Handler {
		ChapterActivity mActivity;
		MyHandler(ChapterActivity activity) {
			mActivity = activity;
		}
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                	mActivity.showPageText();
                	break;
                case 2:
                	mActivity.resetChapter((CharSequence)msg.obj);
                	break;
                case 3:
                	mActivity.setCurlBitmap();
                	break;
                case 4:
                	mActivity.resetCurlBitmap();
                	break;
                case 5:
            		mActivity._vCurl.sendToBack(true);
                	break;
                case 6:
                	mActivity._vCurl.doCurling();
                	break;
                case 7:
                	mActivity.displayAd();
                	break;
                case 9:
                	mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                	mActivity._isKeepScreenOn = false;
                	break;
                case 10:
                	mActivity._tmp_is_busy = false;
                	break;
                // Both busy flags are cleared before focus handling runs again, so that handling
                // is not blocked by them.
                case 11:
                	mActivity._tmp_is_busy = false;
                	mActivity._tmp_is_drawing = false;
                	mActivity.onWindowFocusChanged(true);
                	break;
                case 12:
                	mActivity.showTimeout();
                	break;
                // Queued speech chunks are dropped once _speech_caret is negative.
                case 13:
                	if (mActivity._speech_caret>=0) {
                		mActivity.playNextChunk((Integer)msg.obj);
                	}
                    break;
                default:
                    break;
            }
        }
	}

	/**
	 * The result is "OK" on success, null for an empty chapter, or otherwise an error message to
	 * show.
	 */
	private class OpenChapterTask extends AsyncTask<String, Integer, String> {
		private String content = null;
		private String mimeType = "txt";

		protected void onPreExecute() {
			// Nothing is shown once the activity is finishing.
			if (isFinishing()) return;

			DialogInterface.OnCancelListener onCancel = 
				new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task with interruption.
					OpenChapterTask.this.cancel(true);
				}
			};
			
			// One dialog is created and then reused by later tasks.
			ProgressDialog dialogProgress = _progressDialog;
			if (dialogProgress == null) {
				dialogProgress = new ProgressDialog(ChapterActivity.this);
		        dialogProgress.setTitle(null);
		        dialogProgress.setIndeterminate(true);
		        Window window = dialogProgress.getWindow();
		        window.clearFlags(6);
		        _progressDialog = dialogProgress;
			}
	        dialogProgress.setMessage(_chapterTitle);
	        dialogProgress.setCancelable(true);
	        dialogProgress.setOnCancelListener(onCancel);
	        dialogProgress.show();
		}

		protected String doInBackground(String... params) {
			String result = null;
			
			try {
				// Store "lc" reads chapters from local files, which needs mounted external
				// storage.
				if (_storeID.equals("lc")) { // local books
				    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				    	 result = _res.getString(R.string.error_nosdcard);
				    } else {
						String tmpStr, tmpID;
		
				    	File fChapter = new File(_chapterID);
				    	if (!fChapter.exists()) {
				    		boolean isNotFound = true;
				    		tmpStr = _chapterID.toLowerCase();
				    		if (tmpStr.endsWith(".wbk") || tmpStr.endsWith(".txt")) {
				    			// The last 4 characters are the extension; a missing ".wbk" falls
				    			// back to ".wbh" and a missing ".txt" to ".htm", and _chapterID
				    			// then names the file actually found.
				    			tmpID = _chapterID.substring(0, _chapterID.length() - 4);
				    			if (tmpStr.endsWith(".wbk")) tmpID += ".wbh";
				    			else tmpID += ".htm";
					    		fChapter = new File(tmpID);
					    		if (fChapter.exists()) {
					    			isNotFound = false;
					    			_chapterID = tmpID;
					    		}
				    		}
				    		if (isNotFound) { return _res.getString(R.string.error_booknoexist); }
				    	}
		
				    	long length = fChapter.length();
				    	// Files over 800000 bytes are refused before any read, so a large chapter
				    	// never gets loaded into one string.
				    	if (length > 800000) {
				    		return _res.getString(R.string.info_toolargefile);
				    	}
		
						String bookPath;
			    		// Books with an ID sit under a "D" folder named after that ID.
			    		if (_bookID != null && _bookID.length() > 0) {
							bookPath = AppUtils.getSdcardPath() + "/wisbook/books/D" + _bookID + "/B" + _bookName;
			    		} else {
			    			bookPath = AppUtils.getSdcardPath() + "/wisbook/books/B" + _bookName;
			    		}
						MyApp appCtx = (MyApp)getApplicationContext();
						// A negative _index means the chapter list is not loaded yet; loading it
						// also sets the real index and, if found, the chapter title.
						if (_index < 0) {
				    		File fBook = new File(bookPath);
				    		String [] currentID = {_chapterID, null};
				    		_index = appCtx.getChaptersFromFile(fBook, currentID);
				    		if (currentID[1] != null) {
				    			_chapterTitle = currentID[1];
				    		}
				    		appCtx.chapterIndex = _index;
				    	}
		
				    	content = AppUtils.getUTF8StringFromFile(fChapter);
				    	
				    	tmpStr = _chapterID.toLowerCase();
				    	if (tmpStr.endsWith(".wbk") || tmpStr.endsWith(".wbh")) {
				    		content = decodeBook(content);
				    		if (tmpStr.endsWith(".wbh")) mimeType = "html";
				    	} else if (tmpStr.endsWith(".htm") || tmpStr.endsWith(".html")
				    			|| tmpStr.endsWith(".xhtml") || tmpStr.endsWith(".xml")) {
				    		mimeType = "html";
				    	}
	
				    	if (mimeType.equals("html")) {
				    		// Everything before "<body" is dropped; without a body tag the whole
				    		// text is kept.
				    		int p = content.toLowerCase().indexOf("<body");
				    		if (p >= 0) content = content.substring(p);
				    		// When the next chapter counts as the same one, the index moves past
				    		// it and its name is appended to the title.
				    		tmpStr = appCtx.getNextSameChapter(_index, _chapterID);
							if (tmpStr != null) {
					    		_index ++;
					    		_chapterTitle += " " + tmpStr;
							}
				    	}

	    			    result = "OK";
				    }
				} else { // online books
					Element eleResponse = null;
					MyApp appCtx = (MyApp)getApplicationContext();
					String xmlStr = null, filename, tmpStr = null;
					String chapter_id = _storeID + "_" + _bookID + "_" + _chapterID;
					// The cache is keyed by store, book and chapter, e.g. "ab_12_3"; it is reused
					// only when this exact key was the last one saved.
					if (chapter_id.equals(appCtx.getProperty("chapter_id"))) {
						filename = AppUtils.getSdcardPath() + "/wisbook/.wisbook.chp";
				    	File f = new File(filename);
				    	xmlStr = AppUtils.getStringFromFile(f, "UTF-8");
				    	if (xmlStr.length() > 0) {
				    		xmlStr = AppUtils.unmixInfo(xmlStr);
				    	}
					}
					if (xmlStr == null || xmlStr.length() == 0) {
						String url = "/wisbook/delivery_m.jsp";
						ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("act", "_chp"));
						nameValuePairs.add(new BasicNameValuePair("room", _storeID));
						nameValuePairs.add(new BasicNameValuePair("cid", _chapterID));
				    	// A leading underscore on bid marks a request made before the chapter list
				    	// is known.
				    	if (_index < 0) {
				    		nameValuePairs.add(new BasicNameValuePair("bid", "_" + _bookID));
				    	} else {
				    		nameValuePairs.add(new BasicNameValuePair("bid", _bookID));
				    	}
				    	if (MyApp.loginID != null && "4.7".indexOf("VIP") > 0) {
				    		nameValuePairs.add(new BasicNameValuePair("tk", MyApp.loginID));
				    	}
						MyHttpClient httpClient = MyHttpClient.getInstance();
				    	xmlStr = httpClient.getContent(url, nameValuePairs, _res);
					}
			    	eleResponse = XMLUtils.parseXMLStr(xmlStr, "UTF-8");
			    	// A null result is not an error: onPostExecute shows an empty chapter for it.
			    	if (eleResponse == null) { return result; }
			    	result = eleResponse.getAttribute("result");
			    	if (!result.equals("OK")) {
			    		result = AppUtils.getMemberErrorInfo(result, eleResponse);
			    		return result;
			    	}
			    	
			    	tmpStr = XMLUtils.getSubElementText(eleResponse, "title");
			    	// decode
			    	content = XMLUtils.getSubElementText(eleResponse, "content");
			    	if (tmpStr.endsWith("[wbk]") || tmpStr.endsWith("[wbh]")) {
			    		content = decodeBook(content);
			    		if (tmpStr.endsWith("[wbh]")) mimeType = "html";
			    	} else if (tmpStr.endsWith("[htm]")) {
			    		mimeType = "html";
			    	}
			    	// mimetype
			    	if (mimeType.equals("html")) {
			    		int p = content.toLowerCase().indexOf("<body");
			    		if (p >= 0) content = content.substring(p);
			    	} else if (_storeID.equals("2w")) {
			    		mimeType = "html";
			    	}
			    	// Content from every store except "my" goes through GBK conversion.
			    	if (!_storeID.equals("my")) {
			    		content = AppUtils.toLocaleStr(content, "GBK");
			    	}

					String bookID = _storeID + "_" + _bookID;
					NodeList objList;
					objList = eleResponse.getElementsByTagName("book");
		    		// With no book element in the response, book info comes from the saved
		    		// .wisbook.bk, and only if that file belongs to this book.
		    		if (objList == null || objList.getLength() <= 0) {
		    			if (!bookID.equals(appCtx.book_id) || _index < 0) {
				    		if (bookID.equals(appCtx.getProperty("book_id"))) {
								filename = AppUtils.getSdcardPath() + "/wisbook/.wisbook.bk";
						    	File f = new File(filename);
						    	String book_xml = AppUtils.getStringFromFile(f, "UTF-8");
						    	if (book_xml.length() > 0) {
						    		book_xml = AppUtils.unmixInfo(book_xml);
						    		Element eleBook = XMLUtils.parseXMLStr(book_xml, "UTF-8");
						    		if (eleBook != null && eleBook.getAttribute("result").equals("OK")) {
						    			Element book = XMLUtils.getSubElement(eleBook, "book");
						    			appCtx.book_credits = book.getAttribute("credits");
					    	    		appCtx.book_reviews = book.getAttribute("reviews");
					    	    		appCtx.book_lang = book.getAttribute("lang");
					    		    	String [] currentID = {_chapterID, null};
					    		    	_index = appCtx.getChaptersFromXML(_storeID, _bookID, book, currentID);
					    		    	if (currentID[1] != null) {
					    		    		_chapterTitle = currentID[1];
					    		    	}
					    		    	appCtx.chapterIndex = _index;
					    	    	}
						    	}
				    		}
				    	}
		    		} else if (_index < 0) {
		    			// book info delivered with the chapter
		    			Element book = (Element)objList.item(0);
		    			appCtx.book_credits = book.getAttribute("credits");
	    	    		appCtx.book_reviews = book.getAttribute("reviews");
	    	    		appCtx.book_lang = book.getAttribute("lang");
	    	    		int p1 = xmlStr.indexOf("<book");
	    	    		// The 7 added characters are the length of "</book>", so the closing tag
	    	    		// is kept; the envelope lets the saved text parse like a full OK response
	    	    		// later.
	    	    		appCtx.book_xml = xmlStr.substring(p1, xmlStr.indexOf("</book>") + 7);
	    	    		appCtx.book_xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response result=\"OK\">"
	    	    				+ appCtx.book_xml + "</response>";
	    		    	String [] currentID = {_chapterID, null};
	    		    	_index = appCtx.getChaptersFromXML(_storeID, _bookID, book, currentID);
	    		    	if (currentID[1] != null) {
	    		    		_chapterTitle = currentID[1];
	    		    	}
	    		    	appCtx.chapterIndex = _index;
		    		}

			    	// Same merge as for local books: _index is advanced and the title extended.
			    	tmpStr = appCtx.getNextSameChapter(_index, _chapterID);
		    		if (tmpStr != null) {
			    		_index ++;
			    		_chapterTitle += " " + tmpStr;
					}
		    		
		    		// .wisbook.bk is rewritten only when the book changes, and book_id is set
		    		// after the file is written.
		    		if (!bookID.equals(appCtx.getProperty("book_id")) && appCtx.book_xml != null) {
						filename = AppUtils.getSdcardPath() + "/wisbook/.wisbook.bk";
				    	File fBook = new File(filename);
				    	AppUtils.writeUTF8StringToFile(AppUtils.mixInfo(appCtx.book_xml), fBook);
				    	appCtx.setProperty("book_id", bookID);
				    }
	
		    		// write chapter content to .wisbook.chp
					filename = AppUtils.getSdcardPath() + "/wisbook/.wisbook.chp";
			    	File f = new File(filename);
			    	// The chapter cache is written only after a successful parse, and chapter_id
			    	// is updated after the file, so the key always follows its content.
			    	xmlStr = AppUtils.mixInfo(xmlStr);
			    	AppUtils.writeUTF8StringToFile(xmlStr, f);
			    	appCtx.setProperty("chapter_id", chapter_id);
			    	result = "OK";
				}
			} catch (Exception e) {
				// The exception message becomes the result; a null message ends up in the
				// empty-chapter branch.
				result = e.getMessage();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result != null && result.equals("OK")) {
				_txtChapter.isRefreshing = true;
				// Text is laid out for the page view's size minus its padding.
				_txtChapter.setContent(content, _storeID, mimeType, _txtPage1.getWidth() 
						- _txtPage1.getPaddingLeft() - _txtPage1.getPaddingRight(), _txtPage1.getHeight() 
						- _txtPage1.getPaddingTop() - _txtPage1.getPaddingBottom());
				MyApp appCtx = (MyApp)getApplicationContext();
				// chapterIndex is stored only for indexes 0 to 1998.
				if (_index>=0 && _index<1999) {
					appCtx.chapterIndex = _index;
				} 
			} else if (result == null) {
				// empty chapter
				_txtChapter.isRefreshing = true;
				_txtChapter.setContent("", _storeID, mimeType, _txtPage1.getWidth() 
						- _txtPage1.getPaddingLeft() - _txtPage1.getPaddingRight(), _txtPage1.getHeight() 
						- _txtPage1.getPaddingTop() - _txtPage1.getPaddingBottom());
			} else {
		        // Only the error path dismisses the progress dialog here.
		        if ((_progressDialog != null) && _progressDialog.isShowing()) {
		        	_progressDialog.dismiss();
		        }
				AppUtils.showError(ChapterActivity.this, result);
				_isErrorPage = true;
			}
		}
	}
}
