/*
 * A WebView screen that loads the "url" intent extra, with a custom title bar showing the current
 * address, a progress bar and a menu button. When the URL's host equals MyApp.web_host, onCreate
 * first copies the HTTP client's host cookies plus a charset flag cookie into the WebView cookie
 * store. A chrome client updates the title and swaps the progress bar and menu button as pages
 * load. The menu key and the menu button both call toggleActionMenu, which opens the
 * DIALOG_ACTIONS popup. That popup is built once in onCreateDialog and relabelled in
 * onPrepareDialog before each showing.
 */
package com.alvero.mobile.wisbook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

public class BrowserActivity extends AppActivity {

	/**
	 * Created in onCreate; later methods test it for null only in onPause and onPrepareDialog.
	 */
	protected WebView _browser;
	protected Resources _res;
	protected ProgressBar _barProgress;
	protected TextView _tvTitle;
	protected View _vMenu;
	/**
	 * Mode flag: "DL" adds a title prefix and a fourth help row to the menu; null also enables the
	 * Referer-adding WebViewClient.
	 */
	protected String _act = null;

	private static final int DIALOG_ACTIONS = 11;
	/**
	 * Set by the dialog's show and dismiss listeners, so toggleActionMenu knows which way to go.
	 */
	private boolean _is_action_showing = false;


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		_browser = new WebView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		_browser.setLayoutParams(lp);
		setContentView(_browser);

