package com.alvero.mobile.wisbook.book;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import java.util.ArrayList;

/**
 * The reading screen: lays out the chapter text into pages and shows them.
 */
public class ChapterActivity extends AppActivity implements View.OnTouchListener, CurlView.CurlObserver,
		SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {
	/**
	 * Chapter index sentinel; see resetChapter and setPageText.
	 */
	private static final int SEARCH_INDEX = 1999;
	private static final String TYPEFACE_NORMAL = "Sans-Serif";
	private static final float FONTSIZE_NORMAL = 17;
	private static final float LINESPACE_NORMAL = 1.3f;
	private static final int PAGESPACE_MIN = 7;
	private static final int PAGE_INFO_BAR = 9;

	private static final int OPTION_CLICK_UPDOWN = 0;
	private static final int OPTION_CLICK_LEFTRIGHT = 1;
	private static final int OPTION_PAGE_ANIM = 2;
	private static final int OPTION_FULLSCREEN = 3;
	private static final int OPTION_HEADLINE = 4;
	private static final int OPTION_TWOPAGES = 5;
	private static final int OPTION_FASTPAGE = 6;

	private static final int THEME_BLACK = 1;

	private static final int TEXT_COLOR_DEFAULT = 2;
	/**
	 * Both arrays hold five alpha levels of one color, from most to least opaque.
	 * TEXT_COLOR_DEFAULT (2) picks the middle one.
	 */
	private static final int[] TEXT_COLOR_BLACKS = {0xEE000000, 0xCC000000, 0xBB000000,
			0xAA000000, 0x99000000};
	private static final int[] TEXT_COLOR_WHITES = {0xDDFFFFFF, 0xBBFFFFFF, 0xAAFFFFFF,
			0x99FFFFFF, 0x88FFFFFF};

	/**
	 * Ids are wrapped in commas so a search for ",<id>," matches whole ids only; ",1," does not
	 * match 11.
	 */
	private static final String BLACK_THEMES = ",1,3,6,7,8,11,14,15,";

	// messages
	private static final int MSG_SHOW_PAGE = 1;
	private static final int MSG_RESET_CHAPTER = 2;
	private static final int MSG_CURL_PAGE_SET = 3;
	private static final int MSG_CURL_RESET = 4;
	private static final int MSG_CURL_CANCEL = 5;
	private static final int MSG_CURL_BEGIN = 6;
	private static final int MSG_DISPLAY_AD = 7;
	private static final int MSG_SCREEN_OFF = 9;
	private static final int MSG_NOT_BUSY = 10;
	private static final int MSG_NOT_DRAWING = 11;
	private static final int MSG_TIME_OUT = 12;
	private static final int MSG_PLAY_NEXT_CHUNK = 13;

	// dialogs
	private static final int DIALOG_THEME = 1;
	private static final int DIALOG_FONT = 2;
	private static final int DIALOG_SPACE = 3;
	private static final int DIALOG_OTHERS = 4;
	private static final int DIALOG_TYPEFACE = 5;
	private static final int DIALOG_TEXTCOLOR = 6;
	private static final int DIALOG_LOGIN = 7;
	private static final int DIALOG_COPYACTION = 8;
	private static final int DIALOG_DICT_LIST = 9;
	private static final int DIALOG_DICT_CONFIG = 10;
	private static final int DIALOG_SETTING = 11;
	private static final int DIALOG_BRIGHTNESS = 12;
	private static final int DIALOG_TIPS = 13;
	private static final int DIALOG_SAVEIMAGE = 15;
	private static final int DIALOG_ANNOTATION = 16;
	private static final int DIALOG_MODIFY = 17;
	private static final int DIALOG_MENU = 21;
	private static final int DIALOG_MORE = 22;

	// handlers
	private static final int HANDLE_LEFT = 1001;
	private static final int HANDLE_RIGHT = 1002;

	// popup menu items
	private static final int MENU_ITEM_COPY = 1;
	private static final int MENU_ITEM_NOTE = 2;
	private static final int MENU_ITEM_DICTIONARY = 3;
	private static final int MENU_ITEM_SPEECH = 4;
	private static final int MENU_ITEM_EDIT = 5;
	private static final int MENU_ITEM_HIGHLIGHT = 6;
	private static final int MENU_ITEM_ANNOTATION = 7;
	private static final int MENU_ITEM_MODIFY = 8;
	private static final int MENU_ITEM_BACKWARD = 11;
	private static final int MENU_ITEM_PAUSE = 12;
	private static final int MENU_ITEM_FORWARD = 13;

	// UI views
	private Resources _res;
	private float _scaledDensity;
	private ProgressDialog _progressDialog = null;
	private SharedPreferences _prefs = null;
	private TextView _tvPageInfo_top;
	private ChapterView _txtChapter;
	private EditText _txtPage1;
	private EditText _txtPage2 = null;
	private ViewGroup _vPage;
	private int _goto_fast = 0;
	private Runnable _fastPlayer = null;
	private TextView _tvReview = null;
	private AdView _vAd = null;
	private TextView _tvPageNo1 = null;
	private TextView _tvPageNo2 = null;
	private TextView _tvHeadline1 = null;
	private TextView _tvHeadline2 = null;
	private GestureDetector mGestureDetector = null;

	private String _storeID = null;
	private String _chapterID = null;
	private String _chapterTitle = null;
	private String _bookName = null;
	private String _bookID = null;
	private int _index = 0;
	private int _mark = -1;

	// page layout
	private float _tmp_fontsize = 0;
	private float _tmp_linespace = 0;
	private String _tmp_fontname = null;
	private int _tmp_pagespace = 0;
	private int _tmp_themeID = 0;
	private int _themeID = -1;
	private int _textcolor = TEXT_COLOR_DEFAULT;
	private boolean _tmp_is_night = false;
	private boolean _tmp_is_clicked = false;

	// page options
	private boolean[] _options = {false, true, true, true, true, true, true};
	private boolean[] _tmp_options = {false, true, true, true, true, true, true};

	private boolean _isFinishing = false;
	private boolean _isErrorPage = false;
	private boolean _isKeepScreenOn = false;
	private boolean _isEditing = false;

	private boolean _isMoved = false;
	private boolean _isMenuShowing = false;
	private boolean _tmp_is_busy = false;
	private boolean _tmp_is_resumed = false;
	private boolean _tmp_is_drawing = false;
	private boolean _tmp_is_setting = false;

	private ColorStateList _linkColors = null;

	private Dialog _tmp_dialog = null;
	private Dialog _tmp_popmenu = null;
	private String _copy_str = null;

	private int _padding = 0;
	private int _padding_bottom_px = 0;
	private int _padding_right_px = 0;
	private int _padding_top_offset = 0;
	private int _padding_review = 0;
	private int _padding_pageno = 0;

	private int _edit_offset_1 = 0;
	private int _edit_offset_2 = 0;
	private int _edit_length = 0;

	private PopupWindow _title_win = null;

	// column
	private boolean _isWideScreen = false;
	private int _pageMode = 1;
	private int _selectedPage = -1;

	private View _vTouched = null;

	// curled view
	private CurlView _vCurl = null;

	private Bitmap _bgCurl = null;
	private Bitmap _bgFlippedCurl = null;
	private Bitmap _bgHeader = null;

	private Bitmap _bmpCurlPage = null;
	private Bitmap _bmpCurlLeft = null;
	private Bitmap _bmpCurlRight = null;
	private Bitmap _bmpCurlBack = null;

	private boolean _tmp_is_curl_paused = false;
	private boolean _tmp_is_act_paused = false;
	private boolean _is_bg_curl_ready = false;
	private boolean _is_bg_header_ready = false;
	private boolean _is_bmp_page_ready = false;
	private boolean _is_bmp_page_dirty = false;
	private int _bmp_page_no = 0;
	private int _bmp_back_page_no = 0;

	private int _curl_top_margin = 0;
	private boolean _is_tip_shown = false;

	private boolean _is_setting_showing = false;
	private boolean _is_more_showing = false;

	// zoom
	private View _vZoom = null;
	private boolean _isZooming = false;
	private ZoomListener _zoomListener = null;
	private ImageView _zoom_image = null;
	private float _zoom_old_dist = 0;
	private String _tmp_image_url = null;

	// for edit menu
	private LinearLayout _edit_menu = null;
	private LinearLayout _modify_menu = null;
	private LinearLayout _speech_menu = null;
	private boolean _is_edit_menu_showing = false;

	// for speech services
	private int _speech_caret = -1;
	private boolean _is_keep_speaking = false;

	// for handles
	private ImageView _handle_left = null;
	private ImageView _handle_right = null;
	private int _handle_event_x = 0;
	private int _handle_event_y = 0;
	private int _handle_margin_left = 0;
	private int _handle_margin_top = 0;

	// for local dict
	private ArrayList<MyListAdapter.ItemVO> local_dict_items = null;

	private SpeechService _speechTask = null;

	// for brightness
	private float _sys_brightness = 0;
	private boolean _is_auto_brightness = false;

	// handler
	private Handler _handler = new MyHandler(this);
	/**
	 * 10dp converted to pixels, rounded.
	 */
	final float PINCH_MIN_DIST = 10 * MyApp.scale + 0.5f;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The text is handed over before initTTS, so it is in place when onInit is called back
			// on this activity.
			_speechTask = ((SpeechService.LocalBinder) service).getService();
			_speechTask.setSpeechText(_copy_str);
			_speechTask.initTTS(ChapterActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_speechTask = null;
		}
	};

	private void showPageText() {
		// This is the usable text height inside the padding. Pages are cut to this height, so it
		// must be measured after layout and before setPageText.
		int pageHeight = _txtPage1.getBottom() - _txtPage1.getTop()
				- _txtPage1.getPaddingBottom() - _txtPage1.getPaddingTop();
		_txtChapter.calcPageNoAndRows(pageHeight);

		setPageText(false);

		if (_progressDialog != null) {
			if (_progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		}
	}

	// keeps the screen on and schedules turning that off again
	private void setKeepScreenOn() {
		if (!_isKeepScreenOn) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			_isKeepScreenOn = true;
		}

		// Each new page restarts the countdown: 600000 ms (10 min) on tablets, 300000 ms (5 min)
		// otherwise.
		_handler.removeMessages(MSG_SCREEN_OFF);
		if (MyApp.is_tablet) {
			_handler.sendEmptyMessageDelayed(MSG_SCREEN_OFF, 600000);
		} else {
			_handler.sendEmptyMessageDelayed(MSG_SCREEN_OFF, 300000);
		}
	}

	private void resetChapter(CharSequence content) {
		_txtChapter.isRefreshing = true;
		_txtChapter.setText(content);
		// Values at or above SEARCH_INDEX keep the index as is. Anything lower is replaced by the
		// app's current chapter index.
		if (_index < SEARCH_INDEX) {
			MyApp appCtx = (MyApp) getApplicationContext();
			_index = appCtx.chapterIndex;
		}
	}

	public void refreshChapter() {
		setTextStyle();
		refreshPage();
	}

	public void refreshPage() {
		_handler.sendEmptyMessage(MSG_SHOW_PAGE);
	}

	// extra top padding, leaving room for the headline when it is shown
	private void setPaddingTopOffset() {
		if (_options[OPTION_HEADLINE]) {
			if (MyApp.softScale > 1) {
				// The top offset reserves room for the headline. It is rounded to whole pixels by
				// adding 0.5 before the cast. For example, scale 2 without headline on a phone
				// gives 2*1.5+0.5 = 3.5, which becomes 3px.
				_padding_top_offset = (int) (15 * MyApp.scale + 0.5f);
			} else {
				_padding_top_offset = (int) (20 * MyApp.scale + 0.5f);
			}
		} else {
			if (MyApp.is_tablet) {
				_padding_top_offset = 0;
			} else {
				_padding_top_offset = (int) (MyApp.scale * 1.5 + 0.5);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.chapter);

		_res = getResources();
		_prefs = MyApp.getSharedPreferences();

		_scaledDensity = _res.getDisplayMetrics().scaledDensity;

		_txtPage1 = (EditText) findViewById(R.id.txtPage1);
		_txtPage1.setOnTouchListener(this);
		_padding = _txtPage1.getPaddingTop();
		// These two values record how much smaller the layout's bottom and right padding are than
		// its top padding. They must be read here, before setPagePadding overwrites the padding,
		// because every later padding keeps these same differences.
		_padding_bottom_px = _padding - _txtPage1.getPaddingBottom();
		_padding_right_px = _padding - _txtPage1.getPaddingRight();

		getPageOptions();
		setPaddingTopOffset();

		Display d = getWindowManager().getDefaultDisplay();
		// Wide means more than 500dp across and in landscape (width at least height).
		if (MyApp.getDPsFromPixels(d.getWidth()) > 500 && d.getWidth() >= d.getHeight()) {
			_isWideScreen = true;
		} else {
			_isWideScreen = false;
		}

		_txtChapter = new ChapterView(this);
		_txtChapter.setFocusable(false);
		setPageMode();
		_vPage = (ViewGroup) findViewById(R.id.viewPage);
		_vPage.addView(_txtChapter);

		setPageTheme(_prefs);
		setTextStyle();

		if (MyApp.title_height > 0) {
			_curl_top_margin = 1;
		}
		initCurlView();

		Intent it = getIntent();
		_storeID = it.getStringExtra("store");
		_chapterID = it.getStringExtra("id");
		_chapterTitle = it.getStringExtra("title");
		_index = it.getIntExtra("index", -1);
		_bookName = it.getStringExtra("bookName");
		// _storeID must be non-null here or equals throws. For "lc" no bookID is read and it stays
		// null.
		if (!_storeID.equals("lc")) {
			_bookID = it.getStringExtra("bookID");
		}

		_isErrorPage = false;

		mGestureDetector = new GestureDetector(new MySimpleGesture());

		if (MyApp.title_height > 0) {
			if (_options[OPTION_FULLSCREEN]) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		_isMenuShowing = false;

		WindowManager.LayoutParams wl = getWindow().getAttributes();
		_sys_brightness = wl.screenBrightness;
		_is_auto_brightness = _prefs.getBoolean("auto_brightness", false);
		float brightness = _prefs.getFloat("brightness", 0.5f);
		// Any stored value below 0.02 falls back to the window's value. The window default is -1,
		// meaning no override, and that also ends up at 0.02. The result is saved, so this
		// correction only happens once.
		if (brightness < 0.02f) {
			brightness = wl.screenBrightness;
			if (brightness < 0.02f) {
				brightness = 0.02f;
			}
			SharedPreferences.Editor data = _prefs.edit();
			data.putFloat("brightness", brightness);
			data.commit();
		}
		// In auto mode, or when the value already matches, the window attributes are left alone.
		if (!_is_auto_brightness && brightness != wl.screenBrightness) {
			wl.screenBrightness = brightness;
			getWindow().setAttributes(wl);
		}

		try {
			// If the selector cannot be parsed, _linkColors stays null.
			XmlResourceParser rp = getResources().getXml(R.drawable.link_selector);
			_linkColors = ColorStateList.createFromXml(_res, rp);
			rp.close();
		} catch (Exception e) {
		}

		openChapter();
		// 3000000 ms is 50 minutes. showTimeout schedules the same delay again, so the notice
		// repeats.
		_handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 3000000);

	}

	private void showTimeout() {
		AppUtils.showErrorDialog(this, _res.getString(R.string.info_time_out));
		_handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 3000000);
	}

	// one page, or two pages side by side on a wide screen
	private void setPageMode() {
		int w;
		Display d = getWindowManager().getDefaultDisplay();

		// Two-page mode needs both a wide screen and the option. Each page frame then gets half
		// the display width.
		if (_isWideScreen && _options[OPTION_TWOPAGES]) {
			_pageMode = 2;
			w = d.getWidth() / 2;
		} else {
			_pageMode = 1;
			w = d.getWidth();
		}

		View framePage = (View) _txtPage1.getParent();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		framePage.setLayoutParams(lp);

		if (_pageMode == 2) {
			// The second page is looked up and shown only once. Clearing it in single mode makes
			// text style and padding code skip it.
			if (_txtPage2 == null) {
				_txtPage2 = (EditText) findViewById(R.id.txtPage2);
				_txtPage2.setTextColor(_txtPage1.getTextColors());
				_txtPage2.setOnTouchListener(this);
				((View) _txtPage2.getParent()).setVisibility(View.VISIBLE);
				((View) _txtPage2.getParent()).bringToFront();
			}
			if (_vCurl != null) {
				_vCurl.setViewMode(2);
			}
		} else {
			_txtPage2 = null;
			if (_vCurl != null) {
				_vCurl.setViewMode(1);
			}
		}

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				framePage.getLayoutParams().width, ViewGroup.LayoutParams.FILL_PARENT);
		// The chapter view takes the first page frame's width and horizontal padding, so its text
		// width matches one page.
		lp1.addRule(RelativeLayout.BELOW, R.id.framePage1);
		_txtChapter.setLayoutParams(lp1);
		_txtChapter.setPadding(_txtPage1.getPaddingLeft(), 0,
				_txtPage1.getPaddingRight(), 0);
		_txtChapter.setPageMode(_pageMode);

		setPagePadding();
	}

	private void getPageOptions() {
		// click options
		_options[OPTION_CLICK_UPDOWN] = _prefs.getBoolean("click_gotopage", false);

		_options[OPTION_FULLSCREEN] = _prefs.getBoolean("full_screen", true);
		_options[OPTION_HEADLINE] = _prefs.getBoolean("show_headline", true);
		_options[OPTION_TWOPAGES] = _prefs.getBoolean("twopage_mode", true);
		_options[OPTION_FASTPAGE] = _prefs.getBoolean("fast_page", true);
		_options[OPTION_PAGE_ANIM] = _prefs.getBoolean("page_anim", true);

		// Up/down and left/right click paging are exclusive; up/down wins.
		if (_options[OPTION_CLICK_UPDOWN]) {
			_options[OPTION_CLICK_LEFTRIGHT] = false;
		} else {
			_options[OPTION_CLICK_LEFTRIGHT] = _prefs.getBoolean("click_gotopage_lr", true);
		}

		// The headline is only offered on tablets, and full screen only when a title bar height is
		// known.
		if (!MyApp.is_tablet) {
			_options[OPTION_HEADLINE] = false;
		}

		if (MyApp.title_height == 0) {
			_options[OPTION_FULLSCREEN] = false;
		}
	}

	private void setTextStyle() {
		float fontsize = _prefs.getFloat("fontsize", FONTSIZE_NORMAL);
		float fontPixels = getFontSizePixels(fontsize);

		_txtChapter.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPixels);

		_txtPage1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPixels);
		if (_txtPage2 != null) {
			_txtPage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPixels);
		}

		String fontname = _prefs.getString("fontname", TYPEFACE_NORMAL);
		Typeface face = getFontFromName(fontname);
		_txtChapter.setTypeface(face);
		_txtPage1.setTypeface(face);
		if (_txtPage2 != null) {
			_txtPage2.setTypeface(face);
		}

		int pagespace = getPageSpaceFromPref();
		// The margin from preferences replaces the layout's top padding value read in onCreate.
		_padding = MyApp.getPixelsFromDPs(pagespace);
		_txtChapter.setPadding(_padding, 0,
				_padding - _padding_right_px, 0);
		setPagePadding();

		float linespace = _prefs.getFloat("linespace", LINESPACE_NORMAL);
		// The extra spacing grows with the font size. For example, a 20px font with linespace 1.3
		// adds 20*0.3*1.2 = 7.2px per line. It reads the size set on _txtPage1 above, so it must
		// run after setTextSize.
		float add = (float) (_txtPage1.getTextSize() * (linespace - 1) * 1.2);
		_txtChapter.setLineSpacing(add, 1);
		_txtPage1.setLineSpacing(add, 1);
		if (_txtPage2 != null) {
			_txtPage2.setLineSpacing(add, 1);
		}
	}

	// page margin in dp; a default is derived from the screen width and saved on first use
	private int getPageSpaceFromPref() {
		int pagespace = _prefs.getInt("pagespace", -1);
		if (pagespace == -1) {
			Display d = getWindowManager().getDefaultDisplay();
			int w = MyApp.getDPsFromPixels(Math.min(d.getWidth(), d.getHeight()));
			if (_options[OPTION_HEADLINE]) {
				pagespace = w / 15;
			} else {
				pagespace = w / 20;
			}

			// Rounds the margin down to 7 plus a multiple of 3. Java division truncates toward
			// zero, so values under 7 can land below the minimum, which the clamp below fixes. For
			// example, 360dp without headline gives 18, then (11/3)*3+7 = 16; with headline 24
			// gives (17/3)*3+7 = 22; 3 gives -3+7 = 4, which is clamped to 7.
			pagespace = ((pagespace - PAGESPACE_MIN) / 3) * 3 + PAGESPACE_MIN;
			if (pagespace < PAGESPACE_MIN) {
				pagespace = PAGESPACE_MIN;
			}

			SharedPreferences.Editor data = _prefs.edit();
			data.putInt("pagespace", pagespace);
			data.commit();
		}

		return pagespace;
	}

	private void setPagePadding() {
		// Top padding adds the headline offset. Right and bottom keep the layout's differences
		// from the margin.
		_txtPage1.setPadding(_padding,
				_padding_top_offset + _padding,
				_padding - _padding_right_px,
				_padding - _padding_bottom_px);

		if (_txtPage2 != null) {
			_txtPage2.setPadding(_padding, _txtPage1.getPaddingTop(),
					_txtPage1.getPaddingRight(), _txtPage1.getPaddingBottom());
		}

		if (_tvReview != null) {
			((FrameLayout.LayoutParams) _tvReview.getLayoutParams()).topMargin = _padding_review;
		}

		if (_options[OPTION_HEADLINE]) {
			setPageNoPadding();
		}
	}

	/**
	 * Fills the visible page(s) with the text of the current page.
	 *
	 * @param isCurling
	 */
	private void setPageText(boolean isCurling) {
		// Both pages are cleared before new text is set.
		cleanPage(_txtPage1);
		if (_txtPage2 != null) {
			cleanPage(_txtPage2);
		}

		int pageNo = _txtChapter.getPageNo();
		CharSequence c = _txtChapter.getPageText(pageNo);
		// Opened from a search: the intent's "key" is highlighted on every page shown.
		if (_index == SEARCH_INDEX) {
			String key = getIntent().getStringExtra("key");
			_txtPage1.setText(getHighlightText(c, key));
			if (_txtPage2 != null) {
				// The second page always shows the page after the first.
				c = _txtChapter.getPageText(pageNo + 1);
				_txtPage2.setText(getHighlightText(c, key));
			}
		} else {
			_txtPage1.setText(c);
			if (_txtPage2 != null) {
				c = _txtChapter.getPageText(pageNo + 1);
				_txtPage2.setText(c);
			}
		}

		showReview();
		showPageNo();
		setKeepScreenOn();
		// While fast paging is active, each page shown queues the next step after 250 ms. A paused
		// curl only marks its page bitmap stale, so it is redrawn later instead of now.
		if (_fastPlayer != null && _goto_fast != 0) {
			_handler.postDelayed(_fastPlayer, 250);
			if (_tmp_is_curl_paused) {
				_is_bmp_page_dirty = true;
			}
		} else {
			if (_tmp_is_curl_paused) {
				_is_bmp_page_dirty = true;
			} else {
				// The curl bitmap is refreshed 100 ms later, and only when the background is ready
				// and this call does not come from a curl.
				if (_bgCurl != null && _is_bg_curl_ready && !isCurling) {
					_handler.sendEmptyMessageDelayed(MSG_CURL_PAGE_SET, 100);
				}
			}
		}
	}

}
