/*
 * Hosts the main screen as four tabs (bookmarks, bookroom, bookstore, news) under a custom title
 * bar, and runs the start-up and exit network work. onCreate initializes the application object,
 * installs the title bar and builds the tabs; onWindowFocusChanged then picks the starting tab,
 * including when launched with a VIEW intent that carries data. The static doUpgrade starts
 * UpgradeTask when the stored upgrade date differs from today; on success that task refreshes the
 * news tab and badge and triggers auto-login. Pressing back with changed online bookmarks starts
 * SaveTaskMonitor, which runs SaveBookmarksTask and finishes the activity after about six seconds
 * at most. A license check can post a delayed dialog whose every exit finishes the activity.
 */
package com.alvero.mobile.wisbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

public class MyTabActivity extends TabActivity {
	
	/**
	 * Shown by SaveBookmarksTask while saving; onPause dismisses it so it does not outlive the
	 * window.
	 */
	private ProgressDialog _progressDialog = null;
	private TabHost _tab_host = null;
	private Resources _res = null;
	/**
	 * Stays false until onWindowFocusChanged has chosen the starting tab; initTabHost leaves it
	 * false only when the hidden fifth tab is in use.
	 */
	private boolean _isInitialized = false;
	/**
	 * Message returned by MyApp.initApp; onResume shows it once and then clears it.
	 */
	private String _init_msg = null;
	private TextView _tvTitle = null;

	private LicenseChecker mChecker;
	/**
	 * Set by the delayed license runnable; while true, onResume reopens the license dialog.
	 */
	private boolean isUnlicensed = false;
	private Handler mHandler;
	/**
	 * Pending runnable posted by alert, kept so onDestroy can remove it.
	 */
	private Runnable monitor = null;

	private byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@SuppressLint("InflateParams")
	private void addMainTitleView(final Activity act, final Resources res) {
		// Relies on onCreate having requested FEATURE_CUSTOM_TITLE before setContentView; the
		// title views looked up below exist only after this call.
		act.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);
		TextView tvTitle = (TextView) act.findViewById(R.id.title);
		tvTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(act);
				TextView vRoot = (TextView) factory
						.inflate(R.layout.about, null);
				// Fills MyApp.VERSION into the help_about format string.
				vRoot.setText(String.format(res.getString(R.string.help_about),
						MyApp.VERSION));
				