		_res = this.getResources();
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.browser_title);
	    _barProgress = (ProgressBar) findViewById(R.id.progress);
	    // Hidden until the first progress callback reports a load below 99.
	    _barProgress.setVisibility(View.GONE);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        _tvTitle = (TextView) findViewById(R.id.title);
        if ( _act!=null && _act.equals("DL") ) {
        	_tvTitle.setText(_res.getString(R.string.store_browser) + " - " + url);
        } else {
        	_tvTitle.setText(url);
        }
        _tvTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddress();
			}
		});
		_vMenu = findViewById(R.id.btnMenu);
		// Stays hidden until a page reaches 99% progress, so the menu cannot be opened mid-load
		// from the button.
		_vMenu.setVisibility(View.GONE);
        _vMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleActionMenu();
			}
		});

		CookieSyncManager.createInstance(this);
		String domain = getDomain(url);
		if ( domain.equals(MyApp.web_host) ) {
			MyHttpClient client = MyHttpClient.getInstance();
			String cookie = client.getHostCookieStr();
			if (cookie!=null && cookie.length()>0) {
				// The flag cookie's name is "ft" plus the host with its dots removed, e.g. host
				// example.com gives ftexamplecom; it is appended to any existing cookie string.
				cookie += "; ft" + MyApp.web_host.replace(".", "");
			} else {
				cookie = "ft" + MyApp.web_host.replace(".", "");
			}
			if ( MyApp.CHARSET.equals("BIG5") ) {
				// The value is 1 for the BIG5 charset and 0 otherwise, giving e.g.
				// "ftexamplecom=1".
				cookie += "=1";
			} else {
				cookie += "=0";
			}
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// one name=value pair a call: the rest of a value is read as the cookie's attributes
			for (String pair : cookie.split("; "))
				cookieManager.setCookie(url, pair + "; domain=" + domain);
			CookieSyncManager.getInstance().sync();
		}

        WebSettings settings = _browser.getSettings();
        settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(false);

		_browser.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged(WebView view, int progress) {
			    String gotURL = _browser.getUrl();
			    // endsWith, not equals, so a title carrying the "DL" prefix still counts as
			    // already showing this URL.
			    if ( gotURL!=null && !_tvTitle.getText().toString().endsWith(gotURL) ) {
			    	if ( _act!=null && _act.equals("DL") ) {
			    		gotURL = _res.getString(R.string.store_browser) + " - " + gotURL;
			        }
			        _tvTitle.setText(gotURL);
			    }
			    // Below 99 the bar shows and the menu button hides; at 99 or 100 the reverse,
			    // which avoids relying on an exact 100 callback.
			    if (progress < 99) {
			    	_barProgress.setVisibility(View.VISIBLE);
			    	_vMenu.setVisibility(View.GONE);
			    } else {
			    	_barProgress.setVisibility(View.GONE);
			    	_vMenu.setVisibility(View.VISIBLE);
			    }
		    }
		});

	    // Link clicks are loaded here so that a Referer header can be added. loadUrl with headers
	    // exists only from API 8, hence the SDK_INT > ECLAIR_MR1 check. Returning true stops the WebView
	    // from loading the same URL a second time.
	    if ( _act==null ) {
			_browser.setWebViewClient(new WebViewClient(){
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if ( Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1 ) {
						String old_url = view.getUrl();
						HashMap<String,String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Referer", old_url);
						view.loadUrl(url, extraHeaders);
					} else {
						view.loadUrl(url);
					}
					return true;
				}
			});
	    }

		_browser.loadUrl(url);
	}


	protected String getDomain(String url) {
		String domain = "";
		int pos = url.indexOf("://");
		if (pos>0) {
		    domain = url.substring(pos + 3);
		    pos = domain.indexOf("/");
		    if (pos>0) domain = domain.substring(0,pos);
		}
		return domain;
	}


	@Override
	protected void onPause() {
		super.onPause();
		if ( _browser!=null ) {
			int progress = _browser.getProgress();
			// Only an unfinished load is stopped; 0 or 100 means idle or done.
			if ( progress>0 && progress<100 ) {
				_browser.stopLoading();
			}
		}
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		switch ( event.getKeyCode() ) {
		case KeyEvent.KEYCODE_BACK:
			// Back on key-up with history steps back and is consumed; any other back event,
			// including key-down, goes to the default handling.
			if ( event.getAction()==KeyEvent.ACTION_UP && _browser.canGoBack() ) {
				_browser.goBack();
				break;
			}
			handled = super.dispatchKeyEvent(event);
			break;
		case KeyEvent.KEYCODE_MENU:
			// Both key-down and key-up of MENU are consumed (handled stays true), but only key-up
			// toggles, so one press toggles once.
			if ( event.getAction()==KeyEvent.ACTION_UP ) {
				toggleActionMenu();
			}
			break;
		default:
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}


	private void showAddress() {
		final String url = _browser.getUrl();
    	// Nothing is shown while no page has a URL.
    	if ( url!=null && url.length()!=0 ) {
    		new AlertDialog.Builder(BrowserActivity.this)
	          .setTitle(_res.getString(R.string.info_url))
	          .setMessage(url)
	          .setPositiveButton(_res.getString(R.string.btn_browser), new DialogInterface.OnClickListener() {
	           	   public void onClick(DialogInterface dialog, int whichButton) {
		           	  // Hands the URL to AppUtils.launchBrowser so it can be opened outside this
		           	  // activity.
		           	  AppUtils.launchBrowser(url, BrowserActivity.this);
	           	   }
	          })
	          .setNeutralButton(_res.getString(R.string.btn_cancel), null)
	          .create()
	          .show();
    	}
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch ( id ) {
		case DIALOG_ACTIONS:
			if ( _browser!=null ) {
				// menu row 2 is the refresh / stop item
				TextView tv = (TextView) dialog.findViewById(2);
				int progress = _browser.getProgress(); // 0 ~ 100
				if ( progress>0 && progress<100 ) {
					// The click listener on row 2 decides between reload and stop by comparing
					// this label with menu_refresh, so the two must use the same strings.
					tv.setText(_res.getString(R.string.menu_stop));
				} else {
					tv.setText(_res.getString(R.string.menu_refresh));
				}
			}
			break;
		}
	}


	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ACTIONS:
			try {
				int shadowSize = MyApp.getPixelsFromDPs(6);
				int item_padding = MyApp.getPixelsFromDPs(4);
				int item_height = MyApp.getPixelsFromDPs(43);
				int item_width = MyApp.getPixelsFromDPs(135);
				int row = 3;
				// With 1 dp = 1 px: 43 * 3 + 4 = 133 for the rows, plus 12 shadow and 8 padding
				// gives menu_height 153; "DL" adds 44 for the fourth row, giving 197.
				int item_h = item_height * row + 4;
				int menu_height = item_h + shadowSize * 2 + item_padding * 2;
				if ( _act!=null && _act.equals("DL") ) {
					menu_height += (item_height + 1);
				}
				LayoutInflater layout = LayoutInflater.from(this);
				FrameLayout vRoot = new FrameLayout(this);
				// Alpha byte is 0, so the root is fully transparent and only the shadow and menu
				// draw.
				vRoot.setBackgroundColor(0xFFFFFF);
				vRoot.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				View vShadow = new ShadowLayer(this);
				vShadow.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				vRoot.addView(vShadow);
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
						item_width - shadowSize * 2, menu_height - shadowSize * 2);
				fl.setMargins(shadowSize, shadowSize, shadowSize, shadowSize);
				fl.gravity = Gravity.TOP | Gravity.LEFT;
				ViewGroup vMenu = (ViewGroup) layout.inflate(R.layout.action_menu, null);
				vMenu.setLayoutParams(fl);
				vRoot.addView(vMenu);

				final Dialog dialog = new Dialog(this, R.style.action_dialog);
				dialog.setCanceledOnTouchOutside(true);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(vRoot);
				WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
		        // Anchors the popup to the top-right corner, 40 dp down, below the title bar's
		        // menu button.
		        wlp.gravity = Gravity.TOP | Gravity.RIGHT;
		        wlp.x = 0;
		        wlp.y = MyApp.getPixelsFromDPs(40); // dp to pixel
		        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface dialog) {
						_is_action_showing = true;
					}
				});
		        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						_is_action_showing = false;
					}
				});
		        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ( keyCode==KeyEvent.KEYCODE_MENU ) {
							// Lets a menu key press while the popup has focus reach
							// dispatchKeyEvent, whose key-up toggles the popup closed; returning
							// false leaves other keys to the dialog.
							dispatchKeyEvent(event);
						}
						return false;
					}
				});

				// calc dialog size
				ViewGroup.LayoutParams params = vRoot.getLayoutParams();
				params.width = item_width;
				params.height = menu_height;

				// menu row ids: 1 close, 2 refresh / stop, 3 address, 4 help
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View v) {
						// Dismissed first so that actions like showAddress open their own dialog
						// without the popup above it.
						dismissDialog(DIALOG_ACTIONS);
						int view_id = v.getId();
						switch (view_id) {
						case 1:
							finish();
							break;
						case 2:
							TextView tv = (TextView) v;
							if ( tv.getText().equals(_res.getString(R.string.menu_refresh)) ) {
								_browser.reload();
							} else {
								_browser.stopLoading();
							}
							break;
						case 3:
							showAddress();
							break;
						case 4:
							AppUtils.showErrorDialog(BrowserActivity.this, _res.getString(R.string.tip_browser_dl));
							break;
						}
					}
				};
				if ( _act!=null && _act.equals("DL") ) {
					String[] settings = {
							_res.getString(R.string.btn_close),
							_res.getString(R.string.menu_refresh),
							_res.getString(R.string.menu_url),
							_res.getString(R.string.menu_help)
					};
					insertMenuRow(vMenu, settings, layout, item_height, listener);
				} else {
					String[] settings = {
							_res.getString(R.string.btn_close),
							_res.getString(R.string.menu_refresh),
							_res.getString(R.string.menu_url)
					};
					insertMenuRow(vMenu, settings, layout, item_height, listener);
				}
				// A failure while building is logged and null is returned instead of the dialog.
				return dialog;
			} catch (Exception ex) {
				AppUtils.log(ex.toString());
				return null;
			}
		default:
			try {
				return super.onCreateDialog(id);
			} catch (Exception ex) {
				AppUtils.log(ex.toString());
				return null;
			}
		}
	}


    public void toggleActionMenu() {
    	// Uses the managed dialog API, so onCreateDialog runs once per activity and
    	// onPrepareDialog on each show.
    	if ( _is_action_showing ) {
    		dismissDialog(DIALOG_ACTIONS);
    	} else {
	    	showDialog(DIALOG_ACTIONS);
    	}
    }

}
