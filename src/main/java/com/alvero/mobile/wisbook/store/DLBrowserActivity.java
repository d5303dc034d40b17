/*
 * Catches taps on links in the inherited browser view and turns book downloads into a queued task
 * for the app's download manager, instead of letting the page navigate. A touch sets _isClicked.
 * shouldOverrideUrlLoading holds back a link and probes it with a background LoadTask that reads
 * the response headers. onLoadResource starts check-only probes for non-page resources loaded soon
 * after a tap. When a probe, or the WebView's own download callback, yields an epub, zip, pdf or
 * txt name, that name and the request details go into _filename and _tmp_dialogArgs, and a confirm
 * dialog hands them to the download manager. The flags shared between these callbacks are cleared
 * two seconds later by _resetClick.
 */
package com.alvero.mobile.wisbook.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BrowserActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class DLBrowserActivity extends BrowserActivity implements View.OnTouchListener {
	private LoadTask _loadTask = null;
	/**
	 * Base file name shown in the dialog and passed to startWebDownload; written by
	 * onDownloadStart or by a probe's onPostExecute.
	 */
	private String _filename = null;
	/**
	 * Lowercased Content-Type of the last probed response that had no Content-Disposition;
	 * getFilename uses it to choose a charset.
	 */
	private String _contentType = null;
	/**
	 * True between a probe's reload and the next shouldOverrideUrlLoading, so that pass lets the
	 * load through instead of probing again.
	 */
	private boolean _isChecked = false;
	/**
	 * True for two seconds after a touch-up or after a probe's reload; onLoadResource ignores
	 * resources at any other time.
	 */
	private boolean _isClicked = false;
	private boolean _is_converting = false;
	protected static final int DIALOG_WEB_BOOK = 11;
	/**
	 * Request details (url, contentLength, from, later isConverting) shared between whichever path
	 * found the book and the dialog's download button.
	 */
	private HashMap<String, String> _tmp_dialogArgs = null;
	private final Handler _handler = new Handler();
	/**
	 * Always posted with a 2000 ms delay, after removeCallbacks, so only the latest timer clears
	 * the flags.
	 */
	private final Runnable _resetClick = new Runnable() {
		public void run() {
			_isClicked = false;
			// loadUrl does not pass shouldOverrideUrlLoading, so a reload's flag is cleared here
			_isChecked = false;
		}
	};
	
    public interface ResponseHandler {
        public void handleResponse(HttpResponse response) throws Exception;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        _act = "DL";
        super.onCreate(savedInstanceState);
        
        // onTouch returns false, so the WebView still scrolls and follows links as usual.
        _browser.setOnTouchListener(this);
		
		_browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				if (!_isClicked) return;

				String href = url.toLowerCase();
				int p = url.indexOf('?');
				if (p > 0) { 
					href = url.substring(0, p).toLowerCase();
				}
				if (href.endsWith(".html") || href.endsWith(".htm") ||
					href.endsWith(".js") || href.endsWith(".css") ||
					href.endsWith(".jpg") || href.endsWith(".jpeg") ||
					href.endsWith(".gif") || href.endsWith(".png") ||
					href.endsWith(".swf") || href.endsWith(".svg") ||
					href.endsWith(".bmp")) return;
					
				// Only this latest reference is cancelled by onPause. A check-only probe shows the
				// dialog when Content-Disposition is present and otherwise does nothing.
				_loadTask = new LoadTask();
				_loadTask.setCheckOnly();
				_loadTask.execute(url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				// The first pass on a link returns true and probes it with LoadTask. If the probe
				// finds no attachment, onPostExecute sets _isChecked and reloads the URL, so a
				// second pass (a redirect of that load) clears the flag and lets the WebView load
				// it; otherwise _resetClick clears it. about:blank always passes through.
				_isClicked = false;
				if (url.equals("about:blank")) return false;
				
				if (_isChecked) {
					_isChecked = false;
				} else {
					// Returning true keeps the WebView from loading the link; the probe's
					// onPostExecute either shows the dialog or reloads the URL.
					_loadTask = new LoadTask();
					_loadTask.execute(url);
					return true;
				}
				
				return false;
			}
		});
		
		_browser.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// The file is saved to external storage, so it must be mounted before anything is
				// queued.
				String status = Environment.getExternalStorageState();
				if (!status.equals(Environment.MEDIA_MOUNTED)) {
					AppUtils.showErrorDialog(DLBrowserActivity.this, _res.getString(R.string.error_nosdcard));
					return; 
				}
				
				_filename = null;
				// Without a Content-Disposition header, the last path segment is URL-decoded, e.g.
				// ".../My%20Book.epub" gives "My Book.epub".
				if (contentDisposition == null || contentDisposition.length() == 0) {
					_filename = url.substring(url.lastIndexOf('/') + 1);
					_filename = URLDecoder.decode(_filename);
				} else
					_filename = getFilename(contentDisposition);
				if (_filename.startsWith("\"") && _filename.endsWith("\""))
					_filename = _filename.substring(1, _filename.length() - 1);
				_filename = getBaseName(_filename);

				String tmpStr = _filename.toLowerCase();
				// Only these four extensions are accepted; any other name is reported with the
				// name appended to the error text.
				if (tmpStr.endsWith(".epub") || tmpStr.endsWith(".zip") ||
					tmpStr.endsWith(".pdf") || tmpStr.endsWith(".txt")) {
					_tmp_dialogArgs = new HashMap<String, String>();
					_tmp_dialogArgs.put("url", url);
					_tmp_dialogArgs.put("contentLength", String.valueOf(contentLength));
					_tmp_dialogArgs.put("from", "referer:"+_browser.getUrl());
					showDialog(DIALOG_WEB_BOOK);
				} else
					AppUtils.showErrorDialog(DLBrowserActivity.this, _res.getString(R.string.error_invalidformat)+_filename);

			}
		});
    }
    
	/**
	 * Keeps the text after the last '/' or '\\', e.g. "dir\\sub/book.txt" gives "book.txt"; a name
	 * without separators comes back unchanged and null stays null.
	 */
	private static String getBaseName(String name) {
		if (name == null) return null;
		int p = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return (p >= 0) ? name.substring(p + 1) : name;
	}
	
	/**
	 * Takes everything after "filename=" (9 characters) up to the header's end. For example,
	 * 'attachment; filename="a.epub"' gives '"a.epub"'; callers strip the quotes. The header text
	 * is then re-read as ISO-8859-1 bytes. With no known content type they are decoded as UTF-8;
	 * otherwise AppUtils.getUTF8String is tried, and if it throws, the charset named in
	 * _contentType picks GBK or Big5. If a conversion throws, the last value is returned.
	 */
	private String getFilename(String contentDisposition) {
		int p = contentDisposition.indexOf("filename=");
		String result = null;
		if (p >= 0) {
			result = contentDisposition.substring(p+9);
		} else {
			result = contentDisposition;
		}
		try {
			if (_contentType != null) {
				try {
					result = AppUtils.getUTF8String(result.getBytes("ISO-8859-1"));
				} catch (Exception ex) {
					if (_contentType.indexOf("charset=gb") >= 0) {
						result = new String(result.getBytes("ISO-8859-1"), "GBK");
					} else if (_contentType.indexOf("charset=big5") >= 0) {
						result = new String(result.getBytes("ISO-8859-1"), "BIG5");
					} else if (_contentType.indexOf("charset=iso-8859-1") >= 0) {
						result = new String(result.getBytes("ISO-8859-1"), "ISO-8859-1");
					}
				}
			} else
				result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
				
		} catch (Exception e) {
			
		}
		return result;
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a pending probe
        // cannot show a dialog or reload after the pause.
        if (_loadTask != null && _loadTask.getStatus() != AsyncTask.Status.FINISHED) {
        	_loadTask.cancel(true);
        }
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { 
		switch (id) {
		case DIALOG_WEB_BOOK:
			// onPrepareDialog runs before every showing of the reused dialog, so the default is
			// reset and worked out again for the current file.
			_is_converting = false;
			if (_tmp_dialogArgs != null) {
				TextView tv = (TextView)dialog.findViewById(R.id.lblMessage);
				tv.setText(_filename);
				CheckBox chkConvert = (CheckBox)dialog.findViewById(R.id.chkConverting);
				// PDFs hide the conversion box, leaving _is_converting false.
				if (_filename.toLowerCase().endsWith(".pdf"))
					chkConvert.setVisibility(View.GONE);
				else {
					chkConvert.setVisibility(View.VISIBLE);
				
					String link = _tmp_dialogArgs.get("url");
					String hostname = AppUtils.getRootPath(link).substring(7);
				
					MyApp appCtx = (MyApp)getApplicationContext();
					String hosts = null;
					String chkTitle = null;
					// With app charset GBK, Big5-to-GBK conversion is offered; otherwise
					// GBK-to-Big5. The box starts checked when the host contains any '|'-separated
					// site listed for the other charset.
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
						for (int i=0; i<sites.size(); i++) {
							String site = sites.get(i);
							if (hostname.indexOf(site) >= 0) {
								_is_converting = true;
								break;
							}
						}
					}
					chkConvert.setText(chkTitle);
					chkConvert.setChecked(_is_converting);
				}
			} 
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		try {
			LayoutInflater layout = LayoutInflater.from(this);
			switch (id) {
			case DIALOG_WEB_BOOK: {
				// Inflated once, because the dialog is created once per id and reused;
				// onPrepareDialog refreshes its contents.
				final View vBook = layout.inflate(R.layout.web_book, null);
				dialog = new AlertDialog.Builder(this)
					.setView(vBook)
					.setTitle(_res.getString(R.string.download))
					.setPositiveButton(_res.getString(R.string.btn_download), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String status = Environment.getExternalStorageState();
							if (!status.equals(Environment.MEDIA_MOUNTED)) {
								AppUtils.showErrorDialog(DLBrowserActivity.this, _res.getString(R.string.error_nosdcard));
								return; 
							}
							if (_tmp_dialogArgs == null || _filename == null) return;
							
							CheckBox chkConvert = (CheckBox)vBook.findViewById(R.id.chkConverting);
							// The user's checkbox choice overrides the default and is passed on as
							// "true" or "false".
							_is_converting = chkConvert.isChecked();
							_tmp_dialogArgs.put("isConverting", String.valueOf(_is_converting));
							MyApp appCtx = (MyApp)getApplicationContext();
							DownloadManager dlManager = appCtx.getDownloadManager();
							// The id returned here is the one the status-bar progress notification
							// is tied to.
							int notifyID = dlManager.startWebDownload(_filename, _tmp_dialogArgs);
							dlManager.showProgressInStatusBar(notifyID, _filename, DownloadManager.TASK_BROWSER);
			
							Toast.makeText(appCtx, _res.getString(R.string.info_queueadded), Toast.LENGTH_LONG).show();
						}
					}).setNeutralButton(_res.getString(R.string.btn_cancel), null).create();
				}
				break;
			}
		} catch (Exception e) {
			// Any failure while building the dialog is logged and yields no dialog.
			AppUtils.log(e.toString());
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Each touch-up marks a click and restarts the two-second timer.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			_isClicked = true;
			_handler.removeCallbacks(_resetClick);
			_handler.postDelayed(_resetClick, 2000);
		}
		return false;
	}
	
    /**
     * Probes a URL off the UI thread. A Content-Disposition header marks an attachment; otherwise
     * the link is treated as a page.
     */
    private class LoadTask extends AsyncTask<String, Integer, String> implements ResponseHandler {
    	private HashMap<String, String> taskParams = null;
    	private String url = null;
    	private String referer = null;
    	private String userAgent = null;
    	private boolean isCheckOnly = false;
    	private String filename = null;
    	
    	public void setCheckOnly() {
    		this.isCheckOnly = true;
    	}
    	
    	@Override
    	protected void onPreExecute() {
			// The WebView must be read on the UI thread, so the referer and user agent are
			// captured here before doInBackground runs.
			this.referer = _browser.getUrl();
			this.userAgent = _browser.getSettings().getUserAgentString();
    	}

		@Override
		protected String doInBackground(String... params) {
			try {
				this.url = params[0];
				MyHttpClient httpClient = MyHttpClient.getInstance();
				CookieManager cookieManager = CookieManager.getInstance();
				// Copies the WebView's cookies for this URL into the shared HTTP client, so the
				// probe is sent with the page's session.
				if (cookieManager.hasCookies()) {
					String cookie = cookieManager.getCookie(this.url);
					String domain = getDomain(this.url);
					httpClient.setCookie(domain, cookie);
				}
				// This task is passed as the ResponseHandler, and its handleResponse reads the
				// headers.
				httpClient.getResponse(this.url, this.userAgent, this.referer, this);
			
			} catch (Throwable t) {
				// A failed request leaves taskParams null, so onPostExecute takes the
				// no-attachment path and reloads the link.
				this.taskParams = null;
				AppUtils.log(t.toString());
			}
			
			return null;
		}
		
		public void handleResponse(HttpResponse response) throws Exception {
			Header h = response.getFirstHeader("Content-Disposition");
			if (h != null) {
				String filename = getFilename(h.getValue());
				if (filename.startsWith("\"") && filename.endsWith("\""))
					filename = filename.substring(1, filename.length() - 1);
				this.filename = getBaseName(filename);
				taskParams = new HashMap<String, String>();
				taskParams.put("url", this.url);
				// The size is unknown at this point, so "0" is recorded.
				taskParams.put("contentLength", "0");
				taskParams.put("from", "referer:"+this.referer);
			} else {
				h = response.getEntity().getContentType();
				// Stored for later getFilename calls to pick a charset.
				if (h != null)
					_contentType = h.getValue().toLowerCase();
			}
		}
    	
    	@Override
        protected void onPostExecute(String result) {
			if (this.taskParams != null) {
				String tmpStr = this.filename.toLowerCase();
				if (tmpStr.endsWith(".epub") || tmpStr.endsWith(".zip") ||
					tmpStr.endsWith(".pdf") || tmpStr.endsWith(".txt")) {
					String status = Environment.getExternalStorageState();
					if (!status.equals(Environment.MEDIA_MOUNTED)) {
						AppUtils.showErrorDialog(DLBrowserActivity.this, _res.getString(R.string.error_nosdcard));
					} else {
						_tmp_dialogArgs = this.taskParams;
						_filename = this.filename;
						showDialog(DIALOG_WEB_BOOK);
					}
				} else
					AppUtils.showErrorDialog(DLBrowserActivity.this, _res.getString(R.string.error_invalidformat)+this.filename);
					
			} else {
				// No attachment was found: the URL is loaded again with _isChecked set, so
				// shouldOverrideUrlLoading lets it through this time.
				if (!isCheckOnly) {
					_isChecked = true;	//don't reload in shouldOverrideUrlLoading
					_isClicked = true;	//enable preparation for download in onLoadResource
					_handler.removeCallbacks(_resetClick);
					_handler.postDelayed(_resetClick, 2000);	//wait 2 seconds for onLoadResource, then reset both flags
					
					// loadUrl with extra headers exists only above API 7, where it sends the
					// current page as Referer; older systems navigate through a javascript
					// location assignment.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						String old_url = _browser.getUrl();
						HashMap<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Referer", old_url);
						_browser.loadUrl(url, extraHeaders);
					} else {
						_browser.loadUrl("javascript:location=\""+url+"\"");
					}
				}
			}
		}
    }
}