				Dialog dialog = new AlertDialog.Builder(act)
				.setTitle(res.getString(R.string.info_about))
				.setView(vRoot)
				.setNeutralButton(res.getString(R.string.btn_close),null)
				.create();
				dialog.show();
			}
		});

		View vMenu = act.findViewById(R.id.btnMenu);
		vMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only when the embedded current activity is a BookroomActivity; the tab
				// listener also hides this button on the other tabs.
				Activity act = MyTabActivity.this.getCurrentActivity();
				if (act instanceof BookroomActivity) {
	    			((BookroomActivity)act).toggleActionMenu();
	    		}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp appCtx = (MyApp) getApplicationContext();
		// Runs before any view is built; the returned message is held until onResume so the dialog
		// appears on a visible window.
		_init_msg = appCtx.initApp();

		// Must come before setContentView, or the custom title feature cannot be requested.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		_res = getResources();
		addMainTitleView(MyTabActivity.this, _res);
		_tvTitle = (TextView) findViewById(R.id.title);
		
		initTabHost();
	}
	
	private void initTabHost() {
		_tab_host = getTabHost();
		// The tags compared here must match those given to newTabSpec below; the "hidden" tab
		// matches no branch, so the title and menu button keep their previous state.
		_tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				View vMenu = findViewById(R.id.btnMenu);
				if (tabId.equals("bookmark")) {
					_tvTitle.setText(_res.getString(R.string.lbl_bookmarks));
					vMenu.setVisibility(View.GONE);
				} else if (tabId.equals("bookroom")) {
					_tvTitle.setText(_res.getString(R.string.title_bookroom));
					vMenu.setVisibility(View.VISIBLE);
				} else if (tabId.equals("bookstore")) {
					_tvTitle.setText(_res.getString(R.string.title_bookstore));
					vMenu.setVisibility(View.GONE);
				} else if (tabId.equals("booknews")) {
					_tvTitle.setText(_res.getString(R.string.title_booknews));
					vMenu.setVisibility(View.GONE);
				}
			}
		});

		FrameLayout fl = _tab_host.getTabContentView();
		fl.setDrawingCacheBackgroundColor(Color.BLACK);
		fl.setVerticalFadingEdgeEnabled(false);

		Intent it = new Intent().setClass(this, BookmarkActivity.class);
		// Only the bookmark tab's intent carries creating=true; the hidden tab's intent to the
		// same activity does not.
		it.putExtra("creating", true);
		TabHost.TabSpec spec = _tab_host.newTabSpec("bookmark").setIndicator(
				_res.getString(R.string.tab_bookmark),
				_res.getDrawable(R.drawable.ic_tab_starred)).setContent(it);
		_tab_host.addTab(spec);

		it = new Intent().setClass(this, BookroomActivity.class);
		spec = _tab_host.newTabSpec("bookroom").setIndicator(
				_res.getString(R.string.tab_bookroom),
				_res.getDrawable(R.drawable.ic_tab_shelf)).setContent(it);
		_tab_host.addTab(spec);

		it = new Intent().setClass(this, BookstoreActivity.class);
		spec = _tab_host.newTabSpec("bookstore").setIndicator(
				_res.getString(R.string.tab_bookstore),
				_res.getDrawable(R.drawable.ic_tab_house)).setContent(it);
		_tab_host.addTab(spec);

		it = new Intent().setClass(this, BooknewsActivity.class);
		spec = _tab_host.newTabSpec("booknews").setIndicator(
				_res.getString(R.string.tab_booknews),
				_res.getDrawable(R.drawable.ic_tab_talk)).setContent(it);
		_tab_host.addTab(spec);
		
		// When softScale exceeds 1, a fifth tab tagged hidden is added, selected and its indicator
		// hidden; _isInitialized stays false so onWindowFocusChanged later switches to tab 0.
		// Otherwise tab 0 is already current and initialization counts as done.
		if (MyApp.softScale > 1.0f) {
			it = new Intent().setClass(this, BookmarkActivity.class);
			spec = _tab_host.newTabSpec("hidden").setIndicator("", null)
					.setContent(it);
			_tab_host.addTab(spec);
			_tab_host.setCurrentTab(4);
			_tab_host.getCurrentTabView().setVisibility(View.GONE);
			_isInitialized = false;
		}else{
			_isInitialized = true;
		}
		
		setTabWidgetPadding();
		
		// Only the four visible indicators are restyled; index 4 keeps its default look.
		setTabStyle(0);
		setTabStyle(1);
		setTabStyle(2);
		setTabStyle(3);
		
		if ("4.7".indexOf("VIP") > 0) {
			checkLicense();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen width changes with orientation, so the tab padding is recomputed.
		setTabWidgetPadding();
	}
	
	private void setTabWidgetPadding() {
		int w = _res.getDisplayMetrics().widthPixels;
		// Splits the width left after four 32dp icons into 18 parts; the +17 rounds up. Example:
		// width 480 and 48 px per icon gives (480 - 192 + 17) / 18 = 16 px on each side. A screen
		// narrower than the four icons gives a negative value, clamped to 0.
		int padding = (w - MyApp.getPixelsFromDPs(32) * 4 + 17) / 18;
		if (padding < 0) {
			padding = 0;
		}
		_tab_host.getTabWidget().setPadding(padding, 0, padding, 0);
	}
	
	public void refreshChannels() {
		// Index 3 is the news tab; its embedded activity is fetched by tag and refreshed only
		// while that tab is showing.
		if (_tab_host.getCurrentTab() == 3) {
			String tag = _tab_host.getCurrentTabTag();
			Activity act = this.getLocalActivityManager()
					.getActivity(tag);
			if (act != null) {
				((BooknewsActivity) act).updateChannels();
			}
		}
	}

	/**
	 * Badge count is 0 to 2: one for a pending upgrade message and one when the unread SMS count
	 * is positive.
	 */
	public void refreshNewsBadget() {
		int badget_news = 0;
		MyApp appCtx = (MyApp) this.getApplicationContext();
		if (appCtx.upgrade_msg != null) {
			badget_news++;
		}
		if (appCtx.u_sms > 0) {
			badget_news++;
		}
		TextView tvBadget = (TextView) findViewById(R.id.lblBadget);
		View vBadget = (View) (tvBadget.getParent());
		if (badget_news > 0) {
			int h = MyApp.getPixelsFromDPs(8);
			int badgetTop  = 0;
			int badgetLeft = 0;

			ViewGroup vGroup = (ViewGroup) (_tab_host.getTabWidget()
					.getChildAt(3));
			// Uses the last TextView in the news tab indicator; the badge sits h pixels above its
			// top and h/8 pixels beyond its right edge, shifted by the indicator's left. Example:
			// with h = 12, top = tv.getTop() - 12 and left = tv.getRight() + vGroup.getLeft() + 1.
			for (int k = 0; k < vGroup.getChildCount(); k++) {
				if (vGroup.getChildAt(k) instanceof TextView) {
					TextView tv = (TextView) (vGroup.getChildAt(k));
					badgetTop = tv.getTop() - h;
					badgetLeft = tv.getRight() + vGroup.getLeft() + h/8;
				}
			}

			tvBadget.setText(String.valueOf(badget_news));
			
			// The badge container takes the tab widget's height and is positioned by padding
			// rather than by layout rules.
			vBadget.getLayoutParams().height = _tab_host.getTabWidget().getHeight();
			vBadget.setPadding(badgetLeft, badgetTop, 0, 0);
			vBadget.setVisibility(View.VISIBLE);
		} else {
			vBadget.setVisibility(View.GONE);
		}

		// Also pushes the new data into the news activity when it is the current tab; each update
		// runs only if its own field is set.
		if (_tab_host.getCurrentTab() == 3) {
			String tag = _tab_host.getCurrentTabTag();
			Activity act = this.getLocalActivityManager()
					.getActivity(tag);
			if (act != null) {
				if (appCtx.upgrade_msg != null) {
					((BooknewsActivity) act).addUpgradeMsg();
				}
				if (appCtx.u_id != null) {
					((BooknewsActivity) act).updateLoginInfo();
				}
				if (appCtx.u_sms > 0) {
					((BooknewsActivity) act).updateSMS();
				}
			}
		}
	}

	/**
	 * Gives an indicator the tab_indicator background, removes its side margins and turns its
	 * label grey.
	 */
	private void setTabStyle(int index) {
		ViewGroup vGroup = (ViewGroup) (_tab_host.getTabWidget()
				.getChildAt(index));
		vGroup.setBackgroundResource(R.drawable.tab_indicator);
		((ViewGroup.MarginLayoutParams) vGroup.getLayoutParams()).leftMargin = 0;
		((ViewGroup.MarginLayoutParams) vGroup.getLayoutParams()).rightMargin = 0;
		for (int k = 0; k < vGroup.getChildCount(); k++) {
			if (vGroup.getChildAt(k) instanceof TextView) {
				TextView tv = (TextView) (vGroup.getChildAt(k));
				tv.setTextColor(0xFF808080);
			}
		}
	}

	private void checkLicense() {
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		AESObfuscator obfuscator = new AESObfuscator(SALT, getPackageName(),
				deviceId);
		ServerManagedPolicy policy = new ServerManagedPolicy(this, obfuscator);
		try {
			// Created on the calling thread, so the runnable posted by alert runs on that thread.
			mHandler = new Handler();
			LicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			mChecker = new LicenseChecker(this, policy,
					"YOUR_LICENSE_PUBLIC_KEY");

			// checkAccess answers asynchronously through the callback; an exception while setting
			// up is only logged and no check takes place.
			mChecker.checkAccess(mLicenseCheckerCallback);
		} catch (Exception e) {
			AppUtils.log("Check license error:" + e.toString());
		}
	}

	/**
	 * Every callback returns early once the activity is finishing; allow only logs, while
	 * dontAllow and applicationError both schedule alert.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow(int reason) {
			if (isFinishing()) {
				return;
			}
			AppUtils.log("License check passed");
		}

		public void dontAllow(int reason) {
			if (isFinishing()) {
				return;
			}
			AppUtils.log("License checked:" + reason);
			alert();
		}

		public void applicationError(int errorCode) {
			if (isFinishing()) {
				return;
			}
			alert();
			AppUtils.log("License checker error:" + errorCode);
		}

		private void alert() {
			// After 5 seconds: marks the app unlicensed, then shows the dialog now if there is no
			// current child or it has focus; otherwise relaunches this activity with CLEAR_TOP and
			// SINGLE_TOP to bring it forward, and onResume shows the dialog because isUnlicensed
			// is set.
			monitor = new Runnable() {
				public void run() {
					isUnlicensed = true;
					Activity act = getCurrentActivity();
					if (act == null || act.hasWindowFocus()) {
						showLicenseDialog();
					} else{
						Intent it = new Intent(MyTabActivity.this, MyTabActivity.class);
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(it);
					}
				}
			};
			mHandler.postDelayed(monitor, 5000);
		}
	}
	
	private void showLicenseDialog(){
		// The close button, cancel and dismiss all finish the activity, so the dialog cannot be
		// left with the app still open.
		new AlertDialog.Builder(MyTabActivity.this)
		.setTitle(_res.getString(R.string.info_title))
		.setMessage(_res.getString(R.string.info_unlicensed))
		.setNegativeButton(_res.getString(R.string.btn_close),
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which){
		            finish();
		        }
		    }
		)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		})
		.create().show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the checker and drops a pending license runnable so neither acts after
		// destruction.
		if (mChecker != null) {
			mChecker.onDestroy();
		}
		if (mHandler != null && monitor != null) {
			mHandler.removeCallbacks(monitor);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		MyApp appCtx = (MyApp) this.getApplicationContext();
		// tmp_msg_found is consumed here once, and the badge is refreshed before the activity
		// resumes.
		if (appCtx.tmp_msg_found) {
			this.refreshNewsBadget();
			appCtx.tmp_msg_found = false;
		}
		super.onResume();
		// The license dialog takes priority over the start-up message; posting it lets onResume
		// return first.
		if (isUnlicensed && mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					showLicenseDialog();
				}
			});
		} else if (_init_msg != null) {
			AppUtils.showErrorDialog(MyTabActivity.this, _init_msg);
			_init_msg = null;
		}
	}
	
	/**
	 * Scans /etc/hosts for a line that contains admob.com and does not start with # after
	 * trimming; a read error is logged and leaves the result false.
	 */
	private static boolean isAdBlocked(){
		boolean result = false;
		BufferedReader in = null;
		String line;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			while ((line = in.readLine()) != null) {
				if ((line.contains("admob.com")) && !line.trim().startsWith("#")) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			AppUtils.log(e.toString());
		}finally{
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				AppUtils.log(e.toString());
			}
		}
		return result;
	}
	
	/**
	 * Returns true only when an UpgradeTask was started. A rating counter is raised on each call
	 * up to 30; from 30 to 39 the prompt is shown on every call, returns early and skips the
	 * ad-block check. "Rate" and "never" set the counter to 99 (no more prompts), "skip" resets it
	 * to 0, and closing the dialog any other way leaves it unchanged.
	 */
	public static boolean doUpgrade(final Activity act) {
		boolean result = false;

		SharedPreferences prefs = MyApp.getSharedPreferences();
		String upgdate = prefs.getString("upgdate", null);
		String today = AppUtils.getCurrentDateStr();
		// upgdate is written only after a successful upgrade, so a failed fetch is retried on the
		// next call the same day.
		if (upgdate == null || !upgdate.equals(today)) {
			String newsid = prefs.getString("newsid", null);
			// Missing or empty ids are sent as "0".
			if (newsid == null || newsid.length() == 0) {
				newsid = "0";
			}
			String searchid = prefs.getString("searchid", null);
			if (searchid == null || searchid.length() == 0) {
				searchid = "0";
			}

			UpgradeTask task = new UpgradeTask(act);
			task.execute(newsid, searchid);
			result = true;
		}
		
		int score_count = prefs.getInt("score_count", 0);
		if (score_count <30) {
			score_count += 1;
			SharedPreferences.Editor data = prefs.edit();
			data.putInt("score_count", score_count);
			data.commit();
		} else if (score_count < 40) {
			Resources res = act.getResources();
			String info = res.getString(R.string.tip_score1);
			Display d = act.getWindowManager().getDefaultDisplay();
			// Tablets and landscape displays get a line break between the two tip parts.
			if (MyApp.is_tablet || d.getWidth() > d.getHeight()) {
				info += "\n";
			}
			info += res.getString(R.string.tip_score2);
			
			Dialog dialog = new AlertDialog.Builder(act)
				.setTitle(res.getString(R.string.info_title))
				.setMessage(info)
				.setPositiveButton(res.getString(R.string.btn_gotoscore),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The market id is the Java package name of AppUtils.
							String pname = AppUtils.class.getPackage().getName();
							Uri u = Uri.parse("market://details?id="+pname);
							Intent it = new Intent(Intent.ACTION_VIEW, u);
							act.startActivity(it);
							SharedPreferences prefs = MyApp.getSharedPreferences();
							SharedPreferences.Editor data = prefs.edit();
							data.putInt("score_count", 99);
							data.commit();
						}
					}
				)
				.setNeutralButton(res.getString(R.string.btn_skipscore),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = MyApp.getSharedPreferences();
							SharedPreferences.Editor data = prefs.edit();
							data.putInt("score_count", 0);
							data.commit();
						}
					}
				)
				.setNegativeButton(res.getString(R.string.btn_notscore),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = MyApp.getSharedPreferences();
							SharedPreferences.Editor data = prefs.edit();
							data.putInt("score_count", 99);
							data.commit();
						}
					})
				.create();
			dialog.show();
			return result;
		}

		// Reached only when the rating prompt was not shown.
		if (isAdBlocked()) {
			((MyApp) act.getApplicationContext())
					.saveStats("_AD_admob_blocked_");
		}

		return result;
	}

	/**
	 * Starts a login only when autologin parses as true and both userid and pwd are non-empty; any
	 * other case does nothing.
	 */
	public static void doAutoLogin(Activity act) {
		SharedPreferences prefs = MyApp.getSharedPreferences();
		String autologin = prefs.getString("autologin", null);
		if (autologin != null && autologin.length() > 0) {
			if (Boolean.parseBoolean(autologin)) {
				String userID = prefs.getString("userid", null);
				if (userID != null && userID.length() > 0) {
					String pwd = prefs.getString("pwd", null);
					if (pwd != null && pwd.length() > 0) {
						BaseActivity.LoginTask task = new BaseActivity.LoginTask(
								act);
						task.setAutorun(true);
						task.execute(userID, pwd, "true");
					}
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// If online bookmarks changed while logged in, ACTION_DOWN starts the save and both down
		// and up are consumed, so the default back handling never finishes the activity;
		// SaveTaskMonitor does. Otherwise app data is cleared on ACTION_UP before the default
		// handling runs.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			MyApp appCtx = (MyApp) this.getApplicationContext();
			if (appCtx.isOnlineModified && appCtx.u_id != null) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Save online bookmarks
					SaveTaskMonitor monitor = new SaveTaskMonitor();
					monitor.execute((String[]) null);
				}
				result = true;
			} else {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					appCtx.clearData();
					AppUtils.log("Wisbook exit normally");
				}
				result = super.dispatchKeyEvent(event);
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Measured once: the top of the visible display frame is taken as the status bar height
		// and kept in a static.
		if (MyApp.title_height == 0) {
			Rect rectgle = new Rect();
			Window win = getWindow();
			win.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			MyApp.title_height = rectgle.top; //statusBarHeight
		}

		int currentIndex = -1;
		
		MyApp appCtx = (MyApp) MyTabActivity.this.getApplicationContext();
		// Priority: a pending bookroom request selects tab 1, otherwise the first focus selects
		// tab 0; a VIEW intent with data then overrides to tab 1. -1 leaves the current tab alone.
		if (appCtx.tmp_bookroom_showing) {
			appCtx.tmp_bookroom_showing = false;
			currentIndex = 1;
			_isInitialized = true;
		} else if (!_isInitialized) {
			currentIndex = 0;
			_isInitialized = true;
		}
		
		Intent it = getIntent();
		String action = it.getAction();
		// Reset on every focus change; clearing the intent's data keeps later focus events from
		// handling the same request again. A URI with no path leaves the tab choice unchanged.
		appCtx.tmp_action_data = null;
		if (Intent.ACTION_VIEW.equals(action) && it.getData() != null) {
			appCtx.tmp_action_data = it.getData().getPath();
			it.setData(null);
			if (appCtx.tmp_action_data != null) {
				currentIndex = 1;
			}
		}
		
		if (currentIndex >= 0) {
			_tab_host.setCurrentTab(currentIndex);
		}
	}
	
	/**
	 * Same extraction for another activity; here the action is cleared as well as the data.
	 */
	public static void checkActionData(Activity act, MyApp appCtx) {
		appCtx.tmp_action_data = null;
		Intent it = act.getIntent();
		String action = it.getAction();
		if (Intent.ACTION_VIEW.equals(action) && it.getData() != null) {
			appCtx.tmp_action_data = it.getData().getPath();
			it.setData(null);
			it.setAction(null);
		}
	}
	
	/**
	 * Holds the activity that started it. Params are newsid and searchid; the result is "OK" on
	 * success, otherwise the server's result attribute or an exception message.
	 */
	private static class UpgradeTask extends AsyncTask<String, Integer, String> {
		private String message = null;
		private Activity act = null;
		
		public UpgradeTask(Activity act) {
			this.act = act;
		}
		
		protected void onPreExecute() {
		}
		
		protected String doInBackground(String... params) {
			String result = null;

			try {
				String url = "/wisbook/delivery_m.jsp";

				ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("act", "upg"));
				nameValuePairs.add(new BasicNameValuePair("nid", params[0]));
				nameValuePairs.add(new BasicNameValuePair("sid", params[1]));
				MyApp appCtx = (MyApp) this.act.getApplicationContext();
				// Stats are joined with "||"; a leading separator, as produced when the first
				// entry is empty, is cut off.
				String tmpStr = AppUtils.join(appCtx.stats, "||");
				if (tmpStr.indexOf("||") == 0) {
					tmpStr = tmpStr.substring(2);
				}
				nameValuePairs.add(new BasicNameValuePair("sta", tmpStr));

				MyHttpClient httpClient = MyHttpClient.getInstance();
				String xmlStr = null;

				boolean isSecondHost = false;
				// Tries the relative URL, then MyApp.web_src + delivery_m.jsp once; if both fail,
				// xmlStr stays null and result holds the last exception message.
				do {
					try {
						xmlStr = httpClient.getContent(url, nameValuePairs, this.act.getResources());
						break;
					} catch (Exception e) {
						result = e.getMessage();
					}
					if (!isSecondHost) {
						url = MyApp.web_src + "delivery_m.jsp";
						isSecondHost = true;
					} else {
						break;
					}
				} while (true);

				Element response = null;
				if (xmlStr != null && xmlStr.length() > 0) {
					response = XMLUtils.parseXMLStr(xmlStr, "UTF-8");
				}

				if (response != null) {
					result = response.getAttribute("result");
					// All settings go into one editor that is committed at the end, so they are
					// stored together; any exception on the way skips the commit and becomes the
					// result.
					if (result.equals("OK")) {
						message = XMLUtils.getSubElementText(response, "msg");
						if (message.length() > 0) {
							message = AppUtils.toLocaleStr(message, "GBK");
							appCtx.upgrade_msg = message;
						}

						Element elem = XMLUtils.getSubElement(response, "wisbook");
						String host = elem.getAttribute("host");
						SharedPreferences.Editor data = appCtx.beginPrefEditor();
						if (host != null && host.length() > 0) {
							if (!MyApp.web_host.equalsIgnoreCase(host)) {
								MyApp.web_host = host;
								appCtx.setPreference("web_host", host, data);
							}
						}
						
						elem = XMLUtils.getSubElement(response, "admob");
						String ad_keywords = elem.getAttribute("keys");
						if (ad_keywords != null && ad_keywords.length() > 0) {
							appCtx.setPreference("ad_keywords", ad_keywords, data);
						}
						String ad_book = elem.getAttribute("book");
						if (ad_book != null && ad_book.length() > 0) {
							appCtx.setPreference("ad_book", ad_book, data);
						}
						String ad_forum = elem.getAttribute("forum");
						if (ad_forum != null && ad_forum.length() > 0) {
							appCtx.setPreference("ad_forum", ad_forum, data);
						}

						elem = XMLUtils.getSubElement(response, "tcpagent");
						String ios = elem.getAttribute("ios");
						if (ios != null && ios.length() > 0) {
							appCtx.setPreference("tcp_ios", ios, data);
						}
						String android = elem.getAttribute("android");
						if (android != null && android.length() > 0) {
							appCtx.setPreference("tcp_android", android, data);
						}
						String mac = elem.getAttribute("mac");
						if (mac != null && mac.length() > 0) {
							appCtx.setPreference("tcp_mac", mac, data);
						}
						String win = elem.getAttribute("win");
						if (win != null && win.length() > 0) {
							appCtx.setPreference("tcp_win", win, data);
						}
						
						// Marks today as done for doUpgrade's once-a-day check.
						String today = AppUtils.getCurrentDateStr();
						data.putString("upgdate", today);

						// The stats were sent with this request, so both the memory list and the
						// stored copy are dropped once the server answers OK.
						appCtx.stats.clear();
						data.remove("stats");

						// The channels and searches blocks are cut from the raw text: from the
						// opening tag through the 11-character closing tag, prefixed with an XML
						// declaration. Blocks shorter than 40 characters are ignored. The first
						// id=" after the tag gives the id: for <channels id="12">, the value
						// starts at p3 + 4, p4 finds the closing quote, and "12" is stored.
						// Searching from p3 + 5 skips an empty value.
						int p1, p2, p3, p4;
						String m;
						p1 = xmlStr.indexOf("<channels");
						if (p1 > 0) {
							p2 = xmlStr.indexOf("</channels>", p1);
							if (p2 > p1 + 40) {
								m = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
										+ xmlStr
												.substring(p1, p2 + 11);
								data.putString("channels", m);
								p3 = xmlStr.indexOf("id=\"", p1);
								if (p3 > 0) {
									p4 = xmlStr.indexOf("\"", p3+5);
									if (p4 > p3) {
										m = xmlStr.substring(p3+4, p4);
										data.putString("newsid", m);
									}
								}
							}
						}
						p1 = xmlStr.indexOf("<searches");
						if (p1 > 0) {
							p2 = xmlStr.indexOf("</searches>", p1);
							if (p2 > p1 + 40) {
								m = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
										+ xmlStr
												.substring(p1, p2 + 11);
								data.putString("searches", m);
								p3 = xmlStr.indexOf("id=\"", p1);
								if (p3 > 0) {
									p4 = xmlStr.indexOf("\"", p3+5);
									if (p4 > p3) {
										m = xmlStr.substring(p3+4, p4);
										data.putString("searchid", m);
									}
								}
							}
						}

						data.commit();
						appCtx.saveProps();
					}
				}

			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;		
		}
		
		protected void onPostExecute(String result) {
			// Only on OK: if the activity sits inside this tab host, channels are refreshed and
			// the badge too when a message arrived; auto-login then follows. Any non-null result
			// is logged.
			if (result != null && result.equals("OK")) {
				if (this.act.getParent() != null) {
					((MyTabActivity) this.act.getParent())
							.refreshChannels();
					if (message != null && message.length() > 0) {
						((MyTabActivity) this.act.getParent())
								.refreshNewsBadget();
					}
				}
				// Auto login
				MyTabActivity.doAutoLogin(this.act);
			}
			if (result != null){
				AppUtils.log("Upgrading:"+result);
			}
		}
	}
	
	/**
	 * onPreExecute starts SaveBookmarksTask on the UI thread; the background loop polls its status
	 * every second and gives up after six sleeps. The activity is then finished whether or not the
	 * save completed.
	 */
	private class SaveTaskMonitor extends AsyncTask<String, Integer, String> {
		private SaveBookmarksTask task = null;

		protected void onPreExecute() {
			task = new SaveBookmarksTask();
			task.execute((String[]) null);
		}

		protected String doInBackground(String... params) {
			int count = 0;
			try {
				while (true) {
					if (task.getStatus() == Status.FINISHED) {
						break;
					}
					Thread.sleep(1000);
					count++;
					if (count > 5) {
						break;
					}
				}
			} catch (Exception ex) {
			}
			return null;
		}

		protected void onPostExecute(String result) {
			MyApp appCtx = (MyApp) MyTabActivity.this.getApplicationContext();
			appCtx.clearData();
			// Cancels a save that is still running before finishing.
			task.cancel(true);
			MyTabActivity.this.finish();
			AppUtils.log("Wisbook exit.");
		}
	}

	/**
	 * Posts the lgt action with the stored credentials, ltime and the bookmark parameters; the
	 * result is "OK", the server's message text, or an exception message.
	 */
	private class SaveBookmarksTask extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			_progressDialog = ProgressDialog.show(MyTabActivity.this, null,
					_res.getString(R.string.info_saving) + "...", true);
		}

		protected String doInBackground(String... params) {
			String result = null;

			try {
				String url = "/wisbook/delivery_m.jsp";
				MyApp appCtx = (MyApp) MyTabActivity.this.getApplicationContext();

				ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("act", "lgt"));
				nameValuePairs.add(new BasicNameValuePair("userID", appCtx
						.u_id));
				nameValuePairs.add(new BasicNameValuePair("pwd", appCtx
						.u_pwd));
				nameValuePairs.add(new BasicNameValuePair("cookietime", "0"));

				// Replaces the ltime entry inside u_style with the current u_ltime. Example:
				// u_style "a=1&ltime=5" and u_ltime 9 give "a=1&ltime=9", if getParamValue returns
				// "5". A null u_style sends just "ltime=9".
				String ltime = "ltime=" + String.valueOf(appCtx.u_ltime);
				if (appCtx.u_style != null) {
					String value = AppUtils.getParamValue(appCtx.u_style, "ltime");
					ltime = appCtx.u_style.replace("ltime=" + value, ltime);
				}
				nameValuePairs.add(new BasicNameValuePair("stl", ltime));

				nameValuePairs.add(new BasicNameValuePair("ltime", String
						.valueOf(appCtx.u_ltime)));
				appCtx.getBookmarkParams(nameValuePairs);

				MyHttpClient httpClient = MyHttpClient.getInstance();
				Element response = httpClient.post(url, nameValuePairs,
						_res);

				if (response != null) {
					result = response.getAttribute("result");
					if (!result.equals("OK")) {
						String m = XMLUtils.getSubElementText(response, "msg");
						m = AppUtils.toLocaleStr(m, "GBK");
						result = m;
					}
				}

			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		protected void onPostExecute(String result) {
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
			// A null result, meaning no response, shows nothing; any other non-OK text is shown as
			// a toast.
			if (result != null && !result.equals("OK")) {
				Toast.makeText(MyTabActivity.this, result, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
