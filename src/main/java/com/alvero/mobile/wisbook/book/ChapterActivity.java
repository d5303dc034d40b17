/*
 * Shows one chapter of a book as fixed pages, one or two side by side. It lays the whole chapter
 * out in an off-screen ChapterView and copies each page's text into the visible EditText pages.
 * Content comes from the intent, from text cached in MyApp, or from OpenChapterTask, which reads a
 * local file or fetches the chapter from the server; then MSG_RESET_CHAPTER and MSG_SHOW_PAGE on
 * _handler split it into pages. Touch, gesture, key and fast-paging paths all end in gotoNextPage
 * or gotoLastPage, which can hand page bitmaps to a CurlView for an animated turn. Around reading
 * it adds text selection with floating action bars, edits saved back to local files, image zoom
 * and saving, an ad on the last page, and settings dialogs that preview on the pages and write
 * preferences when closed.
 */
package com.alvero.mobile.wisbook.book;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.ThemeListAdapter;
import com.alvero.mobile.wisbook.comm.NotebookActivity;
import com.alvero.mobile.wisbook.curl.CurlView;
import com.alvero.mobile.wisbook.store.ReviewActivity;
import com.alvero.mobile.wisbook.util.XMLUtils;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The reading screen: lays out the chapter text into pages and shows them.
 */
public class ChapterActivity extends AppActivity implements View.OnTouchListener, CurlView.CurlObserver,
		SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {
	/**
	 * When _index equals 1999 the activity shows text handed over by SearchActivity rather than an
	 * entry of MyApp.chapters. Every check of _index < SEARCH_INDEX turns off chapter navigation,
	 * the curl animation, recent-file saving and content caching for that case.
	 */
	private static final int SEARCH_INDEX = 1999;
	/**
	 * Default value of the fontname preference; getFontFromName maps it, and any unknown name, to
	 * Typeface.SANS_SERIF.
	 */
	private static final String TYPEFACE_NORMAL = "Sans-Serif";
	/**
	 * Default size before scaling; getFontSizePixels multiplies it by the scaled density, e.g. 17
	 * at scaledDensity 2.0 gives 34 px, and divides by MyApp.softScale when that exceeds 1.
	 */
	private static final float FONTSIZE_NORMAL = 17;
	/**
	 * Default line-spacing factor; setTextStyle turns a factor into extra pixels as textSize ×
	 * (factor − 1) × 1.2, so 1.0 adds nothing.
	 */
	private static final float LINESPACE_NORMAL = 1.3f;
	/**
	 * Smallest page margin in dp. Margins live on the grid 7 + 3k: getPageSpaceFromPref snaps its
	 * computed default onto it, and the page-space seek bar moves in steps of 3 from here,
	 * progress 0..19 covering 7..64 dp.
	 */
	private static final int PAGESPACE_MIN = 7;
	/**
	 * Id given to the headline and page-number bars; it has the value 9 that cleanPage keeps, so
	 * these bars survive every page change and are reused rather than rebuilt.
	 */
	private static final int PAGE_INFO_BAR = 9;

	/**
	 * Indices into _options and _tmp_options. The two click options choose the tap zones for
	 * paging and are kept mutually exclusive by getPageOptions and by the options dialog.
	 */
	private static final int OPTION_CLICK_UPDOWN = 0;
	private static final int OPTION_CLICK_LEFTRIGHT = 1;
	private static final int OPTION_PAGE_ANIM = 2;
	private static final int OPTION_FULLSCREEN = 3;
	private static final int OPTION_HEADLINE = 4;
	private static final int OPTION_TWOPAGES = 5;
	private static final int OPTION_FASTPAGE = 6;

	/**
	 * setCurlBack paints the one-page back face of this theme flat grey instead of copying the
	 * page background into it.
	 */
	private static final int THEME_BLACK = 1;

	/**
	 * Index used in both color arrays whenever the stored text color index lies outside 0..4.
	 */
	private static final int TEXT_COLOR_DEFAULT = 2;
	/**
	 * Text colors for light themes, black with falling alpha from index 0 to 4; the index is what
	 * the textcolor_black preference stores.
	 */
	private static final int[] TEXT_COLOR_BLACKS = {0xEE000000, 0xCC000000, 0xBB000000,
			0xAA000000, 0x99000000};
	/**
	 * Text colors for dark themes, white with falling alpha; indexed the same way through the
	 * textcolor_white preference.
	 */
	private static final int[] TEXT_COLOR_WHITES = {0xDDFFFFFF, 0xBBFFFFFF, 0xAAFFFFFF,
			0x99FFFFFF, 0x88FFFFFF};

	/**
	 * Ids of dark themes, wrapped in commas so that looking up ",1," cannot match inside ",11," or
	 * ",14,"; a theme listed here takes white text and the textcolor_white preference.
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
	/**
	 * Sent by setKeepScreenOn 5 or 10 minutes after the last page change; MyHandler then clears
	 * FLAG_KEEP_SCREEN_ON so the system may turn the screen off.
	 */
	private static final int MSG_SCREEN_OFF = 9;
	/**
	 * Clears _tmp_is_busy, which blocks gestures for a short time after the menu was closed by a
	 * touch or a pinch ended.
	 */
	private static final int MSG_NOT_BUSY = 10;
	/**
	 * Ends the deferral taken while _tmp_is_drawing was set and reruns onWindowFocusChanged(true).
	 */
	private static final int MSG_NOT_DRAWING = 11;
	/**
	 * Reading-time notice; queued 50 minutes ahead by onCreate, onRestart and each notice itself,
	 * and cancelled in onPause.
	 */
	private static final int MSG_TIME_OUT = 12;
	/**
	 * Carries a speech chunk offset from onPlayNextChunk to playNextChunk so the page turn runs on
	 * the handler's thread.
	 */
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
	/**
	 * View ids of the two selection handles; onTouch routes handle drags by them and cleanPage
	 * never removes views that carry them.
	 */
	private static final int HANDLE_RIGHT = 1002;

	// popup menu items
	private static final int MENU_ITEM_COPY = 1;
	/**
	 * Button ids in the edit, modify and speech bars built by addEditMenu; each bar's click
	 * listener switches on v.getId().
	 */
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
	/**
	 * Font scale from the display metrics, read once in onCreate and used by getFontSizePixels.
	 */
	private float _scaledDensity;
	/**
	 * Loading dialog, created once by OpenChapterTask and reused; showPageText and a failed load
	 * dismiss it.
	 */
	private ProgressDialog _progressDialog = null;
	private SharedPreferences _prefs = null;
	/**
	 * Page counter inside the title popup; onProgressChanged rewrites it while the page seek bar
	 * is dragged.
	 */
	private TextView _tvPageInfo_top;
	/**
	 * Off-screen view holding the whole chapter. It is sized to one page's width, splits the text
	 * into pages and supplies each page's text and start offset; _txtPage1 and _txtPage2 only
	 * display one page each.
	 */
	private ChapterView _txtChapter;
	private EditText _txtPage1;
	/**
	 * Right-hand page, non-null only in two-page mode; most code tests this field for null rather
	 * than reading _pageMode.
	 */
	private EditText _txtPage2 = null;
	private ViewGroup _vPage;
	/**
	 * Fast-paging direction: 1 forward, -1 backward, 0 off. While it is non-zero each setPageText
	 * reposts _fastPlayer 250 ms later, and any touch ends the run through fastStop.
	 */
	private int _goto_fast = 0;
	/**
	 * Runnable created once by fastPlay; each run turns a single page in the direction of
	 * _goto_fast.
	 */
	private Runnable _fastPlayer = null;
	/**
	 * Link view under the last text line of the chapter, rebuilt on each page fill by showReview;
	 * null when the end of the chapter is not on screen.
	 */
	private TextView _tvReview = null;
	/**
	 * Single ad view shared by both page frames; showAd moves it between them, and onPause,
	 * onResume and onDestroy pass the lifecycle on to it.
	 */
	private AdView _vAd = null;
	/**
	 * Page-number and headline bars for each page, created lazily by showPageNo only while
	 * OPTION_HEADLINE is on.
	 */
	private TextView _tvPageNo1 = null;
	private TextView _tvPageNo2 = null;
	private TextView _tvHeadline1 = null;
	private TextView _tvHeadline2 = null;
	private GestureDetector mGestureDetector = null;

	/**
	 * Store code from the intent; "lc" marks a local book read from storage, any other value an
	 * online book whose chapters come from the server.
	 */
	private String _storeID = null;
	/**
	 * Chapter id: a file path for local books, a server id for online ones. It may carry a "*N"
	 * caret suffix until openChapter strips it.
	 */
	private String _chapterID = null;
	private String _chapterTitle = null;
	/**
	 * Book name, used in notes, bookmarks, recent files and the local book folder name.
	 */
	private String _bookName = null;
	/**
	 * Book id; for local books openChapter derives it from a "D" folder in the path and leaves it
	 * null otherwise.
	 */
	private String _bookID = null;
	/**
	 * Position of the chapter in MyApp.chapters; -1 until OpenChapterTask loads the chapter list,
	 * or SEARCH_INDEX for search text.
	 */
	private int _index = 0;
	/**
	 * Caret position parsed from the "*N" suffix of the chapter id, or -1 when there is none.
	 */
	private int _mark = -1;

	// page layout
	private float _tmp_fontsize = 0;
	private float _tmp_linespace = 0;
	private String _tmp_fontname = null;
	private int _tmp_pagespace = 0;
	/**
	 * Theme picked in the theme dialog; its dismiss listener copies it into _themeID.
	 */
	private int _tmp_themeID = 0;
	/**
	 * Theme currently applied; starting at -1 makes the first setPageTheme(prefs) call apply a
	 * theme whatever id it reads.
	 */
	private int _themeID = -1;
	/**
	 * Index into TEXT_COLOR_BLACKS or TEXT_COLOR_WHITES, depending on whether the theme is listed
	 * in BLACK_THEMES.
	 */
	private int _textcolor = TEXT_COLOR_DEFAULT;
	/**
	 * Chooses whether the theme dialog edits nightThemeID or themeID.
	 */
	private boolean _tmp_is_night = false;
	/**
	 * Set when the theme dialog is opened from the settings menu, so onPrepareDialog previews the
	 * stored theme once.
	 */
	private boolean _tmp_is_clicked = false;

	// page options
	private boolean[] _options = {false, true, true, true, true, true, true};
	/**
	 * Working copy edited by the options dialog; onPrepareDialog refreshes it from _options before
	 * each show.
	 */
	private boolean[] _tmp_options = {false, true, true, true, true, true, true};

	/**
	 * Set when the user leaves from the menu. onPause then clears shared chapter data instead of
	 * caching it, and onMenuClosed skips returning to fullscreen.
	 */
	private boolean _isFinishing = false;
	/**
	 * True after OpenChapterTask failed. The menu then offers only a return item, recent files are
	 * not updated and fast paging does nothing.
	 */
	private boolean _isErrorPage = false;
	/**
	 * Whether FLAG_KEEP_SCREEN_ON is set, so setKeepScreenOn sets it only once and MSG_SCREEN_OFF
	 * clears it.
	 */
	private boolean _isKeepScreenOn = false;
	/**
	 * True between a long press and the next release; page touches then extend the selection
	 * instead of turning pages.
	 */
	private boolean _isEditing = false;

	/**
	 * Whether the finger moved during a drag selection.
	 */
	private boolean _isMoved = false;
	/**
	 * True while the bottom options menu is showing; set in its show listener and cleared in
	 * onMenuClosed.
	 */
	private boolean _isMenuShowing = false;
	/**
	 * Blocks taps and flings for a moment, e.g. after a touch closed the options menu or a pinch
	 * ended. MSG_NOT_BUSY clears it, and each blocked gesture pushes that message 500 ms further
	 * out.
	 */
	private boolean _tmp_is_busy = false;
	/**
	 * Set in onResume so the next focus change reapplies fullscreen before anything else.
	 */
	private boolean _tmp_is_resumed = false;
	/**
	 * Set by restoreSettingDialog; while it is true onWindowFocusChanged postpones its work and
	 * retries through MSG_NOT_DRAWING.
	 */
	private boolean _tmp_is_drawing = false;
	/**
	 * True while a sub-dialog was opened from the settings menu. Their dismiss listeners save
	 * values and reopen settings only in that case, and the seek bars preview changes only then.
	 */
	private boolean _tmp_is_setting = false;

	/**
	 * Color states for the link under the last line, loaded from R.drawable.link_selector; null
	 * when loading fails, and showReview then uses a set color.
	 */
	private ColorStateList _linkColors = null;

	/**
	 * Last settings dialog prepared. The typeface and text color lists write into views looked up
	 * in it, and onSaveInstanceState dismisses it.
	 */
	private Dialog _tmp_dialog = null;
	/**
	 * Last typeface or text color list prepared, dismissed in onSaveInstanceState.
	 */
	private Dialog _tmp_popmenu = null;
	/**
	 * Text the selection actions work on: copy, note, dictionary, share and speech. For speech
	 * started from the more menu it holds the chapter from the caret to its end.
	 */
	private String _copy_str = null;

	/**
	 * Page margin in pixels from the pagespace preference; page padding, headline, page-number and
	 * link positions are all built from it.
	 */
	private int _padding = 0;
	/**
	 * Differences between the layout's top padding and its bottom and right paddings, measured
	 * once in onCreate; setPagePadding subtracts them so later margin changes keep the same
	 * asymmetry.
	 */
	private int _padding_bottom_px = 0;
	private int _padding_right_px = 0;
	/**
	 * Extra top padding that leaves room for the headline bar, set by setPaddingTopOffset.
	 */
	private int _padding_top_offset = 0;
	/**
	 * Top margin of the link under the last line: the margin plus the y of the page's last text
	 * line plus the headline offset.
	 */
	private int _padding_review = 0;
	/**
	 * Distance of headlines and page numbers from the page edges, 4/9 of the margin.
	 */
	private int _padding_pageno = 0;

	/**
	 * Selection ends as character offsets inside the selected page's text, not the chapter; either
	 * may be the larger. _edit_length is that page's length and caps both.
	 */
	private int _edit_offset_1 = 0;
	private int _edit_offset_2 = 0;
	private int _edit_length = 0;

	/**
	 * Popup with chapter title, page counter and page seek bar, created on the first showTitleBar
	 * and reused.
	 */
	private PopupWindow _title_win = null;

	// column
	private boolean _isWideScreen = false;
	/**
	 * 1 for a single page, 2 for two pages side by side.
	 */
	private int _pageMode = 1;
	/**
	 * Which page, 1 or 2, the current selection or pinch belongs to; getTextOffset and the edit
	 * methods read that page.
	 */
	private int _selectedPage = -1;

	/**
	 * Last page view handed to the gesture detector, so gesture callbacks know which page was
	 * touched.
	 */
	private View _vTouched = null;

	// curled view
	private CurlView _vCurl = null;

	/**
	 * Page background with the header strip drawn over it at full page size, the base of every
	 * curl image; _bgFlippedCurl is its mirror, built only in two-page mode for back faces.
	 */
	private Bitmap _bgCurl = null;
	private Bitmap _bgFlippedCurl = null;
	/**
	 * Strip of the window captured just under the title bar by initBgHeader.
	 */
	private Bitmap _bgHeader = null;

	/**
	 * Scratch bitmap holding one drawn page; _bmp_page_no says which page it holds so setCurlBack
	 * can skip redrawing it.
	 */
	private Bitmap _bmpCurlPage = null;
	/**
	 * Images handed to the curl view for the left page, the right page and the back face of the
	 * sheet being turned.
	 */
	private Bitmap _bmpCurlLeft = null;
	private Bitmap _bmpCurlRight = null;
	private Bitmap _bmpCurlBack = null;

	/**
	 * Set when the curl view was paused because the window changed; the next focus change resumes
	 * it and redraws or reattaches its images.
	 */
	private boolean _tmp_is_curl_paused = false;
	/**
	 * Set in onPause and cleared in onResume; focus changes do no curl work while it is set.
	 */
	private boolean _tmp_is_act_paused = false;
	/**
	 * Readiness flags: false means the matching bitmaps must be rebuilt before the next curl.
	 */
	private boolean _is_bg_curl_ready = false;
	private boolean _is_bg_header_ready = false;
	private boolean _is_bmp_page_ready = false;
	/**
	 * Page text changed while the curl view was paused, so the page images are redrawn when it
	 * resumes.
	 */
	private boolean _is_bmp_page_dirty = false;
	/**
	 * Pages held in _bmpCurlPage and in the back face; a back-face value of 0 means nothing is
	 * cached.
	 */
	private int _bmp_page_no = 0;
	private int _bmp_back_page_no = 0;

	/**
	 * 1 px when the device reports a title bar height, else 0. The curl view is offset down by it
	 * and every page image is drawn shifted up by it.
	 */
	private int _curl_top_margin = 0;
	/**
	 * Whether the tap-zone tip was considered in this window session; the options dialog clears it
	 * so changed click options can show the tip again.
	 */
	private boolean _is_tip_shown = false;

	/**
	 * Whether the settings or more dialogs are showing; the MENU key closes them before doing
	 * anything else.
	 */
	private boolean _is_setting_showing = false;
	private boolean _is_more_showing = false;

	// zoom
	private View _vZoom = null;
	/**
	 * While the zoom view is shown page touches are swallowed and keys other than back are
	 * ignored.
	 */
	private boolean _isZooming = false;
	/**
	 * Touch handler for the zoom image, created once and kept across zoom views.
	 */
	private ZoomListener _zoomListener = null;
	private ImageView _zoom_image = null;
	/**
	 * Finger distance when the second finger went down; a move that widens it by more than
	 * PINCH_MIN_DIST opens the image under the first finger.
	 */
	private float _zoom_old_dist = 0;
	/**
	 * Image source found under the selection or pinch, used by the save and zoom actions.
	 */
	private String _tmp_image_url = null;

	// for edit menu
	private LinearLayout _edit_menu = null;
	/**
	 * Floating button bars for edit actions, local-book modifications and speech controls. Each is
	 * built once and moved to whichever page frame holds the selection.
	 */
	private LinearLayout _modify_menu = null;
	private LinearLayout _speech_menu = null;
	/**
	 * True while any floating bar or the handles are shown; back closes them and page moves are
	 * ignored.
	 */
	private boolean _is_edit_menu_showing = false;

	// for speech services
	private int _speech_caret = -1;
	/**
	 * Set while playNextChunk turns the page, so hideEditMenu, run through cleanPage, keeps the
	 * speech bar and does not stop speech.
	 */
	private boolean _is_keep_speaking = false;

	// for handles
	private ImageView _handle_left = null;
	/**
	 * Handle images; they sit in a page frame and are positioned through their left and top
	 * margins.
	 */
	private ImageView _handle_right = null;
	/**
	 * Finger position and handle margins at the start of a handle drag, in frame coordinates.
	 */
	private int _handle_event_x = 0;
	private int _handle_event_y = 0;
	private int _handle_margin_left = 0;
	private int _handle_margin_top = 0;

	// for local dict
	private ArrayList<MyListAdapter.ItemVO> local_dict_items = null;

	/**
	 * Bound SpeechService, null until onServiceConnected. Each failure path shuts speech down,
	 * unbinds and sets it back to null.
	 */
	private SpeechService _speechTask = null;

	// for brightness
	private float _sys_brightness = 0;
	/**
	 * When true the window keeps the system brightness saved in _sys_brightness and the brightness
	 * bar is disabled.
	 */
	private boolean _is_auto_brightness = false;

	// handler
	private Handler _handler = new MyHandler(this);
	/**
	 * Minimum pinch distance: 10 dp plus 0.5 px, kept as a float; at scale 2.0 it is 20.5 px.
	 */
	final float PINCH_MIN_DIST = 10 * MyApp.scale + 0.5f;

	/**
	 * Bound lazily by the speech actions. Once connected the service receives _copy_str and starts
	 * TTS, whose result arrives in onInit on this activity, which then calls doSpeaking.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_speechTask = ((SpeechService.LocalBinder) service).getService();
			_speechTask.setSpeechText(_copy_str);
			_speechTask.initTTS(ChapterActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_speechTask = null;
		}
	};

	/**
	 * Handles MSG_SHOW_PAGE. The page height is _txtPage1's height less its vertical padding, e.g.
	 * 1200 − 76 − 36 = 1088 px; _txtChapter paginates at that height, the current page is shown
	 * and the loading dialog closed. The height is read from the laid-out view, so it is only
	 * usable after layout.
	 */
	private void showPageText() {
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
		// The window flag is set once; MSG_SCREEN_OFF clears it together with _isKeepScreenOn.
		if (!_isKeepScreenOn) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			_isKeepScreenOn = true;
		}

		// Each call restarts the countdown by removing the pending MSG_SCREEN_OFF and sending a
		// new one, 600000 ms (10 min) on tablets or 300000 ms (5 min) elsewhere, so the screen may
		// sleep only after that long on one page.
		_handler.removeMessages(MSG_SCREEN_OFF);
		if (MyApp.is_tablet) {
			_handler.sendEmptyMessageDelayed(MSG_SCREEN_OFF, 600000);
		} else {
			_handler.sendEmptyMessageDelayed(MSG_SCREEN_OFF, 300000);
		}
	}

	/**
	 * Handles MSG_RESET_CHAPTER with text from the intent or from MyApp's cache; isRefreshing is
	 * raised before setText, the same order OpenChapterTask uses before setContent.
	 */
	private void resetChapter(CharSequence content) {
		_txtChapter.isRefreshing = true;
		_txtChapter.setText(content);
		// Search text keeps SEARCH_INDEX; any other chapter takes its index from
		// MyApp.chapterIndex, which the chapter-list loaders and chapter changes keep current.
		if (_index < SEARCH_INDEX) {
			MyApp appCtx = (MyApp) getApplicationContext();
			_index = appCtx.chapterIndex;
		}
	}

	/**
	 * Applies font, margin and spacing preferences to all text views, then queues a re-pagination
	 * through MSG_SHOW_PAGE.
	 */
	public void refreshChapter() {
		setTextStyle();
		refreshPage();
	}

	/**
	 * Only queues MSG_SHOW_PAGE; showPageText runs later from the handler's queue.
	 */
	public void refreshPage() {
		_handler.sendEmptyMessage(MSG_SHOW_PAGE);
	}

	// extra top padding, leaving room for the headline when it is shown
	private void setPaddingTopOffset() {
		if (_options[OPTION_HEADLINE]) {
			// With a headline the offset is 20 dp, or 15 dp when softScale exceeds 1, e.g. 20 ×
			// 2.0 + 0.5 truncates to 40 px. Without it phones keep 1.5 dp (3 px at scale 2.0) and
			// tablets none.
			if (MyApp.softScale > 1) {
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

	/**
	 * Builds the page views and the curl view, applies options, theme, text style and brightness,
	 * then starts loading the chapter and the reading-time reminder. Several steps rely on the one
	 * before, as noted below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.chapter);

		_res = getResources();
		_prefs = MyApp.getSharedPreferences();

		_scaledDensity = _res.getDisplayMetrics().scaledDensity;

		// _txtPage1's layout padding is read before anything changes it: _padding starts as its
		// top padding, and the bottom and right differences are stored for setPagePadding.
		_txtPage1 = (EditText) findViewById(R.id.txtPage1);
		_txtPage1.setOnTouchListener(this);
		_padding = _txtPage1.getPaddingTop();
		_padding_bottom_px = _padding - _txtPage1.getPaddingBottom();
		_padding_right_px = _padding - _txtPage1.getPaddingRight();

		// Options come first because setPaddingTopOffset reads OPTION_HEADLINE and setPageMode
		// reads OPTION_TWOPAGES.
		getPageOptions();
		setPaddingTopOffset();

		Display d = getWindowManager().getDefaultDisplay();
		// Wide means more than 500 dp across while width ≥ height, e.g. a display 640 dp wide in
		// landscape qualifies and one 480 dp wide does not.
		if (MyApp.getDPsFromPixels(d.getWidth()) > 500 && d.getWidth() >= d.getHeight()) {
			_isWideScreen = true;
		} else {
			_isWideScreen = false;
		}

		// The chapter view is created in code and not focusable; setPageMode gives it one page
		// frame's width and padding before it joins the page group.
		_txtChapter = new ChapterView(this);
		_txtChapter.setFocusable(false);
		setPageMode();
		_vPage = (ViewGroup) findViewById(R.id.viewPage);
		_vPage.addView(_txtChapter);

		setPageTheme(_prefs);
		setTextStyle();

		// The margin must be known before initCurlView, which uses it as the curl view's top
		// margin.
		if (MyApp.title_height > 0) {
			_curl_top_margin = 1;
		}
		initCurlView();

		// The "store" extra must be present, since it is compared with "lc" right away; local
		// books take their book id from the path in openChapter instead of the intent.
		Intent it = getIntent();
		_storeID = it.getStringExtra("store");
		_chapterID = it.getStringExtra("id");
		_chapterTitle = it.getStringExtra("title");
		_index = it.getIntExtra("index", -1);
		_bookName = it.getStringExtra("bookName");
		if (!_storeID.equals("lc")) {
			_bookID = it.getStringExtra("bookID");
		}

		_isErrorPage = false;

		// Page touches reach this detector from onTouch.
		mGestureDetector = new GestureDetector(new MySimpleGesture());

		// Fullscreen is applied at start only when the device has a title bar height and the
		// option is on.
		if (MyApp.title_height > 0) {
			if (_options[OPTION_FULLSCREEN]) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		_isMenuShowing = false;

		// A stored brightness under 0.02 is replaced by the window's value, or by 0.02 when that
		// is lower too (the window reports a negative value for the system default), and saved;
		// unless auto brightness is on the stored value is then applied to the window.
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		_sys_brightness = wl.screenBrightness;
		_is_auto_brightness = _prefs.getBoolean("auto_brightness", false);
		float brightness = _prefs.getFloat("brightness", 0.5f);
		if (brightness < 0.02f) {
			brightness = wl.screenBrightness;
			if (brightness < 0.02f) {
				brightness = 0.02f;
			}
			SharedPreferences.Editor data = _prefs.edit();
			data.putFloat("brightness", brightness);
			data.commit();
		}
		if (!_is_auto_brightness && brightness != wl.screenBrightness) {
			wl.screenBrightness = brightness;
			getWindow().setAttributes(wl);
		}

		// If the selector cannot be parsed the link color stays null and showReview uses a set
		// color instead.
		try {
			XmlResourceParser rp = getResources().getXml(R.drawable.link_selector);
			_linkColors = ColorStateList.createFromXml(_res, rp);
			rp.close();
		} catch (Exception e) {
		}

		// Loading starts last, once views, style and curl view exist, since openChapter may post
		// MSG_RESET_CHAPTER or start OpenChapterTask.
		openChapter();
		// 3000000 ms is 50 minutes; showTimeout queues the next notice with the same delay.
		_handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 3000000);

	}

	/**
	 * Shows the reading-time notice and queues the next one 50 minutes later; onPause cancels the
	 * queue and onRestart starts it again.
	 */
	private void showTimeout() {
		AppUtils.showErrorDialog(this, _res.getString(R.string.info_time_out));
		_handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 3000000);
	}

	// one page, or two pages side by side on a wide screen
	private void setPageMode() {
		// Chooses between one page and two, sizes the first page frame and the chapter view to one
		// page's width, and sets the curl view's mode to match.
		int w;
		Display d = getWindowManager().getDefaultDisplay();

		// Two pages need both a wide screen and OPTION_TWOPAGES; each frame then takes half the
		// display width, e.g. 1280 px → 640 px.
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
			// The second page is looked up and wired whenever _txtPage2 is null, i.e. at start and
			// after each switch to one page; it copies page 1's text colors and is brought in
			// front.
			if (_txtPage2 == null) {
				_txtPage2 = (EditText) findViewById(R.id.txtPage2);
				_txtPage2.setTextColor(_txtPage1.getTextColors());
				_txtPage2.setOnTouchListener(this);
				((View) _txtPage2.getParent()).setVisibility(View.VISIBLE);
				((View) _txtPage2.getParent()).bringToFront();
			}
			if (_vCurl != null) {
				_vCurl.setViewMode(CurlView.SHOW_TWO_PAGES);
			}
		} else {
			// In one-page mode the reference is dropped, and every later null check of _txtPage2
			// treats the page as absent.
			_txtPage2 = null;
			if (_vCurl != null) {
				_vCurl.setViewMode(CurlView.SHOW_ONE_PAGE);
			}
		}

		// _txtChapter takes the frame's width and the same horizontal padding, so its lines wrap
		// at a visible page's width; its vertical padding is zero because showPageText passes the
		// page height itself.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				framePage.getLayoutParams().width, ViewGroup.LayoutParams.FILL_PARENT);
		lp1.addRule(RelativeLayout.BELOW, R.id.framePage1);
		_txtChapter.setLayoutParams(lp1);
		_txtChapter.setPadding(_txtPage1.getPaddingLeft(), 0,
				_txtPage1.getPaddingRight(), 0);
		_txtChapter.setPageMode(_pageMode);

		// Margins are recomputed since _txtPage2 may have appeared or gone.
		setPagePadding();
	}

	/**
	 * Loads _options from preferences and then applies device limits.
	 */
	private void getPageOptions() {
		// click options
		_options[OPTION_CLICK_UPDOWN] = _prefs.getBoolean("click_gotopage", false);

		_options[OPTION_FULLSCREEN] = _prefs.getBoolean("full_screen", true);
		_options[OPTION_HEADLINE] = _prefs.getBoolean("show_headline", true);
		_options[OPTION_TWOPAGES] = _prefs.getBoolean("twopage_mode", true);
		_options[OPTION_FASTPAGE] = _prefs.getBoolean("fast_page", true);
		_options[OPTION_PAGE_ANIM] = _prefs.getBoolean("page_anim", true);

		// Up/down tap zones exclude left/right ones, so the left/right preference is read only
		// when up/down is off.
		if (_options[OPTION_CLICK_UPDOWN]) {
			_options[OPTION_CLICK_LEFTRIGHT] = false;
		} else {
			_options[OPTION_CLICK_LEFTRIGHT] = _prefs.getBoolean("click_gotopage_lr", true);
		}

		// Phones never show the headline, whatever is stored.
		if (!MyApp.is_tablet) {
			_options[OPTION_HEADLINE] = false;
		}

		// Without a title bar height fullscreen is forced off.
		if (MyApp.title_height == 0) {
			_options[OPTION_FULLSCREEN] = false;
		}
	}

	/**
	 * Applies font size, typeface, margin and line spacing from preferences to _txtChapter and the
	 * visible pages together; the chapter view's page breaks only match the pages when all of them
	 * share these values.
	 */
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

		// The margin preference is in dp and converted here; setPagePadding then spreads it to the
		// pages.
		int pagespace = getPageSpaceFromPref();
		_padding = MyApp.getPixelsFromDPs(pagespace);
		// The chapter view gets horizontal padding only, its right side reduced by the same
		// difference the pages use.
		_txtChapter.setPadding(_padding, 0,
				_padding - _padding_right_px, 0);
		setPagePadding();

		float linespace = _prefs.getFloat("linespace", LINESPACE_NORMAL);
		// Extra spacing in pixels is textSize × (linespace − 1) × 1.2, e.g. 34 px text at 1.3 adds
		// 34 × 0.3 × 1.2 ≈ 12.2 px per line; it reads _txtPage1's size, set above.
		float add = (float) (_txtPage1.getTextSize() * (linespace - 1) * 1.2);
		_txtChapter.setLineSpacing(add, 1);
		_txtPage1.setLineSpacing(add, 1);
		if (_txtPage2 != null) {
			_txtPage2.setLineSpacing(add, 1);
		}
	}

	// page margin in dp; a default is derived from the screen width and saved on first use
	private int getPageSpaceFromPref() {
		// -1 means no margin has been stored yet.
		int pagespace = _prefs.getInt("pagespace", -1);
		if (pagespace == -1) {
			Display d = getWindowManager().getDefaultDisplay();
			// The shorter display side in dp is used, so the default does not depend on
			// orientation.
			int w = MyApp.getDPsFromPixels(Math.min(d.getWidth(), d.getHeight()));
			if (_options[OPTION_HEADLINE]) {
				pagespace = w / 15;
			} else {
				pagespace = w / 20;
			}

			// Snap down to 7 + 3k: e.g. 360 dp with headline gives 24, (24 − 7)/3 = 5, 5 × 3 + 7 =
			// 22; without headline 18 becomes 16. Java division truncates toward zero, so 5 and 6
			// give 7, while 3 gives (−4/3 = −1) × 3 + 7 = 4 and is raised by the check below.
			pagespace = ((pagespace - PAGESPACE_MIN) / 3) * 3 + PAGESPACE_MIN;
			if (pagespace < PAGESPACE_MIN) {
				pagespace = PAGESPACE_MIN;
			}

			// The default is saved, so it is computed only until the preference exists.
			SharedPreferences.Editor data = _prefs.edit();
			data.putInt("pagespace", pagespace);
			data.commit();
		}

		return pagespace;
	}

	/**
	 * Sets the visible pages' padding from _padding: top adds the headline offset, right and
	 * bottom subtract the differences measured in onCreate, e.g. _padding 36 and offset 40 give a
	 * top of 76. The second page copies the first, and the link and page-number bars move to
	 * match.
	 */
	private void setPagePadding() {
		_txtPage1.setPadding(_padding,
				_padding_top_offset + _padding,
				_padding - _padding_right_px,
				_padding - _padding_bottom_px);

		if (_txtPage2 != null) {
			_txtPage2.setPadding(_padding, _txtPage1.getPaddingTop(),
					_txtPage1.getPaddingRight(), _txtPage1.getPaddingBottom());
		}

		// The link keeps the top margin last computed by showReview.
		if (_tvReview != null) {
			((FrameLayout.LayoutParams) _tvReview.getLayoutParams()).topMargin = _padding_review;
		}

		// Page-number bars exist only with the headline option.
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
		// Clearing runs first: it removes the previous fill's link view, hides the selection UI
		// and the ad.
		cleanPage(_txtPage1);
		if (_txtPage2 != null) {
			cleanPage(_txtPage2);
		}

		// In two-page mode the right page shows page pageNo + 1.
		int pageNo = _txtChapter.getPageNo();
		CharSequence c = _txtChapter.getPageText(pageNo);
		// Search text marks the searched key, passed in the intent's "key" extra, on both pages.
		if (_index == SEARCH_INDEX) {
			String key = getIntent().getStringExtra("key");
			_txtPage1.setText(getHighlightText(c, key));
			if (_txtPage2 != null) {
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

		// Link, page numbers and the screen timeout follow every page change.
		showReview();
		showPageNo();
		setKeepScreenOn();
		// While fast paging the next step is queued 250 ms ahead; this repost is what keeps fast
		// paging going until fastStop sets _goto_fast to 0.
		if (_fastPlayer != null && _goto_fast != 0) {
			_handler.postDelayed(_fastPlayer, 250);
			if (_tmp_is_curl_paused) {
				_is_bmp_page_dirty = true;
			}
		} else {
			// A paused curl view only marks its images stale. Otherwise, unless the change is
			// itself part of a curl, the new page is captured for the next curl 100 ms later,
			// provided the curl background exists.
			if (_tmp_is_curl_paused) {
				_is_bmp_page_dirty = true;
			} else {
				if (_bgCurl != null && _is_bg_curl_ready && !isCurling) {
					_handler.sendEmptyMessageDelayed(MSG_CURL_PAGE_SET, 100);
				}
			}
		}
	}

	/**
	 * Adds a link under the last text line when the chapter's end is on screen, and below it an ad
	 * when allowed.
	 */
	private void showReview() {

		// Reset on every fill; cleanPage has already removed the previous link view.
		_tvReview = null;

		int pageCount = _txtChapter.getPageCount();
		int pageNo = _txtChapter.getPageNo();
		// Returns unless the end of the chapter is visible, e.g. with pageCount 10 one-page mode
		// continues only from pageNo 9 and two-page mode from pageNo 8.
		if (pageNo < pageCount-2 || _pageMode == 1 && pageNo < pageCount-1) {
			return;
		}
		else {
			TextView txtPage = null;
			// pageNo ≥ pageCount means the end is on the left or only page; otherwise it is on the
			// right page, numbered pageNo + 1. In one-page mode at pageNo 9 of 10 that right page
			// is null, so nothing is added until page 10.
			if (pageNo >= pageCount) {
				txtPage = _txtPage1;
			}
			else {
				pageNo++;
				txtPage = _txtPage2;
			}
			if (txtPage == null) {
				return;
			}
			Layout lo = _txtChapter.getLayout();
			if (lo == null) {
				return;
			}
			// getPageLine must give a line for that page, and the page's own layout must have at
			// least that many lines.
			int lineCount = _txtChapter.getLineCount();
			int lineNo = _txtChapter.getPageLine(lineCount, pageNo);
			if (lineNo < 0) {
				return;
			}
			lo = txtPage.getLayout();
			if (lo == null) {
				return;
			}
			int lastLine = lo.getLineCount();
			if (lineNo > lastLine) {
				return;
			}
			CharSequence c = txtPage.getText();
			// A page holding only an image placeholder gets no link.
			if (c instanceof Spanned && c.toString().trim().length() == 1
				&& Html.toHtml((Spanned)c).indexOf("<img ") >= 0) {
				return;
			}

			lineNo = lastLine - 1;
			if (lineNo <= 0) {
				lineNo = 1;
			}
			int y = lo.getLineTop(lineNo);

			_padding_review = _padding + y + _padding_top_offset;

			// 마지막페지의 광고위에 표시
			_tvReview = new TextView(this);

			FrameLayout.LayoutParams	fl = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			fl.topMargin = _padding_review;
			fl.gravity = Gravity.CENTER_HORIZONTAL;
			_tvReview.setLayoutParams(fl);

			// MyApp supplies the book's counts and ad settings.
			MyApp app = (MyApp)getApplicationContext();

			// Online books show the count from book_reviews in brackets when it is a number above
			// 0.
			if (!_storeID.equals("lc")) {
				if (app.book_reviews != null && app.book_reviews.length() > 0
					&& Integer.parseInt(app.book_reviews) > 0) {
					_tvReview.setText(Html.fromHtml("<u>" + _res.getString(R.string.lbl_review) 
							+ "(" + app.book_reviews + ")</u>"));
				}
				else {
					_tvReview.setText(Html.fromHtml("<u>" + _res.getString(R.string.lbl_review) 
							+ "</u>"));
				}
			}
			else {
				_tvReview.setText(Html.fromHtml("<u>" + _res.getString(R.string.lbl_review) 
						+ "</u>"));
			}
			if (_linkColors != null) {
				_tvReview.setTextColor(_linkColors);
			}
			else {
				_tvReview.setTextColor(0xff338888);
			}
			// Same text size as the page, so the link matches the body text.
			_tvReview.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtPage.getTextSize());
			setReviewEvent(_tvReview);
			((ViewGroup)txtPage.getParent()).addView(_tvReview);

			// No ad when ads are locally disabled; otherwise online books always get one, local
			// books only when the ad_forum preference is "true".
			if (app.isAdLocalDisabled()) {
				return;
			}

			String ad_forum = app.getPreference("ad_forum");
			if (ad_forum != null && ad_forum.equals("true")
				|| !_storeID.equals("lc")) {
				// The ad must start below the link: the link's top margin plus one line height.
				showAd(txtPage, app, _padding_review + txtPage.getLineHeight());
			}
		}
	}

	/**
	 * Shows the shared AdView at the bottom of a page frame when it fits below posY; it is a
	 * banner, or a full banner on one-page tablets, and on tablets sits above the page's bottom
	 * padding.
	 */
	private void showAd(TextView txtPage, MyApp app, int posY) {

		Layout lo = txtPage.getLayout();
		if (lo == null) {
			return;
		}
		int ad_h = AdSize.BANNER.getHeight();
		if (MyApp.is_tablet && _pageMode == 1) {
			ad_h = AdSize.FULL_BANNER.getHeight();
		}
		int ad_padding = 0;
		// ad_Y is the ad's top edge: page height minus ad height, e.g. 1200 − 50 = 1150 on a
		// phone.
		int ad_Y = txtPage.getHeight() - ad_h;
		if (MyApp.is_tablet) {
			ad_padding = txtPage.getPaddingBottom();
			ad_Y -= ad_padding;
		}

		// If the ad would overlap the link, two-page mode moves it to the right page, measured
		// from its top margin; otherwise no ad is shown.
		if (posY > 0 && ad_Y <= posY) {
			if (txtPage == _txtPage1 && _pageMode == 2 && _txtPage2 != null) {
				txtPage = _txtPage2;
				if (txtPage.getLayout() == null) {
					return;
				}
				posY = _padding;
			}
			else {
				return;
			}
		}

		if (ad_Y > posY) {
			// Created once with id 9, so cleanPage keeps it; later calls only show it and move it
			// to the right frame.
			if (_vAd == null) {
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				fl.setMargins(0, 0, 0, ad_padding);
				_vAd = app.createAdView(this, _pageMode == 2);
				_vAd.setLayoutParams(fl);
				_vAd.setId(9);
				_vAd.setAdListener(app.adListener);
				_vAd.setVisibility(View.VISIBLE);
				((ViewGroup)txtPage.getParent()).addView(_vAd);

				// Loads with the request built by MyApp.buildAdRequest.
				_vAd.loadAd(app.buildAdRequest());
				return;
			}
			_vAd.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_vAd.getLayoutParams();
			lp.setMargins(0, 0, 0, ad_padding);
			// A view can have only one parent, so it is removed from the other frame first.
			if (_vAd.getParent() != txtPage.getParent()) {
				((ViewGroup)_vAd.getParent()).removeView(_vAd);
				((ViewGroup)txtPage.getParent()).addView(_vAd);
			}
		}
	}
	
	/**
	 * Handles MSG_DISPLAY_AD by showing an existing ad view again.
	 */
	public void displayAd() {
		if (_vAd != null) {
			_vAd.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates a one-line MyInfoView for a headline or page number and adds it to a page frame.
	 * Left-aligned bars cut long text at the end and right-aligned ones at the start; top bars
	 * draw a rule under their text.
	 */
	private TextView initPageInfoBar(ViewGroup vGroup, int gravityX, int gravityY) {

		MyInfoView tv = new MyInfoView(this);
		tv.setSingleLine(true);
		tv.setTextColor(_txtPage1.getTextColors().getDefaultColor());
		if (gravityX == Gravity.LEFT) {
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
		else {
			tv.setEllipsize(TextUtils.TruncateAt.START);
		}
		if (gravityY == Gravity.TOP) {
			tv.setBottomLine(true);
		}

		FrameLayout.LayoutParams	fl = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl.gravity = gravityY;

		tv.setLayoutParams(fl);
		tv.setGravity(gravityX);
		// PAGE_INFO_BAR equals 9, the id cleanPage keeps.
		tv.setId(PAGE_INFO_BAR);
		vGroup.addView(tv);

		return tv;
	}

	/**
	 * _padding_pageno is 4/9 of the margin, e.g. 36 × 4 / 9 = 16 px. Headlines sit 2 × 16 px from
	 * the top less a third of the headline offset (32 − 13 = 19 px for offset 40), page numbers 16
	 * px above the bottom, both inside the page's margins.
	 */
	private void setPageNoPadding() {

		_padding_pageno = (_padding * 4) / 9;
		if (_tvHeadline1 != null) {
			((FrameLayout.LayoutParams)_tvHeadline1.getLayoutParams()).setMargins(
					_padding, _padding_pageno*2 - _padding_top_offset/3, _txtPage1.getPaddingRight(), 0);
		}
		if (_tvPageNo1 != null) {
			((FrameLayout.LayoutParams)_tvPageNo1.getLayoutParams()).setMargins(
					_padding, 0, _txtPage1.getPaddingRight(), _padding_pageno);
		}
		if (_txtPage2 != null) {
			if (_tvHeadline2 != null) {
				((FrameLayout.LayoutParams)_tvHeadline2.getLayoutParams()).setMargins(
						_padding, _padding_pageno*2 - _padding_top_offset/3, _txtPage2.getPaddingRight(), 0);
			}
			if (_tvPageNo2 != null) {
				((FrameLayout.LayoutParams)_tvPageNo2.getLayoutParams()).setMargins(
						_padding, 0, _txtPage2.getPaddingRight(), _padding_pageno);
			}
		}
	}

	/**
	 * Keeps the headline and page-number bars in step with the current page: hidden when
	 * OPTION_HEADLINE is off, otherwise created on first use and refilled with the chapter title
	 * and "page/count".
	 */
	private void showPageNo() {

		if (!_options[OPTION_HEADLINE]) {
			if (_tvHeadline1 != null) {
				_tvHeadline1.setVisibility(View.INVISIBLE);
			}
			if (_tvHeadline2 != null) {
				_tvHeadline2.setVisibility(View.INVISIBLE);
			}
			if (_tvPageNo1 != null) {
				_tvPageNo1.setVisibility(View.INVISIBLE);
			}
			if (_tvPageNo2 != null) {
				_tvPageNo2.setVisibility(View.INVISIBLE);
			}
			return;
		}
		else {
			int pageNo = _txtChapter.getPageNo();
			int pageCount = _txtChapter.getPageCount();

			if (_tvHeadline1 == null) {
				_tvHeadline1 = initPageInfoBar((ViewGroup)_txtPage1.getParent(), Gravity.LEFT,
													Gravity.TOP);
			}
			if (_tvHeadline1.getVisibility() != View.VISIBLE) {
				_tvHeadline1.setVisibility(View.VISIBLE);
			}
			_tvHeadline1.setText(_chapterTitle);

			if (_tvPageNo1 == null) {
				_tvPageNo1 = initPageInfoBar((ViewGroup)_txtPage1.getParent(), Gravity.LEFT,
													Gravity.BOTTOM);
			}
			if (_tvPageNo1.getVisibility() != View.VISIBLE) {
				_tvPageNo1.setVisibility(View.VISIBLE);
			}
			// One-page mode puts the number on the right; in two-page mode the left page's number
			// is on the left and the right page's on the right, as on facing pages.
			if (_pageMode == 1) {
				_tvPageNo1.setGravity(Gravity.RIGHT);
			}
			else {
				_tvPageNo1.setGravity(Gravity.LEFT);
			}
			_tvPageNo1.setText(pageNo + "/" + pageCount);

			if (_txtPage2 != null) {
				if (_tvHeadline2 == null) {
					_tvHeadline2 = initPageInfoBar((ViewGroup)_txtPage2.getParent(), Gravity.RIGHT,
													Gravity.TOP);
				}
				if (_tvHeadline2.getVisibility() != View.VISIBLE) {
					_tvHeadline2.setVisibility(View.VISIBLE);
				}
				_tvHeadline2.setText(_chapterTitle);

				if (_tvPageNo2 == null) {
					_tvPageNo2 = initPageInfoBar((ViewGroup)_txtPage2.getParent(), Gravity.RIGHT,
													Gravity.BOTTOM);
				}
				if (_tvPageNo2.getVisibility() != View.VISIBLE) {
					_tvPageNo2.setVisibility(View.VISIBLE);
				}
				// The right page shows page pageNo + 1 of the same count.
				_tvPageNo2.setText((pageNo+1) + "/" + pageCount);
			}

			setPageNoPadding();
		}
	}

	/**
	 * Maps a point in page coordinates to a character offset in the selected page's text. Padding
	 * is subtracted because Layout measures from the text's origin, a point past the right text
	 * edge counts as after the character, and the result is clamped to 0.._edit_length, which
	 * callers must set first.
	 */
	private int getTextOffset(int x, int y) {

		EditText txtPage = null;
        if (_selectedPage == 2) {
        	txtPage = _txtPage2;
        }
        else {
        	txtPage = _txtPage1;
        }
    	int offset = 0;
    	Layout lo = txtPage.getLayout();
    	if (lo != null) {
    		int line = lo.getLineForVertical(y - txtPage.getPaddingTop());
    		if (line >= 0) {
    			offset = lo.getOffsetForHorizontal(line, x - txtPage.getPaddingLeft());

    			if (x > txtPage.getWidth() - txtPage.getPaddingRight()) {
    				offset++;
    			}
    		}
    	}
    	if (offset < 0) {
        	offset = 0;
    	}
    	else if (offset > _edit_length) {
        	offset = _edit_length;
    	}
    	return offset;
	}

	/**
	 * Inserts toStr in green right after the selection in the chapter text, then re-paginates,
	 * refills the pages and saves the local file. Exceptions are swallowed.
	 */
	private void annotationText(String toStr) {

		// Selection offsets are relative to the page, so the page's start offset in the chapter is
		// added; for the right page that is page pageNo + 1. A negative start offset means the
		// page is unknown and nothing changes.
		int pageNo = _txtChapter.getPageNo();
		if (_selectedPage == 2) {
			pageNo++;
		}

		int pageOffset = _txtChapter.getPageOffset(pageNo);
		if (pageOffset < 0) {
			return;
		}

		int offset_start, offset_end;
		// Either end may come first: start is the page offset plus the smaller one and end adds
		// the span, e.g. page offset 1000 with offsets 12 and 5 gives 1005..1012.
		if (_edit_offset_1 < _edit_offset_2) {
			offset_start = pageOffset + _edit_offset_1;
			offset_end = offset_start + (_edit_offset_2 - _edit_offset_1);
		}
		else {
			offset_start = pageOffset + _edit_offset_2;
			offset_end = offset_start + (_edit_offset_1 - _edit_offset_2);
		}
		try {
			CharSequence c = _txtChapter.getText();

			Spannable sp = null;
			if (c instanceof Spannable) {
				sp = (Spannable)c;
			}
			else {
				sp = new SpannableString(c);
			}
			Spannable to = new SpannableString(toStr);
			to.setSpan(new ForegroundColorSpan(0xff00aa00), 0, toStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The chapter is rebuilt by concatenation, which keeps the spans of the surrounding
			// text.
			c = TextUtils.concat(sp.subSequence(0, offset_end), to, sp.subSequence(offset_end, sp.length()));
			_txtChapter.setText(c);

			// Inserted text changes where pages break, so pagination is always recomputed before
			// the page is refilled.
			int pageHeight = _txtPage1.getBottom() - _txtPage1.getTop() - _txtPage1.getPaddingBottom() - _txtPage1.getPaddingTop();
			_txtChapter.calcPageNoAndRows(pageHeight);
			setPageText(false);
			saveChapter();

		} catch (Exception e) { ; }
	}

	/**
	 * Replaces the selected chapter text with toStr, or deletes it when toStr is empty. New text
	 * is underlined and takes over the spans of the text it replaces; then the pages are refilled
	 * and the file saved.
	 */
	private void replaceText(String toStr) {

		int pageNo = _txtChapter.getPageNo();
		if (_selectedPage == 2) {
			pageNo++;
		}

		int pageOffset = _txtChapter.getPageOffset(pageNo);
		if (pageOffset < 0) {
			return;
		}

		int offset_start, offset_end;
		try {
			if (_edit_offset_1 < _edit_offset_2) {
				offset_start = pageOffset + _edit_offset_1;
				offset_end = offset_start + (_edit_offset_2 - _edit_offset_1);
			}
			else {
				offset_start = pageOffset + _edit_offset_2;
				offset_end = offset_start + (_edit_offset_1 - _edit_offset_2);
			}
			CharSequence c = _txtChapter.getText();

			Spannable sp = null;
			if (c instanceof Spannable) {
				sp = (Spannable)c;
			}
			else {
				sp = new SpannableString(c);
			}
			int len = toStr.length();
			if (len > 0) {
				Spannable to = new SpannableString(toStr);
				to.setSpan(new UnderlineSpan(), 0, toStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
				// Spans found in the old range are set over the whole new text with INCLUSIVE
				// flags.
				if (c instanceof Spannable) {
					Spanned from = (Spanned)sp.subSequence(offset_start, offset_end);
					Object[] spans = from.getSpans(0, from.length(), Object.class);
					int count = spans.length;
					if (count > 0) {
						while (count > 0) {
							count--;
							to.setSpan(spans[count], 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
				}
				c = TextUtils.concat(sp.subSequence(0, offset_start), to, sp.subSequence(offset_end, sp.length()));
			}
			else {
				c = TextUtils.concat(sp.subSequence(0, offset_start), sp.subSequence(offset_end, sp.length()));
			}
			_txtChapter.setText(c);

	    	// Pages are recomputed only when the length changed; a same-length replacement keeps
	    	// the page breaks as they were.
	    	if (toStr.length() != offset_end - offset_start) {
				int pageHeight = _txtPage1.getBottom() - _txtPage1.getTop() - _txtPage1.getPaddingBottom() - _txtPage1.getPaddingTop();
				_txtChapter.calcPageNoAndRows(pageHeight);
	    	}
	    	setPageText(false);
	    	saveChapter();

		} catch (Exception e) { ; }
	}

	/**
	 * Toggles underline over the selection: any UnderlineSpan touching the range is removed whole,
	 * even where it runs past the selection; with none, one span covering the range is added.
	 * Plain text is wrapped in a SpannableString first.
	 */
	private void underlineText() {

		int pageNo = _txtChapter.getPageNo();
		if (_selectedPage == 2) {
			pageNo++;
		}

		int pageOffset = _txtChapter.getPageOffset(pageNo);
		if (pageOffset < 0) {
			return;
		}

		int offset_start, offset_end;
		if (_edit_offset_1 < _edit_offset_2) {
			offset_start = pageOffset + _edit_offset_1;
			offset_end = offset_start + (_edit_offset_2 - _edit_offset_1);
		}
		else {
			offset_start = pageOffset + _edit_offset_2;
			offset_end = offset_start + (_edit_offset_1 - _edit_offset_2);
		}
		CharSequence c = _txtChapter.getText();

		Spannable sp = null;
		if (c instanceof Spannable) {
			sp = (Spannable)c;
		}
		else {
			sp = new SpannableString(c);
		}
		Object[] spans = sp.getSpans(offset_start, offset_end, UnderlineSpan.class);
		int count = spans.length;
		if (count > 0) {
			while (count > 0) {
				count--;
				sp.removeSpan(spans[count]);
			}
		}
		else {
			sp.setSpan(new UnderlineSpan(), offset_start, offset_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		_txtChapter.setText(sp);

    	setPageText(false);
		saveChapter();
	}

	/**
	 * Writes the chapter back to its local file as HTML, so edits survive reopening. External
	 * storage must be mounted.
	 */
	private void saveChapter() {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AppUtils.showErrorDialog(this, _res.getString(R.string.error_nosdcard));
			return;
		}
		CharSequence c = _txtChapter.getText();
		Spannable sp = null;
		if (c instanceof Spannable) {
			sp = (Spannable)c;
		}
		else {
			sp = new SpannableString(c);
		}
		// Image paths are stored relative to the storage root, the form getImageRelativePath
		// expands again when loading.
		String content = Html.toHtml(sp).trim();

		content = content.replace("<img src=\"" + AppUtils.getSdcardPath() + "/wisbook/books/", "<img src=\"/wisbook/books/");
		// Only the last 20 characters are searched, so only "<br><br>" pairs at the very end are
		// dropped, e.g. a 1000-character result keeps 0..979 as it is and removes pairs only
		// within 980..999.
		if (content.length() > 20) {
			String suffix = content.substring(content.length()-20).replace("<br><br>", "");
			content = content.substring(0, content.length()-20) + suffix;
		}
		String tmpStr = _chapterID.toLowerCase(); // lower case!!!
		String tmpID;
		File fChapter;

		// .wbk and .txt sources are written in place and renamed to .wbh, encoded, or .htm, since
		// the saved text is HTML; OpenChapterTask looks for these names when the first one no
		// longer exists.
		if (tmpStr.endsWith(".wbk") || tmpStr.endsWith(".txt")) {
			tmpID = _chapterID.substring(0, _chapterID.length()-4); // not lower case!!!
			if (tmpStr.endsWith(".wbk")) {
				content = encodeBook(content);
				tmpID = tmpID + ".wbh";
			}
			else {
				tmpID = tmpID + ".htm";
			}
			fChapter = new File(_chapterID);
			AppUtils.writeUTF8StringToFile(content, fChapter);
			fChapter.renameTo(new File(tmpID));
		}
		else {
			// A .wbh file stays encoded; any other name is written as plain HTML.
			if (tmpStr.endsWith(".wbh")) {
				content = encodeBook(content);
			}
			fChapter = new File(_chapterID);
			AppUtils.writeUTF8StringToFile(content, fChapter);
		}
	}

	/**
	 * Shows the selection by making the selected page focusable and setting its EditText
	 * selection; clearEditText undoes each step.
	 */
	private void showEditText() {
		EditText txtPage = _txtPage1;
    	if (_selectedPage == 2) {
    		txtPage = _txtPage2;
    	}
    	txtPage.setFocusable(true);
		txtPage.setFocusableInTouchMode(true);
		txtPage.requestFocus();
		txtPage.setSelection(_edit_offset_1, _edit_offset_2);
	}

	/**
	 * Removes focus and selection from the selected page; when _selectedPage is not 1 it acts on
	 * page 2 if that exists.
	 */
	private void clearEditText() {
    	if (_selectedPage == 1) {
	    	_txtPage1.clearFocus();
	    	_txtPage1.setFocusable(false);
	    	_txtPage1.setFocusableInTouchMode(false);
	    	_txtPage1.setSelection(0, 0);
    	}
    	else if (_txtPage2 != null) {
    		_txtPage2.clearFocus();
    		_txtPage2.setFocusable(false);
    		_txtPage2.setFocusableInTouchMode(false);
    		_txtPage2.setSelection(0, 0);
    	}
	}

	/**
	 * Closes all selection UI: clears the page selection and hides the floating bars and handles.
	 * The speech bar and speech stay while _is_keep_speaking is set.
	 */
	private void hideEditMenu() {

		clearEditText();
    	if (_edit_menu != null) {
    		_edit_menu.setVisibility(View.INVISIBLE);
    	}
    	if (_modify_menu != null) {
    		_modify_menu.setVisibility(View.INVISIBLE);
    	}
    	if (_speech_menu != null) {
    		if (!_is_keep_speaking) {
    			_speech_menu.setVisibility(View.INVISIBLE);
        		if (_speechTask != null) {
        			_speechTask.stopSpeech(this);
        		}
    		}
    		// The selection collapses to its first end whenever a speech bar exists.
    		_edit_offset_2 = _edit_offset_1;
    	}
    	if (_handle_left != null) {
    		_handle_left.setVisibility(View.INVISIBLE);
    	}
    	if (_handle_right != null) {
    		_handle_right.setVisibility(View.INVISIBLE);
    	}
    	_is_edit_menu_showing = false;
	}
    
    /**
     * Shows the handles and the edit bar for the current selection, creating them on first use and
     * moving them into the selected page's frame. Any modify or speech bar is hidden first and
     * speech stopped.
     */
    private void showEditMenu() {
    	if (_modify_menu != null) {
        	_modify_menu.setVisibility(View.INVISIBLE);
        }
    	if (_speech_menu != null) {
    		_speech_menu.setVisibility(View.INVISIBLE);
    		if (_speechTask != null)
    			_speechTask.stopSpeech(this);
    	}
        // One listener serves every button; the button id is the MENU_ITEM_ constant it was
        // created with.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int index = v.getId();
                switch (index) {
                case MENU_ITEM_COPY: // copy
                    hideEditMenu();
                    showDialog(DIALOG_COPYACTION);
                    break;
                case MENU_ITEM_NOTE: // note
            		hideEditMenu();
                	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    	AppUtils.showErrorDialog(ChapterActivity.this, _res.getString(R.string.error_nosdcard));
                    	break;
                    }
	                // A note is a line of ideographic space, the book name with the chapter title
	                // in full-width brackets, the selected text and another such line; the
	                // existing notes.txt text is put in front, so notes build up in order.
	                StringBuilder buf = new StringBuilder("\u3000\n").append(_bookName).append('\uff08').append(_chapterTitle);
	                buf.append("\uff09\n").append(_copy_str).append("\n\u3000");
	                String filename = AppUtils.getSdcardPath() + "/wisbook/notes.txt";
	                File f = new File(filename);
	                if (f.exists()) {
	                	String text = AppUtils.getUTF8StringFromFile(f);
	                	buf.insert(0, text);
	                }
	                String content = buf.toString();
	                AppUtils.writeUTF8StringToFile(content, f);
	                Toast.makeText(ChapterActivity.this, _res.getString(R.string.info_noteadded), Toast.LENGTH_SHORT).show();
	                MyApp appCtx = (MyApp)ChapterActivity.this.getApplicationContext();
	                // Logged-in users also get the whole note text uploaded by SaveNotesTask.
	                if (appCtx.u_id != null) {
	                	BaseActivity.SaveNotesTask notesTask = new BaseActivity.SaveNotesTask(ChapterActivity.this);
	            		notesTask.execute(content);
	            	}
                	break;
                case MENU_ITEM_DICTIONARY: // dict
                	hideEditMenu();
                	showDialog(DIALOG_DICT_LIST);
                    // The selection is also copied to the clipboard.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(_copy_str);
                    Toast.makeText(ChapterActivity.this, _res.getString(R.string.info_copied), Toast.LENGTH_SHORT).show();
                	break;
                case MENU_ITEM_SPEECH: // speech
                	// Speech of a selection uses caret -1, so pages do not follow speech. The
                	// service is bound on first use and speaking then starts from onInit; later
                	// uses speak at once.
                	_speech_caret = -1;
                	if (_speechTask == null) {
                		Intent it = new Intent(ChapterActivity.this, SpeechService.class);
                		bindService(it, mConnection, BIND_AUTO_CREATE);
                	} else
                		doSpeaking();
                	break;
                // Edit opens the modify bar in place of this one.
                case MENU_ITEM_EDIT: // modify
                	showModifyMenu();
                	break;
                }
            }
        };
        EditText txtPage = (_selectedPage == 2) ? _txtPage2 : _txtPage1;
        FrameLayout.LayoutParams fl;
        if (_handle_left == null) {
        	_handle_left = new ImageView(this);
        	_handle_left.setId(HANDLE_LEFT);
            _handle_left.setBackgroundResource(R.drawable.text_select_handle_left);
            _handle_left.setScaleType(ImageView.ScaleType.MATRIX);
            _handle_left.setOnTouchListener(this);
            fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.LEFT;
            ((ViewGroup)txtPage.getParent()).addView(_handle_left, fl);
        } else {
        	fl = (FrameLayout.LayoutParams)_handle_left.getLayoutParams();
        	if (_handle_left.getVisibility() != View.VISIBLE)
        		_handle_left.setVisibility(View.VISIBLE);
        	if (_handle_left.getParent() != txtPage.getParent()) {
                ((ViewGroup)_handle_left.getParent()).removeView(_handle_left);
                ((ViewGroup)txtPage.getParent()).addView(_handle_left);
            }
        }
        // The left handle image is shifted left by 23 dp so its tip meets the start character, and
        // both handles stay at least 42 dp above the page bottom, e.g. baseline 300 with top
        // padding 40 gives y = 343.
        Layout lo = txtPage.getLayout();
        int line1 = lo.getLineForOffset(_edit_offset_1);
        int y1 = Math.min(lo.getLineBaseline(line1) + txtPage.getPaddingTop() + 3, txtPage.getHeight() - MyApp.getPixelsFromDPs(42));
        int x1 = Math.max((int)lo.getPrimaryHorizontal(_edit_offset_1) + txtPage.getPaddingLeft() - MyApp.getPixelsFromDPs(23) + 1, 0);
        fl.setMargins(x1, y1, 0, 0);
        _handle_left.setLayoutParams(fl);
        FrameLayout.LayoutParams fl1;
        if (_handle_right == null) {
        	_handle_right = new ImageView(this);
        	_handle_right.setId(HANDLE_RIGHT);
            _handle_right.setBackgroundResource(R.drawable.text_select_handle_right);
            _handle_right.setScaleType(ImageView.ScaleType.MATRIX);
            _handle_right.setOnTouchListener(this);
            fl1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl1.gravity = Gravity.LEFT;
            ((ViewGroup)txtPage.getParent()).addView(_handle_right, fl1);
        } else {
        	fl1 = (FrameLayout.LayoutParams)_handle_right.getLayoutParams();
        	if (_handle_right.getVisibility() != View.VISIBLE)
        		_handle_right.setVisibility(View.VISIBLE);
        	if (_handle_right.getParent() != txtPage.getParent()) {
                ((ViewGroup)_handle_right.getParent()).removeView(_handle_right);
                ((ViewGroup)txtPage.getParent()).addView(_handle_right);
            }
        }
        int line2 = lo.getLineForOffset(_edit_offset_2);
        int y2 = Math.min(lo.getLineBaseline(line2) + txtPage.getPaddingTop() + 3, txtPage.getHeight() - MyApp.getPixelsFromDPs(42));
        // The right handle stays at least 23 dp inside the right edge.
        int x2 = Math.min((int)lo.getPrimaryHorizontal(_edit_offset_2) + txtPage.getPaddingLeft() - 1, txtPage.getWidth() - MyApp.getPixelsFromDPs(23));
        fl1.setMargins(x2, y2, 0, 0);
        _handle_right.setLayoutParams(fl1);
        // The bar goes 10 px above the first selected line when there is room, more than button
        // height + 20, else 10 px below the lower handle, or mid-page when that would run off the
        // bottom. e.g. button 72 px and top 50: 50 ≤ 92, so it goes below.
        int buttonHeight = MyApp.getPixelsFromDPs(36);
        int top;
        if (line2 >= line1) {
        	top = _padding + lo.getLineTop(line1);
        } else {
        	top = _padding + lo.getLineTop(line2);
        }
        if (top > buttonHeight + 20) {
        	top = top - buttonHeight - 10;
        } else {
        	top = Math.max(y1, y2) + MyApp.getPixelsFromDPs(42) + 10;
        	if (top > txtPage.getHeight() - buttonHeight - 10)
        		top = txtPage.getHeight() / 2;
        }
        // Built once; the Edit button exists only for local books, and id 9 keeps the bar through
        // cleanPage.
        if (_edit_menu == null) {
            _edit_menu = new LinearLayout(this);
            _edit_menu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, MyApp.getPixelsFromDPs(36)));
        	_edit_menu.setBackgroundResource(R.drawable.context_menu);
        	_edit_menu.setOrientation(LinearLayout.HORIZONTAL);
            _edit_menu.setId(9);
            
            addEditMenu(MENU_ITEM_COPY, _res.getString(R.string.menu_copy), _edit_menu, buttonHeight, listener, true, false);
            addEditMenu(MENU_ITEM_NOTE, _res.getString(R.string.menu_note), _edit_menu, buttonHeight, listener, false, false);
            addEditMenu(MENU_ITEM_DICTIONARY, _res.getString(R.string.menu_local_dict), _edit_menu, buttonHeight, listener, false, false);
            addEditMenu(MENU_ITEM_SPEECH, _res.getString(R.string.menu_speech), _edit_menu, buttonHeight, listener, false, false);
            if (_storeID.equals("lc"))
            	addEditMenu(MENU_ITEM_EDIT, _res.getString(R.string.menu_edit), _edit_menu, buttonHeight, listener, false, true);
            FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl2.gravity = Gravity.CENTER_HORIZONTAL;
            fl2.topMargin = top;
            _edit_menu.setLayoutParams(fl2);
            ((ViewGroup)txtPage.getParent()).addView(_edit_menu);
        } else {
        	FrameLayout.LayoutParams fl2 = (FrameLayout.LayoutParams)_edit_menu.getLayoutParams();
        	fl2.topMargin = top;
        	_edit_menu.setLayoutParams(fl2);
        	if (_edit_menu.getVisibility() != View.VISIBLE)
        		_edit_menu.setVisibility(View.VISIBLE);
        	if (_edit_menu.getParent() != txtPage.getParent()) {
                ((ViewGroup)_edit_menu.getParent()).removeView(_edit_menu);
                ((ViewGroup)txtPage.getParent()).addView(_edit_menu);
            }
        }
        _is_edit_menu_showing = true;
    }
    
    /**
     * Swaps the edit bar for highlight, annotation and modify buttons, placed by the same rule as
     * showEditMenu.
     */
    private void showModifyMenu() {
    	if (_edit_menu != null) {
        	_edit_menu.setVisibility(View.INVISIBLE);
        }
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int index = v.getId();
                switch (index) {
                // Highlight runs before hideEditMenu, which may collapse the selection it needs.
                case MENU_ITEM_HIGHLIGHT: // highlight
                	underlineText();
                	hideEditMenu();
                	break;
                case MENU_ITEM_ANNOTATION: // annotation
            		// Annotation and modify hide the bars first; their dialogs then act on the
            		// stored selection offsets.
            		hideEditMenu();
                    showDialog(DIALOG_ANNOTATION);
                	break;
                case MENU_ITEM_MODIFY: // modify
                	hideEditMenu();
                    showDialog(DIALOG_MODIFY);
                    break;
                }
            }
        };
        EditText txtPage = (_selectedPage == 2) ? _txtPage2 : _txtPage1;
        Layout lo = txtPage.getLayout();
        int line1 = lo.getLineForOffset(_edit_offset_1);
        int y1 = Math.min(lo.getLineBaseline(line1) + txtPage.getPaddingTop() + 3, txtPage.getHeight() - MyApp.getPixelsFromDPs(42));
        int line2 = lo.getLineForOffset(_edit_offset_2);
        int y2 = Math.min(lo.getLineBaseline(line2) + txtPage.getPaddingTop() + 3, txtPage.getHeight() - MyApp.getPixelsFromDPs(42));
        int buttonHeight = MyApp.getPixelsFromDPs(36);
        int top;
        if (line2 >= line1) {
        	top = _padding + lo.getLineTop(line1);
        } else {
        	top = _padding + lo.getLineTop(line2);
        }
        if (top > buttonHeight + 20) {
        	top = top - buttonHeight - 10;
        } else {
        	top = Math.max(y1, y2) + MyApp.getPixelsFromDPs(42) + 10;
        	if (top > txtPage.getHeight() - buttonHeight - 10)
        		top = txtPage.getHeight() / 2;
        }
        if (_modify_menu == null) {
        	_modify_menu = new LinearLayout(this);
        	_modify_menu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, MyApp.getPixelsFromDPs(36)));
        	_modify_menu.setBackgroundResource(R.drawable.context_menu);
        	_modify_menu.setOrientation(LinearLayout.HORIZONTAL);
        	_modify_menu.setId(9);

        	addEditMenu(MENU_ITEM_HIGHLIGHT, _res.getString(R.string.menu_highlight), _modify_menu, buttonHeight, listener, true, false);
        	addEditMenu(MENU_ITEM_ANNOTATION, _res.getString(R.string.menu_annotation), _modify_menu, buttonHeight, listener, false, false);
        	addEditMenu(MENU_ITEM_MODIFY, _res.getString(R.string.menu_modify), _modify_menu, buttonHeight, listener, false, true);
	        FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        fl2.gravity = Gravity.CENTER_HORIZONTAL;
	        fl2.topMargin = top;
	        _modify_menu.setLayoutParams(fl2);
	        ((ViewGroup)txtPage.getParent()).addView(_modify_menu);
        } else {
        	FrameLayout.LayoutParams fl2 = (FrameLayout.LayoutParams)_modify_menu.getLayoutParams();
        	fl2.topMargin = top;
        	_modify_menu.setLayoutParams(fl2);
        	if (_modify_menu.getVisibility() != View.VISIBLE)
        		_modify_menu.setVisibility(View.VISIBLE);
        	if (_modify_menu.getParent() != txtPage.getParent()) {
                ((ViewGroup)_modify_menu.getParent()).removeView(_modify_menu);
                ((ViewGroup)txtPage.getParent()).addView(_modify_menu);
            }
        }
    }
    
    /**
     * Shows back, pause and forward controls for running speech in place of the edit bar.
     */
    private void showSpeechMenu() {
    	if (_edit_menu != null)
        	_edit_menu.setVisibility(View.INVISIBLE);
        View.OnClickListener listener  = new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			public void onClick(View v) {
                int index = v.getId();
                Button vItem = (Button)_speech_menu.findViewById(MENU_ITEM_PAUSE);
                switch (index) {
                // Skipping stops current speech and moves 100 ms later; the middle button goes
                // back to its pause caption.
                case MENU_ITEM_BACKWARD: // left
                	if (_speechTask._tts.isSpeaking())
                		_speechTask.stopSpeech(ChapterActivity.this);
                	_handler.postDelayed(new Runnable(){
                		@Override
                		public void run(){
                			_speechTask.doBackward(ChapterActivity.this);
                		}
                	}, 100);
                	vItem.setText(_res.getString(R.string.menu_pause));
                	break;
                case MENU_ITEM_PAUSE: // pause
                	// The middle button's caption holds the state: the pause caption means speech
                	// is running.
                	String caption = vItem.getText().toString();
                	if (caption.equals(_res.getString(R.string.menu_pause))) {
                		_speechTask.pauseSpeaking(ChapterActivity.this);
                		vItem.setText(_res.getString(R.string.menu_continue));
                	} else {
                		_speechTask.resumeSpeaking(ChapterActivity.this);
                		vItem.setText(_res.getString(R.string.menu_pause));
                	}
                	break;
                case MENU_ITEM_FORWARD: // right
                	if (_speechTask._tts.isSpeaking())
                		_speechTask.stopSpeech(ChapterActivity.this);
                	_handler.postDelayed(new Runnable(){
                		@Override
                		public void run(){
                			_speechTask.doForward(ChapterActivity.this);
                		}
                	}, 100);
                	vItem.setText(_res.getString(R.string.menu_pause));
                	break;
                }
            }
        };
        EditText txtPage = (_selectedPage == 2) ? _txtPage2 : _txtPage1;
        int buttonHeight = MyApp.getPixelsFromDPs(36);
        int top;
        // With no selection, as for speech from the caret, the bar sits 2.5 button heights above
        // the page bottom; otherwise it is placed like the edit bar.
        if (_edit_offset_1 == _edit_offset_2) {
        	top = txtPage.getHeight() -  buttonHeight * 5 / 2;
        } else {
        	Layout lo = txtPage.getLayout();
        	int line1 = lo.getLineForOffset(_edit_offset_1);
        	int y1 = Math.min(lo.getLineBaseline(line1) + txtPage.getPaddingTop() + 3, txtPage.getHeight() - MyApp.getPixelsFromDPs(42));
        	int line2 = lo.getLineForOffset(_edit_offset_2);
        	int y2 = Math.min(lo.getLineBaseline(line2) + txtPage.getPaddingTop() + 3, txtPage.getHeight() - MyApp.getPixelsFromDPs(42));
        	if (line2 >= line1) {
        		top = _padding + lo.getLineTop(line1);
        	} else {
        		top = _padding + lo.getLineTop(line2);
        	}
        	if (top > buttonHeight + 20) {
        		top -= buttonHeight + 10;
        	} else {
        		top = Math.max(y1, y2) + MyApp.getPixelsFromDPs(42) + 10;
        		if (top > txtPage.getHeight() - buttonHeight - 10)
        			top = txtPage.getHeight() / 2;
        	}
        }
        if (_speech_menu == null) {
        	_speech_menu = new LinearLayout(this);
        	_speech_menu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, MyApp.getPixelsFromDPs(36)));
        	_speech_menu.setBackgroundResource(R.drawable.context_menu);
        	_speech_menu.setOrientation(LinearLayout.HORIZONTAL);
        	_speech_menu.setId(9);
        	
        	addEditMenu(MENU_ITEM_BACKWARD, " << ", _speech_menu, buttonHeight, listener, true, false);
        	addEditMenu(MENU_ITEM_PAUSE, _res.getString(R.string.menu_pause), _speech_menu, buttonHeight, listener, false, false);
        	addEditMenu(MENU_ITEM_FORWARD, " >> ", _speech_menu, buttonHeight, listener, false, true);
        	FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	fl2.gravity = Gravity.CENTER_HORIZONTAL;
        	fl2.topMargin = top;
        	_speech_menu.setLayoutParams(fl2);
        	((ViewGroup)txtPage.getParent()).addView(_speech_menu);
        } else {
        	FrameLayout.LayoutParams fl2 = (FrameLayout.LayoutParams)_speech_menu.getLayoutParams();
        	fl2.topMargin = top;
        	_speech_menu.setLayoutParams(fl2);
        	if (_speech_menu.getVisibility() != View.VISIBLE)
        		_speech_menu.setVisibility(View.VISIBLE);
        	if (_speech_menu.getParent() != txtPage.getParent()) {
                ((ViewGroup)_speech_menu.getParent()).removeView(_speech_menu);
                ((ViewGroup)txtPage.getParent()).addView(_speech_menu);
            }
            // An existing bar is reset to the pause caption for the new speech.
            Button vItem = (Button)_speech_menu.findViewById(MENU_ITEM_PAUSE);
            vItem.setText(_res.getString(R.string.menu_pause));
        }
        _is_edit_menu_showing = true;
    }
    
    /**
     * Appends a button with id tag to a bar; every button but the first follows a 1 px divider,
     * and the background depends on whether the button is alone, first, last or in the middle.
     */
    private void addEditMenu(int tag, String title, LinearLayout panel, int buttonHeight, View.OnClickListener listener, boolean isFirst, boolean isLast) {
    	if (!isFirst) {
        	View vLine = new View(this);
            vLine.setBackgroundColor(0x55666666);
            panel.addView(vLine, new ViewGroup.LayoutParams(1, buttonHeight));
        }
        Button vItem = new Button(this);
        vItem.setId(tag);
        if (isFirst && isLast)
            vItem.setBackgroundResource(R.drawable.menu_selector_round);
        else if (isFirst)
        	vItem.setBackgroundResource(R.drawable.menu_selector_left);
        else if (isLast)
        	vItem.setBackgroundResource(R.drawable.menu_selector_right); 
        else
        	vItem.setBackgroundResource(R.drawable.menu_selector);
        vItem.setText(title);
        vItem.setTextColor(Color.WHITE);
        vItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        vItem.setPadding(MyApp.getPixelsFromDPs(12), MyApp.getPixelsFromDPs(0), MyApp.getPixelsFromDPs(12), MyApp.getPixelsFromDPs(0));
        vItem.setOnClickListener(listener);
        panel.addView(vItem, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight));
    }
    
    private void moveEditMark(View v, int posX, int posY) {
        // HANDLE_LEFT is the left handle. Any other id is treated as the right one.
        if (v.getId() == HANDLE_LEFT) {
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)_handle_left.getLayoutParams();
            fl.setMargins(posX, posY, 0, 0);
            _handle_left.setLayoutParams(fl);
            // The left handle's text point is 23 dp right of its margin, undoing the shift used
            // when placing it; the right handle's margin is its text point.
            _edit_offset_1 = getTextOffset(fl.leftMargin + MyApp.getPixelsFromDPs(23), fl.topMargin);
        } else {
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)_handle_right.getLayoutParams();
            fl.setMargins(posX, posY, 0, 0);
            _handle_right.setLayoutParams(fl);
            _edit_offset_2 = getTextOffset(fl.leftMargin, fl.topMargin);
        }
        // The page selection is redrawn after each handle move.
        showEditText();
    }
	
	@SuppressWarnings("deprecation")
	private CharSequence getHighlightText(CharSequence c, String key){
		String s;
		boolean isChanged = false;
		
		// Spanned text is compared in its HTML form so a match can be wrapped in a font tag and
		// parsed back with its formatting; plain text is compared as it is and turned into HTML
		// only when it matches.
		if (c instanceof Spanned){
			s = Html.toHtml((Spanned)c);
			
			if (key != null){
				StringBuilder buf = new StringBuilder();	
				for (int i = 0; i < key.length(); i++){
					// This round trip through hex only yields the character's code, e.g. U+4E2D
					// gives 20013, so the key becomes "&#20013;".
					int unicode = Integer.parseInt(Integer.toHexString(key.charAt(i)), 16);
					
					// Html.toHtml writes non-ASCII text as numeric character references, so those
					// characters in the key are rewritten the same way or indexOf would never
					// match.
					if (unicode > 126){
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
				if (!(c instanceof Spanned)){
					s = ChapterView.convertToHtmlStr(s);
				}
	
				// Every occurrence is wrapped, not just the first one found; text inside a tag is
				// left alone.
				s = s.replaceAll(Pattern.quote(key) + "(?![^<]*>)", "<font color=\"#00AA00\">$0</font>");
				isChanged  = true;
			}	
		}
		
		// Only a changed string is parsed back into spans through _txtChapter; otherwise the
		// CharSequence passed in is returned as it was.
		if (isChanged){
			c = _txtChapter.getSpannedText(s);
		}
		
		return c;
	}

	/**
	 * Makes the link open ReviewActivity for this book and chapter; users who are not logged in
	 * get the login dialog instead.
	 */
	public void setReviewEvent(TextView tv){
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp appCtx = (MyApp) getApplicationContext();

				if (appCtx.u_id == null){
					showDialog(DIALOG_LOGIN);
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
	
			// For store "sh" the path is converted with BIG5 for TW books or GBK otherwise, unless
			// that is already the app charset.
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
				// If URL encoding fails the relative path computed so far is returned.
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
	
	/**
	 * Turns an image path into a file path. "/wisbook/books/..." gets the storage root prepended;
	 * "../x" climbs one folder above the chapter's, e.g. chapter "/s/books/B a/ch/1.htm" with
	 * "../img/p.jpg" gives "/s/books/B a/img/p.jpg"; any other path is taken relative to the
	 * chapter's folder.
	 */
	private String getImageRelativePath(String imageUrl){
		String result = imageUrl;
		int p;
		
		//for absolute path
		if (result.startsWith("/wisbook/books/")){
			result = AppUtils.getSdcardPath() + result;
		//for relative path
		}else{
			if (result.startsWith("../")){
				p = _chapterID.lastIndexOf('/');
				
				if (p > 0){
					String filepath = _chapterID.substring(0, p);
					p = filepath.lastIndexOf('/');
					
					if (p > 0){
						result = filepath.substring(0, p) + result.substring(2);
					}else{
						// When there is no folder to climb to, the "../" is simply dropped.
						result = result.substring(3);
					}
				}else{
					result = result.substring(3);
				}
			}else{
				p = _chapterID.lastIndexOf('/');
				
				if (p > 0){
					result = _chapterID.substring(0, p + 1) + result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Maps _textcolor to one of the light-theme colors, using the default for indices outside
	 * 0..4.
	 */
	private int getBlackTextColor(){
		if (_textcolor >= 0 && _textcolor <= 4){
			return TEXT_COLOR_BLACKS[_textcolor];
		}else{
			return TEXT_COLOR_BLACKS[TEXT_COLOR_DEFAULT];
		}
	}
	
	private int getWhiteTextColor(){
		if (_textcolor >= 0 && _textcolor <= 4){
			return TEXT_COLOR_WHITES[_textcolor];
		}else{
			return TEXT_COLOR_WHITES[TEXT_COLOR_DEFAULT];
		}
	}
	
	/**
	 * Picks the day theme from 6:00 to 17:59 and the night theme otherwise, and redraws only when
	 * the id differs from the one applied. It runs at start and on each chapter change, so the
	 * day/night switch happens at those moments.
	 */
	private void setPageTheme(SharedPreferences prefs){
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int themeID;
		
		if (hour >= 6 && hour < 18){
			themeID = prefs.getInt("themeID", 0);
		}else{
			themeID = prefs.getInt("nightThemeID", 0);
		}
		
		if (themeID != _themeID){
			setTextColorByTheme(themeID);
			setPageTheme(themeID);
			_themeID = themeID;
		}
	}
	
	/**
	 * Loads _textcolor from the preference matching the theme's brightness, e.g. theme 11 is
	 * listed in BLACK_THEMES and reads textcolor_white.
	 */
	private void setTextColorByTheme(int themeID){
		String themeStr = "," + themeID + ",";

		if (BLACK_THEMES.indexOf(themeStr) >= 0){
			_textcolor = _prefs.getInt("textcolor_white", TEXT_COLOR_DEFAULT);
		}else{
			_textcolor = _prefs.getInt("textcolor_black", TEXT_COLOR_DEFAULT);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setPageTheme(int themeID){
		BitmapDrawable d = null;
		Bitmap bm;
		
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

		// The header strip is captured from the screen, so it must be taken again with the new
		// background.
		_is_bg_header_ready = false;
		recycleBitmaps();
	}

	/**
	 * Parses the caret suffix, derives a local book's id from its path, then loads content from
	 * the intent, from the MyApp cache or through OpenChapterTask.
	 */
	private void openChapter(){
		int p = _chapterID.indexOf("*");
		
		if (p > 0){
			// e.g. "books/B x/3.txt*1200" gives mark 1200 and id "books/B x/3.txt". A "*" at index
			// 0 is not treated as a suffix.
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
			
			// The text after "<root>/wisbook/books/" is inspected; a leading "D" folder holds the
			// id, e.g. "D123/Bname/1.txt" gives "123".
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
		
		if (_index == SEARCH_INDEX){	//show text passed in by the intent
			CharSequence text = getIntent().getCharSequenceExtra("text");
			if (text != null){
				Message msg = Message.obtain();
				msg.what = MSG_RESET_CHAPTER;
				msg.obj = text;
				_handler.sendMessage(msg);
			}else{
				new OpenChapterTask().execute((String[])null);
			}
		}else{
			MyApp appCtx = (MyApp)getApplicationContext();
			
			// Content cached by onPause is reused; null means it must be loaded.
			if (appCtx.chapter_content == null){
				new OpenChapterTask().execute((String[])null);
			}else{
				Message msg = Message.obtain();
				msg.what = MSG_RESET_CHAPTER;
				msg.obj = appCtx.chapter_content;
				_handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Reloads the chapter through OpenChapterTask.
	 */
	public void openLocalChapter(){
		new OpenChapterTask().execute((String[])null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // The settings flag is cleared so no sub-dialog dismiss saves or reopens settings while
        // state is being saved.
        _tmp_is_setting = false;
        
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
		
		_handler.removeMessages(MSG_TIME_OUT);
        _handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 50 * 60 * 1000);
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

		String chapterID = _chapterID + "*" + _txtChapter.getCaret();
		
		Intent it = getIntent();
		it.putExtra("id", chapterID);
		it.putExtra("title", _chapterTitle);

		MyApp appCtx = (MyApp)getApplicationContext();

		// Text passed in by the intent (SEARCH_INDEX) is never saved to recent files or cached.
		if (_index < SEARCH_INDEX){
	        //save recent opened files and cache the chapter content
			if (!_isErrorPage){
				if (_storeID.equals("lc")){
					appCtx.saveRecent(_storeID + "_" + chapterID, _bookName);
				}else{
					appCtx.saveRecent(_storeID + "_" + _bookID + "/" + chapterID, _bookName);
				}
			}

			if (_isFinishing || isFinishing()){	//finished reading the book
				appCtx.cleanChapterData();
				
				if (_txtChapter != null){
					_txtChapter.cancelTask();
				}
				
				_isFinishing = false;
				
				if (_speechTask != null){
					_speechTask.shutdownSpeech(this);
					unbindService(mConnection);
					_speechTask = null;
				}
				hideEditMenu();
				
			}else{
		        //save chapter content temporarily
				appCtx.chapter_content = _txtChapter.getText();
				if (appCtx.chapter_content.length() == 0){
					appCtx.chapter_content = null;
				}
			}
		}
		
		_handler.removeMessages(MSG_SCREEN_OFF);
		_handler.removeMessages(MSG_TIME_OUT);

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
	
	private int gotoLastPage(boolean isAnimEnable){
		int pageNo = _txtChapter.getLastPage();
		
		if (pageNo > 0){
			if (isAnimEnable && _options[OPTION_PAGE_ANIM] && _index < SEARCH_INDEX){
				if (!_is_bmp_page_ready){
					setCurlBitmap();
				}
				
				if (_is_bmp_page_ready && _vCurl.showOnFront()){							
					if (_pageMode == 1){
						setPageText(true);
						if (setCurlBack((View)_txtPage1.getParent(), CurlView.CURL_TO_RIGHT, pageNo)){
							_vCurl.beginCurling(CurlView.CURL_TO_RIGHT);
						}else{
							_vCurl.sendToBack(false);
						}
					}else{
						setPageText(true);
						if (setCurlBack((View)_txtPage2.getParent(), CurlView.CURL_TO_RIGHT, pageNo + 1)){
							_vCurl.beginCurling(CurlView.CURL_TO_RIGHT);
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
			
		}else if (_index < SEARCH_INDEX && gotoLastChapter(true)){
			pageNo = 0;
		
		}else{				
			pageNo = -1;
		}
		
		return pageNo;
	}
	
	private int gotoNextPage(boolean isAnimEnable){
		int pageNo = _txtChapter.getNextPage();
		
		if (pageNo > 0){
			if (isAnimEnable && _options[OPTION_PAGE_ANIM] && _index < SEARCH_INDEX){
				if (!_is_bmp_page_ready){
					setCurlBitmap();
				}
						
				
				if (_is_bmp_page_ready && _vCurl.showOnFront()){										
					if (_pageMode == 1){
						if (setCurlBack((View)_txtPage1.getParent(), CurlView.CURL_TO_LEFT, pageNo - 1)){
							setPageText(true);
							_vCurl.beginCurling(CurlView.CURL_TO_LEFT);
						}else{							
							setPageText(true);
							_vCurl.sendToBack(false);
						}
					}else{
						setPageText(true);
						if (setCurlBack((View)_txtPage1.getParent(), CurlView.CURL_TO_LEFT, pageNo)){
							_vCurl.beginCurling(CurlView.CURL_TO_LEFT);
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
		
		}else if (_index < SEARCH_INDEX && gotoNextChapter()){
			pageNo = 0;
		
		}else{
			pageNo = -1;
		}
		
		return pageNo;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// While a draw is in progress, defer this work: any pending MSG_NOT_DRAWING is removed first so
		// only one retry, 100 ms later, is ever queued.
		if(_tmp_is_drawing)
		{
			_tmp_is_busy = true;
			_handler.removeMessages(MSG_NOT_DRAWING);
			_handler.sendEmptyMessageDelayed(MSG_NOT_DRAWING, 100);
		}
		else
		{
			if(_tmp_is_resumed)
			{
				_tmp_is_resumed = false;
				// After a resume with the fullscreen option, switch to fullscreen, drop the top
				// margin and return early. The rest of this work happens after MSG_NOT_DRAWING fires
				// 500 ms later, once the new layout has settled.
				if(MyApp.title_height > 0 && _options[OPTION_FULLSCREEN])
				{
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					((FrameLayout.LayoutParams)_vPage.getLayoutParams()).topMargin = 0;
					_tmp_is_busy = true;
					_handler.sendEmptyMessageDelayed(MSG_NOT_DRAWING, 500);
					return;
				}
			}
			
			if(hasFocus && !_tmp_is_act_paused)
			{
				if(!_is_tip_shown && !_is_setting_showing)
	    		{
	    			_is_tip_shown = true;
	    			if(_options[OPTION_CLICK_UPDOWN] || _options[OPTION_CLICK_LEFTRIGHT])
	    			{
	    				String tip_shown_xy = _prefs.getString("tip_shown_xy", null);
	        			// The tip is shown when no value is stored, when "x" is stored and
	        			// OPTION_CLICK_UPDOWN is on, or when "y" is stored and OPTION_CLICK_LEFTRIGHT
	        			// is on. Afterwards "y" is stored if OPTION_CLICK_UPDOWN is on and "x" otherwise.
	        			if(tip_shown_xy == null || (tip_shown_xy.equals("x") && _options[OPTION_CLICK_UPDOWN] || tip_shown_xy.equals("y") && _options[OPTION_CLICK_LEFTRIGHT]))
	        			{
	        				showDialog(DIALOG_TIPS);
	        				
	        				if(_options[OPTION_CLICK_UPDOWN])
	        				{
	        					tip_shown_xy = "y";
	        				}
	        				else
	        				{
	        					tip_shown_xy = "x";
	        				}
	        				SharedPreferences.Editor data = _prefs.edit();
	        				data.putString("tip_shown_xy", tip_shown_xy);
	        				data.commit();
	        			}
	    			}
	    		}
				
				if(_options[OPTION_PAGE_ANIM])
				{
					// Curl handling runs only while _index is below SEARCH_INDEX. The same bound decides
					// whether chapterIndex is saved when changing chapters.
					if(_index < SEARCH_INDEX)
					{	
						if(_vCurl != null && !_vCurl.isInitialized())
						{
							_vCurl.setInitialized();
						}
						
						if(_tmp_is_curl_paused)
						{
							_tmp_is_curl_paused = false;
							if(_vCurl != null && _vCurl.isInitialized())
							{
								showCurl();
								if(_bgHeader != null)
								{
									if(_is_bmp_page_dirty)
									{
										_is_bmp_page_dirty = false;
										setCurlBitmap();
									}
									else if(!_is_bmp_page_ready)
									{
										_handler.sendEmptyMessage(MSG_CURL_RESET);
									}
								}
							}
						}
						
						if(_bgHeader == null)
						{
							initBgHeader();
						}
						prepareCurlBg();
					}
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////
	
	private void showZoomView(Drawable bmp)
	{
		if(_vZoom == null)
		{
			LayoutInflater inflater	 = LayoutInflater.from(this);
			_vZoom = inflater.inflate(R.layout.zoom, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			_vZoom.setLayoutParams(lp);
			_vZoom.setBackgroundColor(Color.BLACK);
			
			Button btnCancel = (Button)_vZoom.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					saveImageToFile(_tmp_image_url);
				}
			});
			
			_zoom_image = (ImageView)_vZoom.findViewById(R.id.image);
			
			if(_zoomListener == null)
			{
				_zoomListener = new ZoomListener();
			}
			
			_zoom_image.setOnTouchListener(_zoomListener);
		}
		
		_vPage.addView(_vZoom);
		_vZoom.bringToFront();
		_isZooming = true;
		
		_zoom_image.setLayoutParams(new LinearLayout.LayoutParams(
			_vPage.getWidth(),
			_vPage.getHeight() - MyApp.getPixelsFromDPs(50)));
		_zoom_image.setImageDrawable(bmp);
	}
	
	////////////////////////////////////////////////////////
	
	private void hideZoomView()
	{
		_vPage.removeView(_vZoom);
		_vZoom = null;
		_isZooming = false;
	}
	
	private void initBgHeader()
	{
		View root = _vPage.getRootView();
		root.setDrawingCacheEnabled(true);
		
		try
		{
			Bitmap screenshot = root.getDrawingCache();
			if(screenshot == null)
			{
				return;
			}
			
			int shadowTop = MyApp.title_height + _curl_top_margin;
			if(MyApp.title_height > 0 && _options[OPTION_FULLSCREEN])
			{
				shadowTop = _curl_top_margin;
			}
			
			int shadowHeight = _padding - 1;
			if(shadowHeight > 10)
			{
				shadowHeight = 10;
			}
			shadowHeight -= _curl_top_margin;
			
			int w = screenshot.getWidth();
			_bgHeader = createBitmap(_bgHeader, w, shadowHeight);
			Canvas canvas = new Canvas(_bgHeader);
			
			Rect src = new Rect(0, shadowTop, w, shadowTop + shadowHeight);
			Rect dst = new Rect(0, 0, w, shadowHeight);
			
			canvas.drawBitmap(screenshot, src, dst, null);
			
			screenshot.recycle();
			_is_bg_header_ready = true;
		}
		catch (Throwable e)
		{
			_is_bg_header_ready = false;
		}
		finally
		{
			root.setDrawingCacheEnabled(false);
		}
	}
	
	private void initCurlView()
	{
		_vCurl = new CurlView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		lp.topMargin = _curl_top_margin;
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		_vCurl.setLayoutParams(lp);
		_vCurl.setBackgroundColor(Color.TRANSPARENT);
		_vCurl.setCurlObserver(this);
		_vCurl.init(MyApp.scale);
		
		if(_pageMode == 1)
		{
			_vCurl.setViewMode(CurlView.SHOW_ONE_PAGE);
		}
		else
		{
			_vCurl.setViewMode(CurlView.SHOW_TWO_PAGES);
		}
		
		_vPage.addView(_vCurl, 0);
	}
	
	private void prepareCurlBg()
	{
		if(_vCurl == null)
		{
			initCurlView();
		}
		
		if(_bgCurl == null || !_is_bg_curl_ready)
		{
			if(_bgHeader == null || !_is_bg_header_ready)
			{
				initBgHeader();
				if(_bgHeader == null || !_is_bg_header_ready) return;
			}
			
			int w = _vPage.getWidth();
			int h = _vPage.getHeight();
			
			_bgCurl = createBitmap(_bgCurl, w, h);
			Canvas canvas = new Canvas(_bgCurl);
			_vPage.getBackground().draw(canvas);
			canvas.drawBitmap(_bgHeader, 0, 0, null);
			
			if(_pageMode == 2)
			{
				_bgFlippedCurl = createBitmap(_bgFlippedCurl, w, h);
				Canvas canvasFlipped = new Canvas(_bgFlippedCurl);
				
				Matrix mat = new Matrix();
				mat.setScale(-1, 1);
				mat.postTranslate(w, 0);
				canvasFlipped.drawBitmap(_bgCurl, mat, null);
			}
			
			_is_bg_curl_ready = true;
			setCurlBitmap();
		}
	}
	
	private Bitmap createBitmap(Bitmap bmp, int w, int h)
	{
		return createBitmap(bmp, w, h, false);
	}
	
	private Bitmap createBitmap(Bitmap bmp, int w, int h, boolean isBackface)
	{
		if(bmp == null)
		{
			if(_vCurl != null && _vCurl.isSupportNPOT() && !isBackface)
			{
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			else
			{
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			}
		}
		else if(bmp.getWidth() == w && bmp.getHeight() == h)
		{
			bmp.eraseColor(Color.TRANSPARENT);
		}
		else
		{
			if(!bmp.isRecycled()) bmp.recycle();
			
			if(_vCurl != null && _vCurl.isSupportNPOT() && !isBackface)
			{
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			else
			{
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			}
		}
		
		return bmp;
	}
	
	private void setCurlBitmap()
	{
		Canvas canvas;
		try
		{
			if(_bgCurl == null || !_is_bg_curl_ready)
			{
				prepareCurlBg();
			}
			
			int w = _vPage.getWidth();
			int h = _vPage.getHeight() - _curl_top_margin;
			_vCurl.removeBmps();
			
			if(_pageMode == 1)
			{	
				int curlW = _vCurl.getCurlWidth(w);
				int curlH = _vCurl.getCurlHeight(h);
				
				View source = (View)_txtPage1.getParent();
				_bmpCurlPage = createBitmap(_bmpCurlPage, curlW, curlH);
				canvas = new Canvas(_bmpCurlPage);
				source.draw(canvas);
				_bmp_page_no = _txtChapter.getPageNo();
				
				_bmpCurlRight = createBitmap(_bmpCurlRight, curlW, curlH);
				canvas = new Canvas(_bmpCurlRight);
				canvas.drawBitmap(_bgCurl, 0, -_curl_top_margin, null);
				canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, null);
				_vCurl.setRightBmp(_bmpCurlRight, w, h, curlW, curlH);
			}
			else
			{
				w /= 2;
				int curlW = _vCurl.getCurlWidth(w);
				int curlH = _vCurl.getCurlHeight(h);
				
				View source = (View)_txtPage1.getParent();
				_bmpCurlPage = createBitmap(_bmpCurlPage, curlW, curlH);
				canvas = new Canvas(_bmpCurlPage);
				source.draw(canvas);
				
				Rect src = new Rect(0, _curl_top_margin, w, h);
				Rect dst = new Rect(0, 0, w, h);
				
				_bmpCurlLeft = createBitmap(_bmpCurlLeft, curlW, curlH);
				canvas = new Canvas(_bmpCurlLeft);
				canvas.drawBitmap(_bgCurl, src, dst, null);
				canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, null);
				_vCurl.setLeftBmp(_bmpCurlLeft, w, h, curlW, curlH);
				
				_bmpCurlPage.eraseColor(Color.TRANSPARENT);
				View source1 = (View)_txtPage2.getParent();
				canvas = new Canvas(_bmpCurlPage);
				source1.draw(canvas);
				_bmp_page_no = _txtChapter.getPageNo() + 1;
					
				Rect src1 = new Rect(w, _curl_top_margin, w * 2, h);
				
				_bmpCurlRight = createBitmap(_bmpCurlRight, curlW, curlH);
				canvas = new Canvas(_bmpCurlRight);
				canvas.drawBitmap(_bgCurl, src1, dst, null);
				canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, null);
				_vCurl.setRightBmp(_bmpCurlRight, w, h, curlW, curlH);
			}
			
			_is_bmp_page_ready = true;
			_bmp_back_page_no = 0;
		}
		catch (Throwable e)
		{
			_is_bmp_page_ready = false;
		}
	}
	
	private void resetCurlBitmap()
	{
		if(_bmpCurlRight != null)
		{
			int w = _vPage.getWidth();
			int h = _vPage.getHeight() - _curl_top_margin;
			if(_pageMode == 2)
			{
				w /= 2;
			}
			
			int curlW = _vCurl.getCurlWidth(w);
			int curlH = _vCurl.getCurlHeight(h);
			_vCurl.removeBmps();
			_vCurl.setRightBmp(_bmpCurlRight, w, h, curlW, curlH);
			if(_pageMode == 2)
			{
				_vCurl.setLeftBmp(_bmpCurlLeft, w, h, curlW, curlH);
			}
			_is_bmp_page_ready = true;
		}
	}
	
	private boolean setCurlBack(View source, int target, int pageNo)
	{
		Canvas canvas;
		try
		{
			int w = _vPage.getWidth();
			int h = _vPage.getHeight() - _curl_top_margin;
			
			if(_pageMode == 1)
			{
				int curlW = _vCurl.getCurlWidth(w);
				int curlH = _vCurl.getCurlHeight(h);
				
				if(pageNo != _bmp_page_no)
				{
					_bmpCurlPage = createBitmap(_bmpCurlPage, curlW, curlH);
					canvas = new Canvas(_bmpCurlPage);
					source.draw(canvas);
					_bmp_page_no = pageNo;
				}
				
				if(pageNo != _bmp_back_page_no)
				{
					_bmpCurlBack = createBitmap(_bmpCurlBack, curlW, curlH, true);
					canvas = new Canvas(_bmpCurlBack);
					// The back face is the THEME_BLACK solid grey or the curl background, with the
					// page drawn over it at alpha 40 of 255 (about 16%) so the text shows through
					// faintly.
					if(_themeID == THEME_BLACK)
						canvas.drawColor(0xFF606060);
					else
						canvas.drawBitmap(_bgCurl, 0, 0, null);
					
					Paint paint = new Paint();
					paint.setAlpha(40);
					canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, paint);
					_bmp_back_page_no = pageNo;
				}
				
				if(target == CurlView.CURL_TO_LEFT)
				{
					_vCurl.setBackBmp(_bmpCurlBack, CurlView.CURL_RIGHT);
				}
				else
				{
					_bmpCurlLeft = createBitmap(_bmpCurlLeft, curlW, curlH);
					canvas = new Canvas(_bmpCurlLeft);
					canvas.drawBitmap(_bgCurl, 0, -_curl_top_margin, null);
					canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, null);
					_vCurl.setLeftBmp(_bmpCurlLeft, w, h, curlW, curlH);
					_vCurl.setBackBmp(_bmpCurlBack, CurlView.CURL_LEFT);
				}
			}
			else if(_pageMode == 2)
			{
				if(pageNo != _bmp_back_page_no)
				{
					w /= 2;
					int curlW = _vCurl.getCurlWidth(w);
					int curlH = _vCurl.getCurlHeight(h);
					
					if(pageNo != _bmp_page_no)
					{
						_bmpCurlPage = createBitmap(_bmpCurlPage, curlW, curlH);
						canvas = new Canvas(_bmpCurlPage);
						source.draw(canvas);
						_bmp_page_no = pageNo;
					}
					
					_bmpCurlBack = createBitmap(_bmpCurlBack, curlW, curlH);
					canvas = new Canvas(_bmpCurlBack);
					
					if(target == CurlView.CURL_TO_RIGHT)
					{
						Rect src = new Rect(0, _curl_top_margin, w, h);
						Rect dst = new Rect(0, 0, w, h);
						canvas.drawBitmap(_bgFlippedCurl, src, dst, null);
					}
					else
					{
						Rect src = new Rect(w, _curl_top_margin, w * 2, h);
						Rect dst = new Rect(0, 0, w, h);
						canvas.drawBitmap(_bgFlippedCurl, src, dst, null);
					}
					
					Matrix mat = new Matrix();
					mat.setScale(-1, 1);
					mat.postTranslate(w, - _curl_top_margin);
					canvas.drawBitmap(_bmpCurlPage, mat, null);
					_bmp_back_page_no = pageNo;
				}
				
				if(target == CurlView.CURL_TO_RIGHT)
				{
					_vCurl.setBackBmp(_bmpCurlBack, CurlView.CURL_LEFT);
				}
				else
				{
					_vCurl.setBackBmp(_bmpCurlBack, CurlView.CURL_RIGHT);
				}
			}
		}
		catch (Throwable e)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onCurlRendered(boolean isCanceled)
	{
		((View)_txtPage1.getParent()).bringToFront();
		if(_txtPage2 != null) 
		{
			((View)_txtPage2.getParent()).bringToFront();
		}
		
		if(isCanceled)
		{
			resetCurlBitmap();
		}
		else
		{
			setCurlBitmap();
		}
	}
	
	@Override
	public void onCurlCanceled(int oldPage)
	{
		gotoPage(oldPage, true);
		_handler.sendEmptyMessageDelayed(MSG_CURL_CANCEL, 100);
	}
	
	@Override
	public void onCurlBegin()
	{
		_handler.sendEmptyMessageDelayed(MSG_CURL_BEGIN, 100);
	}
	
	////////////////////////////////////////////////////////
	
	private void gotoPage(int pageNo, boolean isCurling)
	{
		int oldPage = _txtChapter.getPageNo();
		_txtChapter.setPageNo(pageNo);
		if(oldPage != _txtChapter.getPageNo())
		{
			setPageText(isCurling);
		}
	}
	
	private boolean gotoLastChapter(boolean isToLastPage)
	{
		boolean result = false;
		if(_index > 0)
		{
			MyApp appCtx = (MyApp)getApplicationContext();
			
			_index--;
			HashMap<String, String> chapter = appCtx.chapters.get(_index);
			String id = chapter.get("id");
			
			if(id.equals(_chapterID))
			{
				if(_index > 0)
				{
					_index--;
					chapter = appCtx.chapters.get(_index);
					id = chapter.get("id");
				}
				
				if(id.equals(_chapterID))
				{
					if(_index > 0)
					{
						_index--;
						chapter = appCtx.chapters.get(_index);
						id = chapter.get("id");
					}
				}
			}
			
			if(!id.equals(_chapterID))
			{
				_chapterID = id;
				_chapterTitle = chapter.get("title");
				appCtx.chapter_content = null;
				
				// Suffix asks openChapter to start at the chapter's last page
				if(isToLastPage) _chapterID += "*999999";
				
				setPageTheme(_prefs);
				openChapter();
				if(_index < SEARCH_INDEX)
				{
					appCtx.chapterIndex = _index;
				}
				
				result = true;
			}
		}
		
		return result;
	}
	
	private boolean gotoNextChapter()
	{
		boolean result = false;
		MyApp appCtx = (MyApp)getApplicationContext();
		if(_index < appCtx.chapters.size() - 1)
		{
			_index++;
			HashMap<String, String> chapter = appCtx.chapters.get(_index);
			String id = chapter.get("id");
			
			if(id.equals(_chapterID))
			{
				if(_index < appCtx.chapters.size() - 1)
				{
					_index++;
					chapter = appCtx.chapters.get(_index);
					id = chapter.get("id");
					
					if(id.equals(_chapterID))
					{
						if(_index < appCtx.chapters.size() - 1)
						{
							_index++;
							chapter = appCtx.chapters.get(_index);
							id = chapter.get("id");
						}
						else
						{
							Toast.makeText(this, _res.getString(R.string.info_over), Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, _res.getString(R.string.info_over), Toast.LENGTH_SHORT).show();
				}
			}
			
			if(!id.equals(_chapterID))
			{
				_chapterID = id;
				_chapterTitle = chapter.get("title");
				appCtx.chapter_content = null;
				
				setPageTheme(_prefs);
				openChapter();
				
				if(_index < SEARCH_INDEX)
				{
					appCtx.chapterIndex = _index;
				}
				
				result = true;
			}
		}
		else
		{
			Toast.makeText(this, _res.getString(R.string.info_over), Toast.LENGTH_SHORT).show();
		}
		
		return result;
	}
	
	////////////////////////////////////////////////////////
	
	private void cleanPage(TextView tv)
	{
		hideEditMenu();
		if(_vAd != null)
		{
			_vAd.setVisibility(View.INVISIBLE);
		}
		
		// Remove added child views, keeping the first one and those with the reserved ids
		ViewGroup vGroup = (ViewGroup)tv.getParent();
		for(int i = vGroup.getChildCount() - 1; i > 0; i--)
		{
			int id = vGroup.getChildAt(i).getId();
			if(id != 9 && id != HANDLE_LEFT && id != HANDLE_RIGHT)
			{
				vGroup.removeViewAt(i);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (_isZooming) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_UP) {
				hideZoomView();
			}
			return true;
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SEARCH:
			// Search is only offered while _index is below SEARCH_INDEX; the key is consumed either way.
			if (_index < SEARCH_INDEX && event.getAction() == KeyEvent.ACTION_UP) {
				doSearch(null);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (_is_edit_menu_showing) {
				if (event.getAction() == KeyEvent.ACTION_UP)
					hideEditMenu();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (_is_setting_showing) {
					dismissDialog(DIALOG_SETTING);
					return true;
				}
				if (_is_more_showing) {
					dismissDialog(DIALOG_MORE);
					return true;
				}
				toggleOptionsMenu();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if(_speechTask != null && _speechTask._tts != null && _speechTask._tts.isSpeaking()) {
				break;
			}
			
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				addBrightness(1);
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(_speechTask != null && _speechTask._tts != null && _speechTask._tts.isSpeaking()) {
				break;
			}
			
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				addBrightness(-1);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				gotoNextPage(true);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				gotoNextPage(false);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				gotoLastPage(false);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				gotoLastPage(true);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void doSearch(String key) {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("id", _chapterID);
		intent.putExtra("title", _chapterTitle);
		intent.putExtra("bookID", _bookID);
		intent.putExtra("bookName", _bookName);
		intent.putExtra("store", _storeID);
		intent.putExtra("index", _index);
		intent.putExtra("text", _txtChapter.getText());
		if(key != null) {
			intent.putExtra("key", key);
		}
		// At SEARCH_INDEX the search screen is reused from the back stack rather than stacked again.
		if(_index == SEARCH_INDEX) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
		((MyApp)getApplicationContext()).chapter_content = null;
	}

	private int getProgressFromBrightness(WindowManager.LayoutParams params) {
		int progress;
		if (params.screenBrightness < 0) {
			progress = Math.round(29f);
		} else {
			if (params.screenBrightness < 0.12f) {
				progress = Math
						.round((params.screenBrightness - 0.02f) * 100f);
			} else {
				progress = Math.round((params.screenBrightness - 0.12f)
						* 50f + 10f);
			}
		}
		return progress;
	}

	private void setBrightnessByProgress(int progress,
			WindowManager.LayoutParams params) {
		if (progress >= 10) {
			params.screenBrightness = (progress - 10) / 50f + 0.12f;
		} else {
			params.screenBrightness = progress / 100f + 0.02f;
		}
		getWindow().setAttributes(params);
	}

	private void addBrightness(int value) {
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		int progress = getProgressFromBrightness(params);

		progress += value;
		if (progress < 0) {
			progress = 0;
		}
		if (progress > 54) {
			progress = 54;
		}
		setBrightnessByProgress(progress, params);
		SharedPreferences.Editor data = _prefs.edit();
		data.putFloat("brightness", params.screenBrightness);
		data.commit();
	}

	private void saveImageToFile(final String url) {
		if (url == null || url.length() == 0)
			return;

		final MyApp appCtx = (MyApp) getApplicationContext();
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			AppUtils.showErrorDialog(this,
					_res.getString(R.string.error_nosdcard));
		} else {
			String imageFile = AppUtils.getSdcardPath() + "/download";
			File dir = new File(imageFile);
			if (!dir.exists()) {
				dir.mkdir();
			}
			imageFile += "/wisbook-" + System.currentTimeMillis();
			if (url.toLowerCase().startsWith("http://")) {
				if (appCtx.temp_images == null)
					return;
				Drawable drawable = appCtx.temp_images.get(url);
				if (drawable != null) {
					Bitmap bmp = null;
					try {
						int pageWidth = _txtPage1.getWidth() - _txtPage1.getPaddingLeft()
								- _txtPage1.getPaddingRight();
						Rect bounds = drawable.getBounds();
						if (bounds.bottom > 0) {
							bmp = Bitmap.createBitmap(
									pageWidth,
									bounds.bottom,
									(drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
											: Bitmap.Config.RGB_565));
							bmp.eraseColor(0);
							Canvas canvas = new Canvas(bmp);
							drawable.draw(canvas);
							Bitmap cropped = Bitmap.createBitmap(bmp,
									bounds.left, 0,
									bounds.right - bounds.left, bounds.bottom);
							bmp.recycle();
							if (url.endsWith(".png")) {
								imageFile += ".png";
							} else {
								imageFile += ".jpg";
							}
							BufferedOutputStream out = new BufferedOutputStream(
									new FileOutputStream(imageFile));
							try {
								if (imageFile.endsWith(".png"))
									cropped.compress(Bitmap.CompressFormat.PNG, 80, out);
								else
									cropped.compress(Bitmap.CompressFormat.JPEG, 80,
											out);
								out.flush();
								Toast.makeText(this,
										_res.getString(R.string.info_imagesaved),
										Toast.LENGTH_SHORT).show();
							} finally {
								out.close();
								cropped.recycle();
							}
						}
					} catch (Exception e) {
						Toast.makeText(
								this,
								_res.getString(R.string.error_saveimage) + ":"
										+ e.getMessage(), Toast.LENGTH_SHORT)
								.show();
					} finally {
						if (bmp != null && bmp.isRecycled() == false)
							bmp.recycle();
					}
				}
			} else {
				File fSource = new File(url);
				if (fSource.exists()) {
					try {
						int dotIndex = fSource.getName().lastIndexOf('.');
						if (dotIndex >= 0)
							imageFile += fSource.getName().substring(dotIndex);
						AppUtils.copyFile(new File(url), new File(imageFile));
						Toast.makeText(this,
								_res.getString(R.string.info_imagesaved),
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(
								this,
								_res.getString(R.string.error_saveimage) + ":"
										+ e.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this,
							_res.getString(R.string.error_imgnoexist),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void zoomImage(final String url) {
		if (url == null || url.length() == 0)
			return;

		Drawable drawable = null;
		if (url.toLowerCase().startsWith("http://")) {
			final MyApp appCtx = (MyApp) getApplicationContext();
			if (appCtx.temp_images == null)
				return;
			drawable = appCtx.temp_images.get(url);
		} else {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				AppUtils.showErrorDialog(this,
						_res.getString(R.string.error_nosdcard));
				return;
			} else {
				File fSource = new File(url);
				if (!fSource.exists()) {
					Toast.makeText(this,
							_res.getString(R.string.error_imgnoexist),
							Toast.LENGTH_SHORT).show();
					return;
				}
				drawable = Drawable.createFromPath(url);
			}
		}
		if (drawable != null) {
			int x = (_vPage.getWidth() - drawable.getIntrinsicWidth()) / 2;
			int y = (_vPage.getHeight() - drawable.getIntrinsicHeight()) / 2;
			showZoomView(drawable);
			_zoomListener.beginZoom(new PointF(x, y));
		}
	}

	/*
	 * 触摸事件处理。
	 * (non-Javadoc)
	 * @see
	 * android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (_goto_fast != 0) {
			fastStop();
			return true;
		}
		if (_isEditing) {
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
				_isEditing = false;
				if (_isMoved) {
					_isMoved = false;
				}
				_tmp_image_url = getSelectedImage();
				if (_tmp_image_url != null) {
					clearEditText();
					showDialog(DIALOG_SAVEIMAGE);
				} else if (_edit_offset_1 != _edit_offset_2) {
					_copy_str = getCopyText();
					if (_copy_str != null && _copy_str.length() > 0) {
						showEditMenu();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				_isMoved = true;
				int offset = getTextOffset((int) event.getX(),(int) event.getY());
				if (offset > _edit_length)
					offset = _edit_length;
				_edit_offset_2 = offset;
				showEditText();
				break;
			}
		} else {
			int id = v.getId();
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (id) {
			case R.id.txtPage1:
			case R.id.txtPage2:
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (_isZooming)
						return true;
					if (_isMenuShowing) {
						toggleOptionsMenu();
						_tmp_is_busy = true;
						_vTouched = v;
						mGestureDetector.onTouchEvent(event);
						return true;
					}
					_zoom_old_dist = 0;
					// Page curl runs only when OPTION_PAGE_ANIM is on, a curl view exists and _index
					// is below SEARCH_INDEX.
					if (_options[OPTION_PAGE_ANIM] && _vCurl != null && _index < SEARCH_INDEX) {
						if(_vCurl.isShowing())
							return true;
						int x = (int) event.getX();
						int y = (int) event.getY();
						if (x > v.getWidth() - _padding + _padding_right_px) {
							if (v == _txtPage2 || v == _txtPage1 && _pageMode == 1) {
								if(v == _txtPage2){
									x += v.getWidth();
								}
								final int oldPage = _txtChapter.getPageNo();
								final int pageNo = _txtChapter.getNextPage();
								if (pageNo > 0) {
									if(!_is_bmp_page_ready){
										setCurlBitmap();
									}
									if (_is_bmp_page_ready && _vCurl.showOnFront()) {
										if (_pageMode == 1) {
											if (setCurlBack((View) _txtPage1.getParent(),
													CurlView.CURL_TO_LEFT, oldPage)) {
												setPageText(true);
												_vCurl.doTouchDown(x, y, oldPage, CurlView.CURL_TO_LEFT);
											} else {
												setPageText(true);
												_vCurl.sendToBack(false);
											}
										} else {
											setPageText(true);
											if (setCurlBack((View) _txtPage1.getParent(),
													CurlView.CURL_TO_LEFT, pageNo)) {
												_vCurl.doTouchDown(x, y, oldPage, CurlView.CURL_TO_LEFT);
											} else {
												_vCurl.sendToBack(false);
											}
										}
										return true;
									}
								}
							}
						} else if (x < _padding && v == _txtPage1) {
							final int oldPage = _txtChapter.getPageNo();
							final int pageNo = _txtChapter.getLastPage();
							if (pageNo > 0) {
								if(!_is_bmp_page_ready){
									setCurlBitmap();
								}
								if (_is_bmp_page_ready && _vCurl.showOnFront()) {
									if (_pageMode == 1) {
										setPageText(true);
										if (setCurlBack((View) _txtPage1.getParent(),
												CurlView.CURL_TO_RIGHT, pageNo)) {
											_vCurl.doTouchDown(x, y, oldPage, CurlView.CURL_TO_RIGHT);
										} else {
											_vCurl.sendToBack(false);
										}
									} else {
										setPageText(true);
										if (setCurlBack((View) _txtPage2.getParent(),
												CurlView.CURL_TO_RIGHT, pageNo + 1)) {
											_vCurl.doTouchDown(x, y, oldPage, CurlView.CURL_TO_RIGHT);
										} else {
											_vCurl.sendToBack(false);
										}
									}
									return true;
								}
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP: {
					// Schedules MSG_NOT_BUSY one second after a touch that closed the
					// options menu.
					if(_tmp_is_busy){
						_handler.sendEmptyMessageDelayed(MSG_NOT_BUSY, 1000);
					}
					
					_zoom_old_dist = 0;
					if (_isZooming)
						return true;
					if (_options[OPTION_PAGE_ANIM] && _vCurl != null && _index < SEARCH_INDEX && _vCurl.isShowing()) {
						if(_vCurl.isAnimating())
							return true;
						int x = (int) event.getX();
						int y = (int) event.getY();
						if (v == _txtPage2)
							x += v.getWidth();

						final int localX = x;
						final int localY = y;
						Handler mainHandler = new Handler(getMainLooper());
						mainHandler.post(new Runnable() {
							public void run() {
								_vCurl.doTouchUp(localX, localY);
							}
						});
						return true;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
					if (!_is_edit_menu_showing && _zoom_old_dist > PINCH_MIN_DIST) {
						if (!_isZooming) {
							float newDist = spacing(event);
							if ((newDist - _zoom_old_dist) > PINCH_MIN_DIST) {
								_tmp_image_url = getPinchImage(event);
								if (_tmp_image_url != null) {
									zoomImage(_tmp_image_url);
								}
							}
						}
						return true;
					}
					if (_isZooming)
						return true;
					if (_is_edit_menu_showing) return true;
					if (_options[OPTION_PAGE_ANIM] && _vCurl != null && _index < SEARCH_INDEX && _vCurl.isShowing()) {
						if(_vCurl.isAnimating())
							return true;
						int x = (int) event.getX();
						int y = (int) event.getY();
						if (v == _txtPage2) {
							x += v.getWidth();
						}
						_vCurl.doTouchMove(x, y);
						return true;
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (_isZooming)
						return true;
					_zoom_old_dist = spacing(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Schedules MSG_NOT_BUSY after 100 ms when a pinch ends, only if one is not
					// already pending.
					if(!_tmp_is_busy && _zoom_old_dist > PINCH_MIN_DIST) {
						_tmp_is_busy = true;
						_handler.sendEmptyMessageDelayed(MSG_NOT_BUSY, 100);
					}
					_zoom_old_dist = 0;
					if (_isZooming)
						return true;
					break;
				default:
					break;
				}
				break;
			case R.id.pageno:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int pageNo = ((SeekBar) v).getProgress();
					if (pageNo != _txtChapter.getPageNo())
						gotoPage(pageNo, false);
				}
				return false;
			case HANDLE_LEFT:
			case HANDLE_RIGHT:
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					_handle_event_x = (int) event.getX() + v.getLeft();
					_handle_event_y = (int) event.getY() + v.getTop();
					FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) v
							.getLayoutParams();
					_handle_margin_left = fl.leftMargin;
					_handle_margin_top = fl.topMargin;
					if (_edit_menu != null)
						_edit_menu.setVisibility(View.INVISIBLE);
					if (_modify_menu != null)
						_modify_menu.setVisibility(View.INVISIBLE);
					if (_speech_menu != null) {
						_speech_menu.setVisibility(View.INVISIBLE);
						if (_speechTask != null){
							_speechTask.stopSpeech(this);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int pos_x = _handle_margin_left + (int) event.getX() + v.getLeft() - _handle_event_x;
					int pos_y = _handle_margin_top + (int) event.getY()+ v.getTop() - _handle_event_y;
					moveEditMark(v, pos_x, pos_y);
					break;
				case MotionEvent.ACTION_UP:
					if (_edit_offset_1 != _edit_offset_2) {
						_copy_str = getCopyText();
						if (_copy_str != null && _copy_str.length() > 0) {
							showEditMenu();
							break;
						}
					}
					hideEditMenu();
					break;
				}
				return true;
			}
			_vTouched = v;
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private void toggleOptionsMenu() {
		if (_isMenuShowing) {
			onMenuClosed();
			dismissDialog(DIALOG_MENU);
		} else {
			showDialog(DIALOG_MENU);
			showTitleBar();
		}
	}
	
	private void hideCurl() {
		_vCurl.removeBmps();
		_vCurl.doSynRender();
		_vCurl.onPause();
	}

	private void showCurl() {
		_vCurl.onResume();
		_vCurl.doSynRender();
	}

	private void showTitleBar() {
		if(_title_win!=null && _title_win.isShowing()) return;
		if(MyApp.title_height > 0 && _options[OPTION_FULLSCREEN]) {
			if(_vCurl != null && _vCurl.isInitialized() && !_tmp_is_curl_paused) {
				hideCurl();
				_tmp_is_curl_paused = true;
				_is_bmp_page_ready = false;
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Shift the page up so the status bar does not push it down
			FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) _vPage.getLayoutParams();
			fl.topMargin = MyApp.title_height * -1;
			fl.gravity = Gravity.TOP;
			_vPage.setLayoutParams(fl);
		}
		View v;
		if(_title_win == null) {
			v = LayoutInflater.from(this).inflate(R.layout.chapter_title, null);
			_title_win = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		} else {
 			v = _title_win.getContentView();
 		}
 		_title_win.setWidth(_res.getDisplayMetrics().widthPixels);
 		_title_win.showAtLocation(v, Gravity.TOP, 0, MyApp.title_height);
 		TextView tv = (TextView)v.findViewById(R.id.title);
		tv.setText(_chapterTitle);
		_tvPageInfo_top = (TextView)v.findViewById(R.id.message);
		_tvPageInfo_top.setText(_txtChapter.getPageNo() + "/" + _txtChapter.getPageCount());
		SeekBar pagenoBar = (SeekBar)v.findViewById(R.id.pageno);
		pagenoBar.setOnTouchListener(this);
		pagenoBar.setOnSeekBarChangeListener(this);
		pagenoBar.setMax(_txtChapter.getPageCount());
		pagenoBar.setProgress(_txtChapter.getPageNo());
	}

	private void onMenuClosed() {
		if(_isMenuShowing) {
			_isMenuShowing = false;
			if(_title_win != null && _title_win.isShowing())
				_title_win.dismiss();
			if(!_isFinishing && MyApp.title_height > 0 && _options[OPTION_FULLSCREEN]) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)_vPage.getLayoutParams();
				fl.topMargin = 0;
			}
		}
	}

	private void setMenuSize(ViewGroup.LayoutParams lp, boolean isOnlyLandscape) {
		Display d = getWindowManager().getDefaultDisplay();
		int o = getRequestedOrientation();
		if(o != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
			o != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			if(d.getWidth() < d.getHeight())
				o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		if(o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			int w = (int) (d.getWidth() * 0.6);
			lp.width = w;
		}
		if(!isOnlyLandscape) {
			int h = (int) (d.getHeight() * 0.35);
			lp.height = h;
		}
	}

	private void setContextMenuSize(ViewGroup.LayoutParams lp) {
		Display d = getWindowManager().getDefaultDisplay();
		int o = getRequestedOrientation();
		if(o != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
				o != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			if(d.getWidth() < d.getHeight())
				o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		if(o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			int w = (int) (d.getWidth() * 0.4);
			lp.width = w;
		} else {
			int w = (int) (d.getWidth() * 0.6);
			lp.width = w;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case DIALOG_THEME:
				_tmp_dialog = dialog;
				if(_tmp_is_night) {
					_tmp_themeID = _prefs.getInt("nightThemeID", 0);
					dialog.setTitle(_res.getString(R.string.menu_bg_night));
				} else {
					_tmp_themeID = _prefs.getInt("themeID", 0);
					dialog.setTitle(_res.getString(R.string.menu_bg_day));
				}
				if(_tmp_is_clicked) {
					_tmp_is_clicked = false;
					if(_tmp_themeID != _themeID){
						setTextColorByTheme(_tmp_themeID);
						setPageTheme(_tmp_themeID);
					}
				}
				GridView vGrid = (GridView)dialog.findViewById(R.id.gridview1);
				setMenuSize(vGrid.getLayoutParams(), false);
				break;
			case DIALOG_FONT:
			{
				_tmp_dialog = dialog;
				_tmp_fontname = _prefs.getString("fontname", TYPEFACE_NORMAL);
				TextView tv = (TextView)dialog.findViewById(R.id.txtFontname);
				tv.setText(_tmp_fontname);
				String [] colorlist = _res.getStringArray(R.array.text_colors);
				TextView tv1 = (TextView)dialog.findViewById(R.id.txtTextcolor);
				if(_textcolor < 0 || _textcolor > 4)
					tv1.setText(colorlist[TEXT_COLOR_DEFAULT]);
				else
					tv1.setText(colorlist[_textcolor]);
				_tmp_fontsize = _prefs.getFloat("fontsize", FONTSIZE_NORMAL);
				SeekBar barFontsize = (SeekBar)dialog.findViewById(R.id.barFontsize);
				barFontsize.setMax(10);
				barFontsize.setOnSeekBarChangeListener(this);
				barFontsize.setProgress(getIndexFromFontSize(_tmp_fontsize));
				View vFont = dialog.findViewById(R.id.loFontsize);
				setMenuSize(vFont.getLayoutParams(), true);
			}
				break;
			case DIALOG_SPACE:
				_tmp_dialog = dialog;
				_tmp_pagespace = getPageSpaceFromPref();
				if(_tmp_pagespace < PAGESPACE_MIN) _tmp_pagespace = PAGESPACE_MIN;
				SeekBar barPagespace = (SeekBar)dialog.findViewById(R.id.barPagespace);
				// Page space runs from 7 in steps of 3
				barPagespace.setMax(19);
				barPagespace.setOnSeekBarChangeListener(this);
				barPagespace.setProgress((_tmp_pagespace - PAGESPACE_MIN) / 3);

				_tmp_linespace = _prefs.getFloat("linespace", LINESPACE_NORMAL);
				SeekBar barLinespace = (SeekBar)dialog.findViewById(R.id.barLinespace);
				barLinespace.setMax(10);
				barLinespace.setOnSeekBarChangeListener(this);
				barLinespace.setProgress(getIndexFromLineSpace(_tmp_linespace));

				View vSpace = dialog.findViewById(R.id.loFontspace);
				setMenuSize(vSpace.getLayoutParams(), true);
				break;
			case DIALOG_OTHERS:
			{
				_tmp_dialog = dialog;
				ListView lv = ((AlertDialog)dialog).getListView();
				lv.setItemChecked(0, _options[OPTION_CLICK_UPDOWN]);
				lv.setItemChecked(1, _options[OPTION_CLICK_LEFTRIGHT]);
				lv.setItemChecked(2, _options[OPTION_PAGE_ANIM]);
				// When one option row is not shown, the later rows move up by one
				int offset = 0;
				if(!MyApp.is_tablet) {
					lv.setItemChecked(3, !_options[OPTION_FULLSCREEN]);
					offset = 1;
				} else if(MyApp.title_height == 0) {
					lv.setItemChecked(3, _options[OPTION_HEADLINE]);
					offset = 1;
				} else {
					lv.setItemChecked(3, !_options[OPTION_FULLSCREEN]);
					lv.setItemChecked(4, _options[OPTION_HEADLINE]);
				}
				lv.setItemChecked(5 - offset, _options[OPTION_TWOPAGES]);
				lv.setItemChecked(6 - offset, _options[OPTION_FASTPAGE]);
				for(int i=0; i<_tmp_options.length; i++) {
					_tmp_options[i] = _options[i];
				}
			}
				break;
			case DIALOG_TYPEFACE:
			case DIALOG_TEXTCOLOR:
				_tmp_popmenu = dialog;
				setMenuSize(dialog.getWindow().getAttributes(), true);
				break;
			case DIALOG_LOGIN:
				_tmp_dialog = dialog;
				BaseActivity.prepareLoginDialog(dialog, this);
				break;
			case DIALOG_COPYACTION:
			case DIALOG_DICT_LIST:
			case DIALOG_DICT_CONFIG:
				if(MyApp.is_tablet)
					setContextMenuSize(dialog.getWindow().getAttributes());
				break;
			case DIALOG_BRIGHTNESS:
			{
				_tmp_dialog = dialog;
				SeekBar brightnessBar = (SeekBar)dialog.findViewById(R.id.brightnessBar);
				brightnessBar.setMax(54);
				brightnessBar.setOnSeekBarChangeListener(this);
				CheckBox chkAuto = (CheckBox)dialog.findViewById(R.id.chkAuto);
				chkAuto.setChecked(_is_auto_brightness);
				brightnessBar.setEnabled(!_is_auto_brightness);

				if(!_is_auto_brightness) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					int p = getProgressFromBrightness(lp);
					if (p < 0)
						p = 0;
					if (p > 54)
						p = 54;
					brightnessBar.setProgress(p);
				}
			}
				break;
			case DIALOG_TIPS:
			{
				_tmp_dialog = dialog;

				LinearLayout lo = (LinearLayout)dialog.findViewById(R.id.panelTip);
				View v = dialog.findViewById(R.id.tip2);
				LinearLayout.LayoutParams lParam =
						(LinearLayout.LayoutParams) v.getLayoutParams();
				int margin = MyApp.getPixelsFromDPs(4);
				if (_options[OPTION_CLICK_UPDOWN] && _pageMode == 1) {
					lo.setOrientation(LinearLayout.VERTICAL);
					lParam.setMargins(margin, 0, margin, 0);
				} else {
					lo.setOrientation(LinearLayout.HORIZONTAL);
					lParam.setMargins(0, margin, 0, margin);
				}
				if (MyApp.title_height > 0) {
					if (_options[OPTION_FULLSCREEN])
						dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					else
						dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
				break;
			case DIALOG_SAVEIMAGE:
				setContextMenuSize(dialog.getWindow().getAttributes());
				break;
			case DIALOG_ANNOTATION:
			{
				_tmp_dialog = dialog;
				EditText txtEdit = (EditText)dialog.findViewById(R.id.txtEdit);
				txtEdit.setText("");
			}
				break;
			case DIALOG_MODIFY:
			{
				_tmp_dialog = dialog;
				String copied = getSelectedText();
				if(copied != null && copied.length() > 0) {
					EditText txtEdit = (EditText) dialog.findViewById(R.id.txtEdit);
					txtEdit.setText(copied);
				}
			}
				break;
			case DIALOG_MENU:
				_tmp_dialog = dialog;
				if(_index < SEARCH_INDEX && !_isErrorPage) {
					// Item 3 goes to the next chapter, item 1 to the previous one
					ViewGroup vItem = (ViewGroup) dialog.findViewById(3);
					ImageView vIcon = (ImageView) vItem.getChildAt(0);
					TextView tv = (TextView) vItem.getChildAt(1);
					PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					MyApp myApp = (MyApp) getApplicationContext();
					if (_index < myApp.chapters.size() - 1) {
						vItem.setEnabled(true);
						vIcon.clearColorFilter();
						tv.setTextColor(0xCCFFFFFF);
					} else {
						vItem.setEnabled(false);
						vIcon.setColorFilter(greyFilter);
						tv.setTextColor(Color.GRAY);
					}
					vItem = (ViewGroup) dialog.findViewById(1);
					vIcon = (ImageView) vItem.getChildAt(0);
					tv = (TextView) vItem.getChildAt(1);
					if (_index > 0) {
						vItem.setEnabled(true);
						vIcon.clearColorFilter();
						tv.setTextColor(0xCCFFFFFF);
					} else {
						vItem.setEnabled(false);
						vIcon.setColorFilter(greyFilter);
						tv.setTextColor(Color.GRAY);
					}
				}
				break;
			case DIALOG_MORE:
				setMenuSize(dialog.getWindow().getAttributes(), true);
				break;
		}
	}

	private String getAppLabelFromName(String appName) {
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(appName, 0);
			if(info != null)
				return pm.getApplicationLabel(info).toString();
		} catch (Exception e) {}
		return null;
	}

	private String getCopyText() {
		String copied = getSelectedText();
		if(copied != null)
			copied = copied.trim();
		return copied;
	}

	private String getSelectedText() {
		String s;
		try {
			EditText txtPage = _selectedPage == 2 ? _txtPage2 : _txtPage1;
			CharSequence c = txtPage.getText();
			if (_edit_offset_1 < _edit_offset_2)
				c = txtPage.getText().subSequence(_edit_offset_1, _edit_offset_2);
			else
				c = txtPage.getText().subSequence(_edit_offset_2, _edit_offset_1);
			s = c.toString();
			// A selection that is only an image placeholder holds no text
			if(c instanceof Spanned && s.trim().length()==1) {
				String text = Html.toHtml((Spanned)c);
				if(text.indexOf("<img ") >= 0)
					s = null;
			}
		} catch(Exception e) {
			s = null;
		}
		return s;
	}

	private String getSelectedImage() {
		String s = null;
		try {
			EditText txtPage = _selectedPage == 2 ? _txtPage2 : _txtPage1;
			CharSequence c = txtPage.getText();
			if(c instanceof Spanned) {
				int offset1, offset2;
				if (_edit_offset_1 < _edit_offset_2) {
					offset1 = _edit_offset_1;
					offset2 = _edit_offset_2;
				} else {
					offset1 = _edit_offset_2;
					offset2 = _edit_offset_1;
				}
				// Widen the range by one character on each side to catch an image span
				offset1 = Math.max(offset1 - 1, 0);
				offset2 = Math.min(offset2 + 1, c.length());
				c = c.subSequence(offset1, offset2);
				String text = Html.toHtml((Spanned)c);
				int p = text.indexOf("<img ");
				if (p >= 0) {
					int p1 = text.indexOf("src=\"", p) + 5;
					int p2 = text.indexOf("\"", p1 + 1);
					return p2 > p1 ? text.substring(p1, p2) : null;
				}
			}else
				s = null;
		} catch(Exception e) {
		}
		return s;
	}

	private String getPinchImage(MotionEvent event) {
		String s = null;
		if(_vTouched == null) return s;
		try {
			TextView tvPage = null;
			if (_vTouched == _txtPage2) {
				tvPage = _txtPage2;
				_selectedPage = 2;
			}else if (_vTouched == _txtPage1) {
				tvPage = _txtPage1;
				_selectedPage = 1;
			}
			if (tvPage==null)
				return null;
			CharSequence c = tvPage.getText();
			if (c instanceof Spanned) {
				_edit_length = c.length();
				if (_edit_length == 0) return null;
				int offset = getTextOffset((int) event.getX(), (int) event.getY());
				if (offset <= 0)
					offset = 1;
				else if (offset > _edit_length)
					offset = _edit_length;
				int edit_offset_1 = offset - 1;
				int edit_offset_2;
				if (offset < _edit_length)
					edit_offset_2 = offset + 1;
				else if (offset > _edit_length)
					edit_offset_2 = _edit_length;
				else
					edit_offset_2 = offset;
				c = c.subSequence(edit_offset_1, edit_offset_2);
				String text = Html.toHtml((Spanned)c);
				int p = text.indexOf("<img ");
				if(p >= 0) {
					int p1 = text.indexOf("src=\"", p) + 5;
					int p2 = text.indexOf("\"", p1 + 1);
					return p2 > p1 ? text.substring(p1, p2) : null;
				}
			}
		} catch(Exception e) {
		}
		return s;
	}

	/**
	 * This brings back the settings dialog (DIALOG_SETTING) after a sub-dialog and clears the flag that marked the
	 * sub-dialog as opened from settings.
	 */
	private void restoreSettingDialog() {
		_tmp_is_drawing = true;
		showDialog(DIALOG_SETTING);
		_is_setting_showing = true;
		_tmp_is_setting = false;
	}

	private Dialog createThemeDialog() {
		ArrayList<HashMap<String, String>> items = new ArrayList<>();
		HashMap<String, String> item = new HashMap<>();
		for (int i = 0; i < 16; i++) {
			item.put( "ItemTitle", "Wisbook");
			item.put("ItemData", null);
			items.add(item);
		}
		ThemeListAdapter adapter = new ThemeListAdapter(this, items);
		GridView lvTheme = (GridView)LayoutInflater.from(this).inflate(R.layout.mygrid, null);
		lvTheme.setCacheColorHint(0);
		lvTheme.setAdapter(adapter);
		lvTheme.setNumColumns(2);
		int padding = MyApp.getPixelsFromDPs(2);
		lvTheme.setPadding(padding, 0, padding, 0);
		lvTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_tmp_themeID = position;
				setTextColorByTheme(_tmp_themeID);
				setPageTheme(_tmp_themeID);
			}
		});
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(_tmp_is_night?_res.getString(R.string.menu_bg_night):
					_res.getString(R.string.menu_bg_day))
				.setView(lvTheme)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dismissed) {
				if(_tmp_is_setting) {
					if (_tmp_is_night) {
						int themeID = _prefs.getInt("nightThemeID", 0);
						if (themeID != _tmp_themeID) {
							SharedPreferences.Editor data = _prefs.edit();
							data.putInt("nightThemeID", _tmp_themeID);
							data.commit();
						}
					} else {
						int themeID = _prefs.getInt("themeID", 0);
						if (themeID != _tmp_themeID) {
							SharedPreferences.Editor data = _prefs.edit();
							data.putInt("themeID", _tmp_themeID);
							data.commit();
						}
					}
					_themeID = _tmp_themeID;
					restoreSettingDialog();
				}
			}
		});
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND |
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private Dialog createFontDialog() {
		// 设置
		LayoutInflater factory = LayoutInflater.from(this);
		final View vFont = factory.inflate(R.layout.fontsize, null);
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(_res.getString(R.string.menu_font))
				.setView(vFont)
	            .create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if( _tmp_is_setting ) {
					// 覆盖保存文字颜色
					String themeStr = "," + _themeID + ",";
					if( BLACK_THEMES.indexOf(themeStr) >= 0 ) {
						int currentColor = _prefs.getInt("textcolor_white", TEXT_COLOR_DEFAULT);
						if( currentColor != _textcolor ) {
							SharedPreferences.Editor data = _prefs.edit();
							data.putInt("textcolor_white", _textcolor);
							data.commit();
						}
					}else{
						int currentColor = _prefs.getInt("textcolor_black", TEXT_COLOR_DEFAULT);
						if( currentColor != _textcolor ) {
							SharedPreferences.Editor data = _prefs.edit();
							data.putInt("textcolor_black", _textcolor);
							data.commit();
						}
					}
					
					float fontsize = _txtPage1.getTextSize();
					Typeface fontname = _txtPage1.getTypeface();
					if( _txtChapter.getTextSize() != fontsize
						|| _txtChapter.getTypeface() != fontname ) {
						// 覆盖保存文字大小和字体
						SharedPreferences.Editor data = _prefs.edit();
						data.putFloat("fontsize", _tmp_fontsize);
						data.putString("fontname", _tmp_fontname);
						data.commit();
						refreshChapter();
					}
					restoreSettingDialog();
				}
			}
		});
		TextView tv = (TextView)vFont.findViewById(R.id.txtFontname);
		tv.setCursorVisible(false);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// DIALOG_TYPEFACE is the typeface list and DIALOG_TEXTCOLOR is the text color list. Both write
				// back into views found in _tmp_dialog.
				showDialog(DIALOG_TYPEFACE);
			}
		});
		tv = (TextView)vFont.findViewById(R.id.txtTextcolor);
		tv.setCursorVisible(false);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_TEXTCOLOR);
			}
		});
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private Dialog createTypefaceDialog() {
		// 字体
		final String[] facelist = {
				"Sans-Serif", "Serif", "Monospace"
		};
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(_res.getString(R.string.menu_fontname))
	    .setItems(facelist, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// The 'which' argument contains the index position of the selected item
	        	TextView tv = (TextView)_tmp_dialog.findViewById(R.id.txtFontname);
	    		switch( which ) {
	    		case 0:
	    			_tmp_fontname = "Sans-Serif";
	    			tv.setText(_tmp_fontname);
	    			_txtPage1.setTypeface(Typeface.SANS_SERIF);
	    			if( _txtPage2 != null )
	    				_txtPage2.setTypeface(Typeface.SANS_SERIF);
	    			break;
	    		case 1:
	    			_tmp_fontname = "Serif";
	    			tv.setText(_tmp_fontname);
	    			_txtPage1.setTypeface(Typeface.SERIF);
	    			if( _txtPage2 != null )
	    				_txtPage2.setTypeface(Typeface.SERIF);
	    			break;
	    		case 2:
	    			_tmp_fontname = "Monospace";
	    			tv.setText(_tmp_fontname);
	    			_txtPage1.setTypeface(Typeface.MONOSPACE);
	    			if( _txtPage2 != null )
	    				_txtPage2.setTypeface(Typeface.MONOSPACE);
	    			break;
	    		}
	        }
	    }).create();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private Dialog createTextcolorDialog() {
		// 文字颜色
		final String[] colorlist = _res.getStringArray(R.array.text_colors);
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(_res.getString(R.string.menu_fontcolor))
	    .setItems(colorlist, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// The 'which' argument contains the index position of the selected item
	        	TextView tv = (TextView)_tmp_dialog.findViewById(R.id.txtTextcolor);
	    		tv.setText(colorlist[which]);
	    		_textcolor = which;
	    		setPageTheme(_themeID);
	        }
	    }).create();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private Dialog createSpaceDialog() {
		// 间距
		LayoutInflater factory = LayoutInflater.from(this);
		final View vSpace = factory.inflate(R.layout.fontspace, null);
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(_res.getString(R.string.menu_space))
				.setView(vSpace)
	            .create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if( _tmp_is_setting ) {
					int padding = _txtPage1.getPaddingLeft();
					float line_h = _txtPage1.getLineHeight();
					if( _txtChapter.getPaddingLeft() != padding
						|| _txtChapter.getLineHeight() != line_h ) {
						// 覆盖保存
						SharedPreferences.Editor data = _prefs.edit();
						data.putInt("pagespace", _tmp_pagespace);
						data.putFloat("linespace", _tmp_linespace);
						data.commit();
						refreshChapter();
					}
					restoreSettingDialog();
				}
			}
		});
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private Dialog createBrightnessDialog() {
		// 屏幕亮度
		final LayoutInflater factory = LayoutInflater.from(this);
		final View vRoot = factory.inflate(R.layout.brightness, null);
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(_res.getString(R.string.menu_bright))
				.setView(vRoot)
	            .create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if( _tmp_is_setting ) {
					SharedPreferences.Editor data = _prefs.edit();
					if( !_is_auto_brightness ) // 手动调节
						data.putFloat("brightness", getWindow().getAttributes().screenBrightness);
					data.putBoolean("auto_brightness", _is_auto_brightness);
					data.commit();
					restoreSettingDialog();
				}
			}
		});
		
		CheckBox chkAuto = (CheckBox)vRoot.findViewById(R.id.chkAuto);
		chkAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				SeekBar brightnessBar = (SeekBar)vRoot.findViewById(R.id.brightnessBar);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				if( isChecked ) {
					// 自动调节
					brightnessBar.setEnabled(false);
					lp.screenBrightness = _sys_brightness;
					getWindow().setAttributes(lp);
				}else{
					// 手动调节
					brightnessBar.setEnabled(true);
					float brightness = _prefs.getFloat("brightness", 0.5f);
					if( brightness != lp.screenBrightness ) {
						lp.screenBrightness = brightness;
						getWindow().setAttributes(lp);
					}
					int p = getProgressFromBrightness(lp);
					if( p < 0 )
						p = 0;
					if( p > 54 )
						p = 54;
					brightnessBar.setProgress(p);
				}
				_is_auto_brightness = isChecked;
			}
		});
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private Dialog createOptionsDialog() {
		String [ ] tmplist = _res.getStringArray(R.array.page_options);
		/* 精简显示选项 */
		String [ ] optionlist;
		if( !MyApp.is_tablet ) {
			// 手机去掉第5项
			List<String> l = new ArrayList<String>(Arrays.asList(tmplist));
			l.remove(4);
			optionlist = new String[l.size()];
			l.toArray(optionlist);
		}else if( MyApp.title_height == 0 ) {
			// 无标题栏时去掉第4项
			List<String> l = new ArrayList<String>(Arrays.asList(tmplist));
			l.remove(3);
			optionlist = new String[l.size()];
			l.toArray(optionlist);
		}else{
			optionlist = tmplist;
		}
		// 其它选项
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(_res.getString(R.string.menu_others))
	    .setMultiChoiceItems(optionlist, null, new DialogInterface.OnMultiChoiceClickListener() {
	    	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    		int offset = 0;
	    		if( !MyApp.is_tablet )
	    			offset = 1;
	    		else if( MyApp.title_height == 0 )
	    			offset = 1;
	    		switch( which ) {
	    		case 0:
	    		case 1:
	    		case 2:
	    			_tmp_options[which] = isChecked;
	    			break;
	    		case 3:
	    			if( offset == 0 )
	    				_tmp_options[which] = !isChecked;
	    			else if( !MyApp.is_tablet )
	    				_tmp_options[which] = !isChecked;
	    			else if( MyApp.title_height == 0 )
	    				_tmp_options[which + 1] = isChecked;
	    			break;
	    		case 4:
	    		case 5:
	    			if( offset == 0 )
	    				_tmp_options[which] = isChecked;
	    			else
	    				_tmp_options[which + 1] = isChecked;
	    			break;
	    		case 6:
	    			_tmp_options[which] = isChecked;
	    			break;
	    		}
	    		if( which == 0 && isChecked ) {
	    			ListView lv = ((AlertDialog)dialog).getListView();
	    			lv.setItemChecked(1, false);
	    			_tmp_options[OPTION_CLICK_LEFTRIGHT] = false;
	    			lv.setItemChecked(2, false);
	    			_tmp_options[OPTION_PAGE_ANIM] = false;
	        	}else if( which == 1 && isChecked ) {
	        		ListView lv = ((AlertDialog)dialog).getListView();
	    			lv.setItemChecked(0, false);
	    			_tmp_options[OPTION_CLICK_UPDOWN] = false;
	        	}else if( which == 2 && isChecked ) {
	        		ListView lv = ((AlertDialog)dialog).getListView();
	        		if( lv.isItemChecked(0) ) {
		        		lv.setItemChecked(0, false);
		    			_tmp_options[OPTION_CLICK_UPDOWN] = false;
		    			lv.setItemChecked(1, true);
		    			_tmp_options[OPTION_CLICK_LEFTRIGHT] = true;
	        		}
	    		}
	    	}
	    }).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if( !_tmp_is_setting )
					return;
	    		// 保存原设置，用于判断是否需要刷新
	    		boolean isFullScreen = _options[OPTION_FULLSCREEN];
	    		boolean hasHeadline = _options[OPTION_HEADLINE];
				_options[OPTION_CLICK_UPDOWN] = _tmp_options[OPTION_CLICK_UPDOWN];
				_options[OPTION_FULLSCREEN] = _tmp_options[OPTION_FULLSCREEN];
				_options[OPTION_HEADLINE] = _tmp_options[OPTION_HEADLINE];
				_options[OPTION_TWOPAGES] = _tmp_options[OPTION_TWOPAGES];
				_options[OPTION_FASTPAGE] = _tmp_options[OPTION_FASTPAGE];
				_options[OPTION_PAGE_ANIM] = _tmp_options[OPTION_PAGE_ANIM];
				if( _options[OPTION_CLICK_UPDOWN] )
					_options[OPTION_CLICK_LEFTRIGHT] = false; // click_gotopage 与 click_gotopage_lr 互斥
				else
					_options[OPTION_CLICK_LEFTRIGHT] = _tmp_options[OPTION_CLICK_LEFTRIGHT];
				setPaddingTopOffset();
				SharedPreferences.Editor data = _prefs.edit();
		    	data.putBoolean("click_gotopage", _options[OPTION_CLICK_UPDOWN]);
		    	data.putBoolean("full_screen", _options[OPTION_FULLSCREEN]);
		    	data.putBoolean("show_headline", _options[OPTION_HEADLINE]);
		    	data.putBoolean("click_gotopage_lr", _options[OPTION_CLICK_LEFTRIGHT]);
		    	data.putBoolean("twopage_mode", _options[OPTION_TWOPAGES]);
		    	data.putBoolean("page_anim", _options[OPTION_PAGE_ANIM]);
		    	data.putBoolean("fast_page", _options[OPTION_FASTPAGE]);
		        data.commit();
		        _is_tip_shown = false;
		        boolean isRefreshing = false;
		        if( isFullScreen != _options[OPTION_FULLSCREEN]
		        	|| hasHeadline != _options[OPTION_HEADLINE] ) {
		        	toggleFullScreen();
		        	isRefreshing = true;
		        }
		        if( _isWideScreen ) {
		        	if( _options[OPTION_TWOPAGES] && _pageMode == 1
		        		|| !_options[OPTION_TWOPAGES] && _pageMode == 2 ) {
		        		setPageMode();
		        		setTextStyle();
		        		_is_bg_curl_ready = false;
		        		_is_bmp_page_ready = false;
		        		isRefreshing = true;
		        	}
		        }
		        if( isRefreshing )
		        	refreshPage();
				restoreSettingDialog();
			}
		});
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private Dialog createSaveImageDialog() {
		final String[] menus = {
				_res.getString(R.string.menu_getimage),
				_res.getString(R.string.menu_zoomimage)
		};
		Dialog dialog = new AlertDialog.Builder(this)
		.setItems(menus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if( which == 0 ) {
					// 保存图片
					saveImageToFile(_tmp_image_url);
				}else{
					// 图片缩放
					zoomImage(_tmp_image_url);
				}
			}
		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private Dialog createAnnotationDialog() {
		final LayoutInflater factory = LayoutInflater.from(this);
		final View vEdit1 = factory.inflate(R.layout.textarea, null);
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(_res.getString(R.string.menu_annotation))
			.setView(vEdit1)
			.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText txtEdit = (EditText)vEdit1.findViewById(R.id.txtEdit);
					String tmp_str = txtEdit.getText().toString().trim();
					if( tmp_str.length() > 0 )
						annotationText("（" + tmp_str + "）");
				}
			})
			.setNegativeButton(_res.getString(R.string.btn_cancel), null)
			.create();
		final EditText txtEdit1 = (EditText)vEdit1.findViewById(R.id.txtEdit);
		txtEdit1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = txtEdit1.getText().toString(); // 从编辑区域获取文字
				if( text.endsWith("\n") )
					txtEdit1.setText(text.subSequence(0, text.length() - 1));
				else
					txtEdit1.setText(text + "\n"); // 把文字赋到编辑区域
			}
		});
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}

	private Dialog createModifyDialog() {
		final LayoutInflater factory = LayoutInflater.from(this);
		final View vEdit = factory.inflate(R.layout.textarea, null);
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(_res.getString(R.string.menu_modify))
			.setView(vEdit)
			.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText txtEdit = (EditText)vEdit.findViewById(R.id.txtEdit);
					String tmp_str = txtEdit.getText().toString();
					if( tmp_str.endsWith("\n") )
						tmp_str = tmp_str.substring(0, tmp_str.length() - 1);
					replaceText(tmp_str);
				}
			})
			.setNegativeButton(_res.getString(R.string.btn_cancel), null)
			.create();
		final EditText txtEdit = (EditText)vEdit.findViewById(R.id.txtEdit);
		txtEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = txtEdit.getText().toString(); // 从编辑区域获取文字
				if( text.endsWith("\n") )
					txtEdit.setText(text.subSequence(0, text.length() - 1));
				else
					txtEdit.setText(text + "\n"); // 把文字赋到编辑区域
			}
		});
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}

	/**
	 * 文本块上操作的复制，分享等菜单
	 */
	private Dialog createCopyActionDialog(){
		final String[] actionlist = new String[]{
			_res.getString(R.string.menu_searchlocal),
			_res.getString(R.string.menu_dict),
			"Google",
			_res.getString(R.string.btn_copy),
			_res.getString(R.string.btn_share)
		};
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(_res.getString(R.string.title_action))
			.setItems(actionlist, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try{
						String url;
						switch(whichButton){
						// 本地搜索
						case 0:
							doSearch(_copy_str);
							break;
							
						// 词典查询
						case 1:
							MyApp appCtx = (MyApp)getApplicationContext();
							Element root = appCtx.getSearchConfig();
							if(root != null){
								url = XMLUtils.getSubElementText(root, "dict");
								if(url.length() > 0){
									url = url.replace("$1", URLEncoder.encode(_copy_str,"UTF-8"));
									AppUtils.launchBrowser(url, ChapterActivity.this);
								}
							}
							break;
							
						// Google搜索
						case 2:
							appCtx = (MyApp)getApplicationContext();
							root = appCtx.getSearchConfig();
							if(root != null){
								url = XMLUtils.getSubElementText(root, "engine");
								if(url.length() > 0){
									url = url.replace("$1", URLEncoder.encode(_copy_str,"UTF-8"));
									AppUtils.launchBrowser(url, ChapterActivity.this);
								}
							}
							break;
							
						case 3:
							ClipboardManager clipboard;
							clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(_copy_str);
							Toast.makeText(ChapterActivity.this, _res.getString(R.string.info_copied), Toast.LENGTH_SHORT).show();
							break;
							
						case 4:
							Intent it = new Intent(Intent.ACTION_SEND);
							it.setType("text/plain");
							it.putExtra(Intent.EXTRA_SUBJECT, _res.getString(R.string.btn_share));
							it.putExtra(Intent.EXTRA_TEXT, _copy_str);
							startActivity(Intent.createChooser(it, _res.getString(R.string.btn_share)));
							break;
						}
					}
					catch(Exception e){
					}
				}
			})
			.create();

		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * 使用本地词典查询对话框，支持快速设置本地词典
	 */
	private Dialog createDictListDialog(){
		local_dict_items = new ArrayList<MyListAdapter.ItemVO>();
		String local_dicts = _prefs.getString("local_dicts", null);
		if(local_dicts != null && local_dicts.length() > 0){
			ArrayList<String> dicts = new ArrayList<String>();
			AppUtils.split(local_dicts, "||", dicts);
			for(int i=0; i<dicts.size(); i++){
				String title = getAppLabelFromName(dicts.get(i));
				if(title != null){
					MyListAdapter.ItemVO dict = new MyListAdapter.ItemVO();
					dict.title_disp = title;
					dict.data = dicts.get(i);
					local_dict_items.add(dict);
				}
			}
		}
		MyListAdapter.ItemVO dict = new MyListAdapter.ItemVO();
		dict.title_disp = _res.getString(R.string.menu_dict_config);
		local_dict_items.add(dict);

		String[] dicts = new String[local_dict_items.size()];
		for(int i=0; i<dicts.length; i++){
			dicts[i] = local_dict_items.get(i).title_disp;
		}

		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(_res.getString(R.string.title_local_dict))
			.setItems(dicts, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					MyListAdapter.ItemVO dict = local_dict_items.get(whichButton);
					if(dict.data == null){
						//点击设置本地词典按钮
						removeDialog(DIALOG_DICT_LIST);
						showDialog(DIALOG_DICT_CONFIG);
					}
					else{
						PackageManager pm = getPackageManager();
						Intent it = pm.getLaunchIntentForPackage(dict.data);
						startActivity(it);
					}
				}
			})
			.create();

		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * 配置本地词典
	 */
	private Dialog createDictConfigDialog(){
		final String[] dictNames = new String[local_dict_items.size()-1];
		for(int i=0; i<dictNames.length; i++){
			dictNames[i] = local_dict_items.get(i).title_disp;
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(_res.getString(R.string.title_dict_config));
		if(dictNames.length > 0){
			b.setMultiChoiceItems(dictNames, null, null);
			b.setNeutralButton(_res.getString(R.string.menu_delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							AlertDialog d = (AlertDialog) dialog;
							SparseBooleanArray items = d.getListView().getCheckedItemPositions();
							if(items != null && items.size() > 0){
								for(int i=items.size()-1; i>=0; i--){
									if(items.valueAt(i)){
										local_dict_items.remove(items.keyAt(i));
									}
								}
								saveLocalDicts();
								
								// DIALOG_DICT_CONFIG is dropped only when something was deleted, so its
								// next creation shows the shorter list.
								removeDialog(DIALOG_DICT_CONFIG);
							}
							showDialog(DIALOG_DICT_LIST);
						}
					});
		}
		b.setPositiveButton(_res.getString(R.string.menu_add),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Removing DIALOG_DICT_CONFIG makes it rebuild once AppListActivity returns with
						// request code 1.
						removeDialog(DIALOG_DICT_CONFIG);
						
						Intent it = new Intent(ChapterActivity.this,AppListActivity.class);
						startActivityForResult(it, 1);
					} });
		b.setNegativeButton(_res.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialog(DIALOG_DICT_LIST);
					} });

		Dialog dialog = b.create();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		return dialog;
	}

	private Dialog createMenuDialog(){
		Dialog dialog = new Dialog(this, R.style.options_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_menu);

		Window win = dialog.getWindow();
		win.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		win.setGravity(Gravity.BOTTOM);
		win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				LinearLayout menu = (LinearLayout)((Dialog)dialog).findViewById(R.id.custom_menu1);

				//根据当前页面布局菜单
				if(_index >= SEARCH_INDEX || _isErrorPage){
					layoutChildren(menu, 0);
				}
				else{
					layoutOptionMenu(menu);

					menu = (LinearLayout)((Dialog)dialog).findViewById(R.id.custom_menu2);
					if(menu.getVisibility() == View.VISIBLE){
						layoutOptionMenu(menu);
					}
				}
				_isMenuShowing = true;
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				onMenuClosed();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_MENU){
					dispatchKeyEvent(event);
				}
				return false;
			}
		});

		View.OnClickListener listener = new View.OnClickListener(){
			public void onClick(View v) {
				// Cases 1–6 follow the order of the six-entry settings array below. On SEARCH_INDEX
				// or above, or an error page, any button leaves the activity.
				if(_index < SEARCH_INDEX && !_isErrorPage){
					onMenuClosed();
					dismissDialog(DIALOG_MENU);
					switch (v.getId()){
						case 1:
							gotoLastChapter(false);
							break;
							
						case 2:
							Intent it = new Intent(ChapterActivity.this, BookActivity.class);
							it.putExtra("store", _storeID);
							it.putExtra("bookID", _bookID);
							it.putExtra("bookName", _bookName);
							it.putExtra("isDialog", true);
							startActivity(it);
							break;

						case 3:
							gotoNextChapter();
							break;
					
						case 4:
							MyApp appCtx = (MyApp)getApplicationContext();
							String chapterID = _chapterID + "*"+_txtChapter.getCaret();
							if(_storeID.equals("lc"))
								appCtx.saveBookmark(_storeID+"_"+chapterID, _bookName);
							else
								appCtx.saveBookmark(_storeID+"_"+_bookID+"/"+chapterID, _bookName);
							
							Toast.makeText(ChapterActivity.this, _res.getString(R.string.info_addbookmark)+"\""+_bookName+"\"", Toast.LENGTH_SHORT).show();
							break;
							
						case 5:
							showDialog(DIALOG_SETTING);
							break;
					
						case 6:
							showDialog(DIALOG_MORE);
							break;
					}
				}
				else{
					_isFinishing = true;
					dismissDialog(DIALOG_MENU);
					finish();
				}
			}
		};

		if(_index < SEARCH_INDEX && !_isErrorPage){
			String[] settings = new String[]{
				_res.getString(R.string.menu_lastchapter),
				_res.getString(R.string.menu_catalog),
				_res.getString(R.string.menu_nextchapter),
				_res.getString(R.string.menu_addbookmark),
				_res.getString(R.string.menu_setting),
				_res.getString(R.string.menu_more)
			};
			
			int[] images = new int[]{ R.drawable.ic_menu_back,
				R.drawable.ic_menu_catalog,
				R.drawable.ic_menu_forward,
				R.drawable.ic_menu_star,
				R.drawable.ic_menu_preferences,
				R.drawable.ic_menu_more
			};

			LayoutInflater layout = LayoutInflater.from(this);
			Display d = getWindowManager().getDefaultDisplay();
			if(d.getWidth() > d.getHeight() && !MyApp.is_tablet){
				ViewGroup menu = (ViewGroup)dialog.findViewById(R.id.custom_menu1);
				insertOptionMenuRow(menu, settings, images, 0, settings.length, layout, listener);
				
				ViewGroup menu1 = (ViewGroup)dialog.findViewById(R.id.custom_menu2);
				menu1.setVisibility(View.GONE);
				
				View divider = dialog.findViewById(R.id.divider1);
				divider.setVisibility(View.GONE);
			}
			else{
				ViewGroup menu = (ViewGroup)dialog.findViewById(R.id.custom_menu1);
				insertOptionMenuRow(menu, settings, images, 0, 3, layout, listener);
	
				ViewGroup menu1;
				menu1 = (ViewGroup)dialog.findViewById(R.id.custom_menu2);
				insertOptionMenuRow(menu1, settings, images, 3, settings.length, layout, listener);
	
				View divider = dialog.findViewById(R.id.divider1);
				divider.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
			}
		}
		else{
			String[] settings = new String[]{
					_res.getString(R.string.menu_return)
			};
			
			LayoutInflater layout = LayoutInflater.from(this);
			ViewGroup menu;
			menu = (ViewGroup)dialog.findViewById(R.id.custom_menu1);
			insertMenuRow(menu, settings, 0, settings.length, layout, listener);

			ViewGroup menu1;
			menu1 = (ViewGroup)dialog.findViewById(R.id.custom_menu2);
			menu1.setVisibility(View.GONE);

			View divider = dialog.findViewById(R.id.divider1);
			divider.setVisibility(View.GONE);
		}

		return dialog;
	}

	/**
	 * 更多菜单的弹出框，实现搜索，朗读，复制，笔记，帮助等功能。
	 */
	private Dialog createMoreDialog(){
		Dialog dialog = new Dialog(this, R.style.menu_dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.more_menu);

		Window win = dialog.getWindow();
		win.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		win.setGravity(Gravity.BOTTOM);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				_is_more_showing = true;
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				_is_more_showing = false;
			}});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_MENU){
					dispatchKeyEvent(event);
				}
				return false;
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(DIALOG_MORE);
				switch (v.getId()){
				case 1:
					doSearch(null);
					break;
					
				case 2:
					_speech_caret = _txtChapter.getCaret();
					CharSequence c = _txtChapter.getText();
					_copy_str = c.subSequence(_speech_caret, c.length()).toString();
					if(_speechTask == null){
						Intent it = new Intent(ChapterActivity.this, SpeechService.class);
						bindService(it, mConnection,
							Context.BIND_AUTO_CREATE);
					}
					else{
						doSpeaking();
					}
					break;
					
				case 3:
					AppUtils.showErrorDialog(ChapterActivity.this, _res.getString(R.string.tip_copy));
					break;
					
				case 4:
					startActivity(new Intent(ChapterActivity.this, NotebookActivity.class));
					break;
					
				case 5:
					AppUtils.showHelpDialog(ChapterActivity.this);
					break;
				}
			}};

		String[] settings = new String[]{
			_res.getString(R.string.menu_search),
			_res.getString(R.string.menu_speech),
			_res.getString(R.string.menu_copy),
			_res.getString(R.string.menu_note),
			_res.getString(R.string.menu_help)
		};

		LayoutInflater layout = LayoutInflater.from(this);
			
		ViewGroup menu = (ViewGroup)dialog.findViewById(R.id.custom_menu1);
		insertMoreMenuRow(menu, settings, layout, listener);

		return dialog;
	}

	private Dialog createSettingDialog(){
		Dialog dialog = new Dialog(this, R.style.menu_dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_menu);

		Window win = dialog.getWindow();
		win.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		win.setGravity(Gravity.BOTTOM);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				int offset = MyApp.getPixelsFromDPs(16);
				LinearLayout menu = (LinearLayout)((Dialog)dialog).findViewById(R.id.custom_menu1);
				layoutChildren(menu, offset);

				menu = (LinearLayout)((Dialog)dialog).findViewById(R.id.custom_menu2);
				layoutChildren(menu, offset);
				_is_setting_showing = true;
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				_is_setting_showing = false;
			}});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_MENU){
					dispatchKeyEvent(event);
				}
				return false;
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				_tmp_is_setting = true;
				dismissDialog(DIALOG_SETTING);
				switch (v.getId()){
				// Day background (1) and night background (4) share DIALOG_THEME. _tmp_is_night picks
				// which one it edits.
				case 1:
					_tmp_is_night = false;
					_tmp_is_clicked = true;
					showDialog(DIALOG_THEME);
					break;

				case 2:
					showDialog(DIALOG_FONT);
					break;

				case 3:
					showDialog(DIALOG_BRIGHTNESS);
					break;

				case 4:
					_tmp_is_night = true;
					_tmp_is_clicked = true;
					showDialog(DIALOG_THEME);
					break;

				case 5:
					showDialog(DIALOG_SPACE);
					break;

				case 6:
					showDialog(DIALOG_OTHERS);
					break;
				}
			}
		};
			
		String[] settings = new String[]{
			_res.getString(R.string.menu_bg_day),
			_res.getString(R.string.menu_font),
			_res.getString(R.string.menu_bright),
			_res.getString(R.string.menu_bg_night),
			_res.getString(R.string.menu_space),
			_res.getString(R.string.menu_others)
		};

		LayoutInflater layout = LayoutInflater.from(this);
		ViewGroup menu = (ViewGroup)dialog.findViewById(R.id.custom_menu1);
		insertMenuRow(menu, settings, 0, 3, layout, listener);

		menu = (ViewGroup)dialog.findViewById(R.id.custom_menu2);
		insertMenuRow(menu, settings, 3, settings.length, layout, listener);

		View divider = dialog.findViewById(R.id.divider1);
		divider.setBackgroundResource(android.R.drawable.divider_horizontal_dark);

		return dialog;
	}

	// =========== for tips dialog ===============

	private Dialog createTipsDialog() {
		final Dialog tip_dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		tip_dialog.setContentView(R.layout.chapter_tip);
		int px = MyApp.getPixelsFromDPs(5);
		float[] f = new float[] {px, px, px, px, px, px, px, px };
		ShapeDrawable s = new ShapeDrawable();
		s.setShape(new RoundRectShape(f, null, null));
		s.getPaint().setColor(0xAA339933);
		View v = tip_dialog.findViewById(R.id.tip1);
		v.setBackgroundDrawable(s);
		tip_dialog.findViewById(R.id.tip3).setBackgroundDrawable(s);
		s = new ShapeDrawable();
		s.setShape(new RoundRectShape(f, null, null));
		s.getPaint().setColor(0xAA999933);
		tip_dialog.findViewById(R.id.tip2).setBackgroundDrawable(s);

		v = tip_dialog.findViewById(R.id.panelTip);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tip_dialog.dismiss();
				return true;
			}
		});
		tip_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				dialog.dismiss();
				return true;
			}
		});
		return tip_dialog;
	}

	// =============== for dialog ============================

	@Override
	@TargetApi(8)
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		try {
			switch (id) {
			case DIALOG_TIPS:
				dialog = createTipsDialog();
				break;
			case DIALOG_MENU:
				dialog = createMenuDialog();
				break;
			case DIALOG_MORE:
				dialog = createMoreDialog();
				break;
			case DIALOG_SETTING:
				dialog = createSettingDialog();
				break;
			case DIALOG_THEME:
				dialog = createThemeDialog();
				break;
			case DIALOG_FONT:
				dialog = createFontDialog();
				break;
			case DIALOG_TYPEFACE:
				dialog = createTypefaceDialog();
				break;
			case DIALOG_TEXTCOLOR:
				dialog = createTextcolorDialog();
				break;
			case DIALOG_OTHERS:
				dialog = createOptionsDialog();
				break;
			case DIALOG_SPACE:
				dialog = createSpaceDialog();
				break;
			case DIALOG_BRIGHTNESS:
				dialog = createBrightnessDialog();
				break;
			case DIALOG_ANNOTATION:
				dialog = createAnnotationDialog();
				break;
			case DIALOG_MODIFY:
				dialog = createModifyDialog();
				break;
			case DIALOG_SAVEIMAGE:
				dialog = createSaveImageDialog();
				break;
			case DIALOG_COPYACTION:
				dialog = createCopyActionDialog();
				break;
			case DIALOG_DICT_LIST:
				dialog = createDictListDialog();
				break;
			case DIALOG_DICT_CONFIG:
				dialog = createDictConfigDialog();
				break;
			case DIALOG_LOGIN:
				dialog = BaseActivity.creatLoginDialog(this, _res);
				break;
			}
		} catch (Exception e) {
			AppUtils.log(e.toString(), e);
		}
		return dialog;
	}

	// =============== for menu ============================

	private void layoutOptionMenu(ViewGroup menu) {
		int total = menu.getChildCount();
		int col = total - total / 2;
		int width = (menu.getWidth() - total / 2) / col;
		for (int i = 0; i < total; ++i) {
			View v = menu.getChildAt(i);
			if (v instanceof ViewGroup) {
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if (i == total - 1) {
					lp.width = menu.getWidth() - (col - 1) * (width + 1);
				} else {
					lp.width = width;
				}
			}
		}
	}

	private void layoutChildren(ViewGroup menu, int offset) {
		int total = menu.getChildCount();
		int col = total - total / 2;
		int width = (menu.getWidth() - total / 2) / col;
		for (int i = 0; i < total; ++i) {
			View v = menu.getChildAt(i);
			if (v instanceof ViewGroup) {
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if (i == total - 1) {
					lp.width = menu.getWidth() - (col - 1) * (width + 1) - offset;
				} else if (i == 0) {
					lp.width = width + offset * 2;
				} else {
					lp.width = width - offset;
				}
			}
		}
	}

	// --------------- for Local Dictionaries -------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 1:
			switch(resultCode) {
			case RESULT_OK:
				if(data!=null) {
					String app_id = data.getStringExtra("app_id");
					String app_title = data.getStringExtra("app_title");
					if(app_id!=null && app_id.length()>0 && app_title!=null && app_title.length()>0) {
						for(int i=0;i<local_dict_items.size();i++) {
							MyListAdapter.ItemVO item = local_dict_items.get(i);
							if(item.data!=null && item.data.equals(app_id)) {
								local_dict_items.remove(i);
								break;
							}
						}
						MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
						item.data = app_id;
						item.title_disp = app_title;
						local_dict_items.add(0, item);
						if(local_dict_items.size()>=5)
							local_dict_items.remove(4);
						// save
						saveLocalDicts();
					}
				}
				break;
			case RESULT_CANCELED:
				break;
			}
			showDialog(DIALOG_DICT_LIST);
			break;
		}
	}

	private void saveLocalDicts() {
		StringBuilder sbuf = new StringBuilder();
		for(int i=0;i<local_dict_items.size();i++) {
			MyListAdapter.ItemVO item = local_dict_items.get(i);
			if(item.data!=null) {
				if(i>0)
					sbuf.append("||");
				sbuf.append(item.data);
			}
		}
		SharedPreferences.Editor data = _prefs.edit();
		data.putString("local_dicts", sbuf.toString());
		data.commit();
	}
	
	private void insertOptionMenuRow(ViewGroup menu, String[] items, int[] images, int from_idx, int end_idx, LayoutInflater layout, View.OnClickListener lsn) {
		for (int j = from_idx; j < end_idx; ++j) {
			ViewGroup vItem = (ViewGroup) layout.inflate(
					R.layout.option_menu_item, null);
			vItem.setId(j + 1);
			vItem.setOnClickListener(lsn);
			if (images != null && images.length > j) {
				ImageView vIcon = (ImageView) vItem.getChildAt(0);
				vIcon.setImageResource(images[j]);
			}
			TextView vTitle = (TextView) vItem.getChildAt(1);
			vTitle.setText(items[j]);
			vTitle.setTextColor(0xCCFFFFFF);
			menu.addView(vItem);
			if (j < end_idx - 1) {
				View v = new View(menu.getContext());
				v.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
				v.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
				menu.addView(v);
			}
		}
	}

	private void insertMoreMenuRow(ViewGroup menu, String[] items, LayoutInflater layout, View.OnClickListener lsn) {
		int end_idx = items.length;
		int padding_x = MyApp.getPixelsFromDPs(20);
		int padding_y = MyApp.getPixelsFromDPs(16);
		for (int j = 0; j < end_idx; ++j) {
			ViewGroup vItem = (ViewGroup) layout.inflate(
					R.layout.custom_menu_item, null);
			vItem.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			vItem.setId(j + 1);
			vItem.setOnClickListener(lsn);
			TextView vTitle = (TextView) vItem.getChildAt(0);
			vTitle.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			vTitle.setGravity(Gravity.LEFT);
			vTitle.setText(items[j]);
			vTitle.setTextColor(0xCCFFFFFF);
			vTitle.setPadding(
				padding_x, padding_y,
				padding_x, padding_y);
			menu.addView(vItem);
			if (j < end_idx - 1) {
				View v = new View(menu.getContext());
				v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				v.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
				menu.addView(v);
			}
		}
	}

	private void insertMenuRow(ViewGroup menu, String[] items, int from_idx, int end_idx, LayoutInflater layout, View.OnClickListener lsn) {
		for (int j = from_idx; j < end_idx; ++j) {
			ViewGroup vItem = (ViewGroup) layout.inflate(
				R.layout.custom_menu_item, null);
			vItem.setId(j + 1);
			vItem.setOnClickListener(lsn);
			TextView vTitle = (TextView) vItem.getChildAt(0);
			vTitle.setText(items[j]);
			vTitle.setTextColor(0xCCFFFFFF);
			menu.addView(vItem);
			if (j < end_idx - 1) {
				View v = new View(menu.getContext());
				v.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
				v.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
				menu.addView(v);
			}
		}
	}

	// ---------- seek bar ---------
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch(seekBar.getId()) {
		case R.id.brightnessBar:
			if (_tmp_is_setting) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				setBrightnessByProgress(progress, lp);
			}
			break;
		case R.id.pageno:
			if (_isMenuShowing) {
				if(progress<=0)
					progress = 1;
				if(_tvPageInfo_top!=null)
					_tvPageInfo_top.setText(progress + "/" + _txtChapter.getPageCount());
			}
			break;
		case R.id.barFontsize:
			if (_tmp_is_setting) {
				_tmp_fontsize = getFontSizeFromIndex(progress);
				_txtPage1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizePixels(_tmp_fontsize));
				if(_txtPage2!=null)
					_txtPage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizePixels(_tmp_fontsize));
			}
			break;
		case R.id.barPagespace:
			if (_tmp_is_setting) {
				_tmp_pagespace = progress * 3 + PAGESPACE_MIN;
				_padding = MyApp.getPixelsFromDPs(_tmp_pagespace);
				setPagePadding();
			}
			break;
		case R.id.barLinespace:
			if (_tmp_is_setting) {
				_tmp_linespace = getLineSpaceFromIndex(progress);
				float extra = (float) (_txtPage1.getTextSize() * (_tmp_linespace - 1.0) * 1.2);
				_txtPage1.setLineSpacing(extra, 1.0f);
				if(_txtPage2!=null)
					_txtPage2.setLineSpacing(extra, 1.0f);
			}
			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private int getIndexFromFontSize(float fontsize) {
		int index = 3; // default
		if(fontsize==14f)
			index = 0;
		else if(fontsize==15f)
			index = 1;
		else if(fontsize==16f)
			index = 2;
		else if(fontsize==17f)
			index = 3;
		else if(fontsize==18f)
			index = 4;
		else if(fontsize==19f)
			index = 5;
		else if(fontsize==21f)
			index = 6;
		else if(fontsize==23f)
			index = 7;
		else if(fontsize==25f)
			index = 8;
		else if(fontsize==29f)
			index = 9;
		else if(fontsize==33f)
			index = 10;
		return index;
	}
	private float getFontSizeFromIndex(int index) {
		float fontsize = FONTSIZE_NORMAL;
		switch(index) {
		case 0:
			fontsize = 14f;
			break;
		case 1:
			fontsize = 15f;
			break;
		case 2:
			fontsize = 16f;
			break;
		case 3:
			fontsize = 17f;
			break;
		case 4:
			fontsize = 18f;
			break;
		case 5:
			fontsize = 19f;
			break;
		case 6:
			fontsize = 21f;
			break;
		case 7:
			fontsize = 23f;
			break;
		case 8:
			fontsize = 25f;
			break;
		case 9:
			fontsize = 29f;
			break;
		case 10:
			fontsize = 33f;
			break;
		}
		return fontsize;
	}
	private float getFontSizePixels(float fontsize) {
		float px = fontsize * _scaledDensity;
		if(MyApp.softScale>1f)
			px = px / MyApp.softScale;
		return px;
	}

	private int getIndexFromLineSpace(float linespace) {
		int index = 3; // default
		if(linespace==1.0f)
			index = 0;
		else if(linespace==1.1f)
			index = 1;
		else if(linespace==1.2f)
			index = 2;
		else if(linespace==1.3f)
			index = 3;
		else if(linespace==1.4f)
			index = 4;
		else if(linespace==1.5f)
			index = 5;
		else if(linespace==1.6f)
			index = 6;
		else if(linespace==1.7f)
			index = 7;
		else if(linespace==1.8f)
			index = 8;
		else if(linespace==1.9f)
			index = 9;
		else if(linespace==2.0f)
			index = 10;
		return index;
	}
	private float getLineSpaceFromIndex(int index) {
		float linespace = LINESPACE_NORMAL;
		switch(index) {
		case 0:
			linespace = 1.0f;
			break;
		case 1:
			linespace = 1.1f;
			break;
		case 2:
			linespace = 1.2f;
			break;
		case 3:
			linespace = 1.3f;
			break;
		case 4:
			linespace = 1.4f;
			break;
		case 5:
			linespace = 1.5f;
			break;
		case 6:
			linespace = 1.6f;
			break;
		case 7:
			linespace = 1.7f;
			break;
		case 8:
			linespace = 1.8f;
			break;
		case 9:
			linespace = 1.9f;
			break;
		case 10:
			linespace = 2.0f;
			break;
		}
		return linespace;
	}

	private Typeface getFontFromName(String fontname) {
		Typeface tf;
		if(fontname==null || fontname.equals("Sans-Serif")) {
			tf = Typeface.SANS_SERIF;
		} else if(fontname.equals("Serif")) {
			tf = Typeface.SERIF;
		} else if(fontname.equals("Monospace")) {
			tf = Typeface.MONOSPACE;
		} else {
			tf = Typeface.SANS_SERIF;
		}
		return tf;
	}

	// -------------- way to full screen -------------

	private void toggleFullScreen() {
		if (_vCurl != null && _vCurl.isInitialized() && !_tmp_is_curl_paused) {
			hideCurl();
			_tmp_is_curl_paused = true;
		}

		if (MyApp.title_height > 0) {
			if (_options[OPTION_FULLSCREEN]) { // 全屏
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else { // 非全屏
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			setPageTheme(_themeID);
		}

		setPagePadding();

		_is_bg_curl_ready = false;
		_is_bmp_page_ready = false;
	}

	private void fastStop(){
		_goto_fast = 0;
		// MSG_CURL_PAGE_SET is only sent, 100ms later, when a curl background is ready.
		if(_bgCurl!=null && _is_bg_curl_ready)
			_handler.sendEmptyMessageDelayed(MSG_CURL_PAGE_SET, 100);
	}
	private void fastPlay(){
		if(_fastPlayer==null){
			_fastPlayer = new Runnable(){
				@Override
				public void run() {
					if(!_isErrorPage){
						if(_goto_fast>0) {
							// next page
							int ret = gotoNextPage(false);
							if(ret<0) {
								fastStop();
							}
						} else if(_goto_fast<0) {
							// last page
							int ret = gotoLastPage(false);
							if(ret<0) {
								fastStop();
							}
						}
					}
				}
			};
		}
		_handler.post(_fastPlayer);
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// --------------- Text-To-Speech -------------------

	@Override
	public void onInit(int status) {
		if(status==TextToSpeech.SUCCESS) {
			_speechTask.onSpeechInit();
			doSpeaking();
		} else {
			AppUtils.showErrorDialog(this, _res.getString(R.string.info_tts_fail));
			_speechTask.shutdownSpeech(this);
			unbindService(mConnection);
			_speechTask = null;
		}
	}

	private void doSpeaking() {
		if(_speechTask==null || _speechTask._tts==null || _copy_str==null)
			return;
		
		if(!_speechTask._isInited) {
			AppUtils.showErrorDialog(this, _res.getString(R.string.info_tts_fail));
			_speechTask.shutdownSpeech(this);
			unbindService(mConnection);
			_speechTask = null;
			return;
		}
		
		boolean isNoTTS = false;
		boolean isEn = false;
		if(_copy_str.getBytes().length < _copy_str.length()*5/4) { // maybe English
			isEn = true;
			_speechTask.setChunkSize(64);
		} else {
			_speechTask.setChunkSize(32);
		}
		
		int intRet = _speechTask._tts.setLanguage(Locale.CHINESE);
		if (intRet==TextToSpeech.LANG_MISSING_DATA || intRet==TextToSpeech.LANG_NOT_SUPPORTED) {
			if(isEn) {
				intRet = _speechTask._tts.setLanguage(Locale.ENGLISH);
				if (intRet==TextToSpeech.LANG_MISSING_DATA || intRet==TextToSpeech.LANG_NOT_SUPPORTED) {
					AppUtils.showErrorDialog(this, _res.getString(R.string.info_tts_noen));
					isNoTTS = true;
				}
			} else {
				AppUtils.showErrorDialog(this, _res.getString(R.string.info_tts_nozh));
				isNoTTS = true;
			}
		}
		if(isNoTTS) {
			_speechTask.shutdownSpeech(this);
			unbindService(mConnection);
			_speechTask = null;
			return;
		}
		
		showSpeechMenu();
		
		_speechTask.setSpeechText(_copy_str);
		_speechTask.startSpeaking(this);
	}

	/**
	 * Posts MSG_PLAY_NEXT_CHUNK to _handler rather than turning the page directly, so the page turn runs on
	 * the handler's thread.
	 */
	public void onPlayNextChunk(int chunk_offset){
		Message msg = Message.obtain();
		msg.what = MSG_PLAY_NEXT_CHUNK;
		msg.obj = chunk_offset;
		// send to msg Queue
		_handler.sendMessage(msg);
	}
	
	private void playNextChunk(int chunk_offset){
		// flip page once the speech caret reaches the next page
		int next_pageno = _txtChapter.getNextPage();
		if(next_pageno>=0) {
			_txtChapter.getLastPage();
			if(_speech_caret+chunk_offset>=_txtChapter.getPageOffset(next_pageno)) {
				_is_keep_speaking = true;
				gotoNextPage(false);
				_is_keep_speaking = false;
				_is_edit_menu_showing = true;
			}
		}
	}

	public static String decodeCover(String infoStr)
	{
		if (infoStr.length() < 10000)
		{
			return decodeBook(infoStr);
		}
		else
		{
			return "";
		}
	}

	public static String decodeAnBook(String infoStr, String uid)
	{
		return decodeBook(infoStr);
	}

	// Reverses encodeBook: undo the character substitution, Base64-decode, then undo the digit/letter shift
	private static String decodeBook(String infoStr)
	{
		String target = "";
		if (infoStr != null)
		{
			try
			{
				byte[] b = infoStr.getBytes("UTF-8");
				unmixStr3(b);
				b = Base64.decode(b, 0);
				unmixStr9(b);
				target = new String(b, "UTF-8");
			}
			catch (Exception e)
			{
			}
		}
		return target;
	}

	private static void unmixStr9(byte[] b) throws Exception
	{
		if (b != null)
		{
			for (int i = 0; i < b.length; i++)
			{
				char c = (char) b[i];
				switch (c)
				{
				case '0':
					b[i] = '3';
					break;
				case '1':
					b[i] = '4';
					break;
				case '2':
					b[i] = '7';
					break;
				case '3':
					b[i] = '2';
					break;
				case '4':
					b[i] = '0';
					break;
				case '5':
					b[i] = '9';
					break;
				case '6':
					b[i] = '1';
					break;
				case '7':
					b[i] = '5';
					break;
				case '8':
					b[i] = '6';
					break;
				case '9':
					b[i] = '8';
					break;
				case 'A':
					b[i] = 'Z';
					break;
				case 'a':
					b[i] = 'z';
					break;
				default:
					if (c >= 'b' && c <= 'z')
					{
						b[i] = (byte) (c - 1);
						break;
					}
					if (c >= 'B' && c <= 'Z')
					{
						b[i] = (byte) (c - 1);
					}
					break;
				}
			}
		}
	}

	private static void unmixStr3(byte[] b)
	{
		if (b != null)
		{
			for (int i = 0; i < b.length; i++)
			{
				char c = (char) b[i];
				switch (c)
				{
				case '0':
					b[i] = 'I';
					break;
				case '=':
					b[i] = '0';
					break;
				case 'D':
					b[i] = 'E';
					break;
				case 'E':
					b[i] = 'G';
					break;
				case 'G':
					b[i] = 'N';
					break;
				case 'H':
					b[i] = 'Y';
					break;
				case 'I':
					b[i] = '=';
					break;
				case 'N':
					b[i] = 'O';
					break;
				case 'O':
					b[i] = 'H';
					break;
				case 'S':
					b[i] = 'D';
					break;
				case 'Y':
					b[i] = 'S';
					break;
				case 'd':
					b[i] = 'e';
					break;
				case 'e':
					b[i] = 'g';
					break;
				case 'g':
					b[i] = 'n';
					break;
				case 'h':
					b[i] = 'y';
					break;
				case 'n':
					b[i] = 'o';
					break;
				case 'o':
					b[i] = 'h';
					break;
				case 's':
					b[i] = 'd';
					break;
				case 'y':
					b[i] = 's';
					break;
				}
			}
		}
	}

	private String encodeBook(String infoStr)
	{
		String s = "";
		if (infoStr != null)
		{
			try
			{
				byte[] b = infoStr.getBytes("UTF-8");
				mixStr9(b);
				b = Base64.encode(b, 0);
				mixStr3(b);
				s = new String(b, "UTF-8");
			}
			catch (Exception e)
			{
			}
		}
		return s;
	}

	private void mixStr9(byte[] b) throws Exception
	{
		if (b != null)
		{
			for (int i = 0; i < b.length; i++)
			{
				char c = (char) b[i];
				switch (c)
				{
				case '0':
					b[i] = '4';
					break;
				case '1':
					b[i] = '6';
					break;
				case '2':
					b[i] = '3';
					break;
				case '3':
					b[i] = '0';
					break;
				case '4':
					b[i] = '1';
					break;
				case '5':
					b[i] = '7';
					break;
				case '6':
					b[i] = '8';
					break;
				case '7':
					b[i] = '2';
					break;
				case '8':
					b[i] = '9';
					break;
				case '9':
					b[i] = '5';
					break;
				case 'Z':
					b[i] = 'A';
					break;
				case 'z':
					b[i] = 'a';
					break;
				default:
					if (c >= 'a' && c <= 'y')
					{
						b[i] = (byte) (c + 1);
						break;
					}
					if (c >= 'A' && c <= 'Y')
					{
						b[i] = (byte) (c + 1);
					}
					break;
				}
			}
		}
	}

	private void mixStr3(byte[] b) throws Exception
	{
		if (b != null)
		{
			for (int i = 0; i < b.length; i++)
			{
				int c = (char) b[i];
				switch (c)
				{
				case 'I':
					b[i] = '0';
					break;
				case '0':
					b[i] = '=';
					break;
				case '=':
					b[i] = 'I';
					break;
				case 'D':
					b[i] = 'S';
					break;
				case 'E':
					b[i] = 'D';
					break;
				case 'G':
					b[i] = 'E';
					break;
				case 'N':
					b[i] = 'G';
					break;
				case 'O':
					b[i] = 'N';
					break;
				case 'S':
					b[i] = 'Y';
					break;
				case 'H':
					b[i] = 'O';
					break;
				case 'Y':
					b[i] = 'H';
					break;
				case 'd':
					b[i] = 's';
					break;
				case 'e':
					b[i] = 'd';
					break;
				case 'g':
					b[i] = 'e';
					break;
				case 'y':
					b[i] = 'h';
					break;
				case 's':
					b[i] = 'y';
					break;
				case 'h':
					b[i] = 'o';
					break;
				case 'n':
					b[i] = 'g';
					break;
				case 'o':
					b[i] = 'n';
					break;
				}
			}
		}
	}

	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener
	{
		final int FLING_MIN_DISTANCE = (int) (30 * MyApp.scale + 0.5f);
		final int FLING_MIN_VELOCITY = (int) (100 * MyApp.scale + 0.5f);
		final int FLING_LONG_DISTANCE = (int) (60 * 3 * MyApp.scale + 0.5f);
		final float FLING_MIN_RATE = (float) (30 / 20.0);

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean flag = true;
			if (_zoom_old_dist > PINCH_MIN_DIST || _isZooming || _isErrorPage)
			{
			}
			else if (_options[OPTION_PAGE_ANIM] && _vCurl != null && _vCurl.isShowing())
			{
			}
			else if (_isMenuShowing)
			{
				toggleOptionsMenu();
			}
			else if (_tmp_is_busy)
			{
				// Any pending MSG_NOT_BUSY is removed before posting, so at most one is queued 500
				// ms after the latest gesture.
				_handler.removeMessages(MSG_NOT_BUSY);
				_handler.sendEmptyMessageDelayed(MSG_NOT_BUSY, 500);
			}
			else if (e1 == null || e2 == null)
			{
			}
			else
			{
				// Vertical fling: page forward/backward, or fast paging on a long fling
				if ((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
				{
					if ((e2.getX() - e1.getX()) < (e1.getY() - e2.getY()) / FLING_MIN_RATE)
					{
						if (_goto_fast == 0)
						{
							if ((e1.getY() - e2.getY()) > FLING_LONG_DISTANCE && _options[OPTION_FASTPAGE])
							{
								Display dd = getWindowManager().getDefaultDisplay();
								int FIX_NUM = 2;
								if (MyApp.is_tablet && dd.getWidth() < dd.getHeight())
								{
									FIX_NUM = 3;
								}
								if ((e1.getY() - e2.getY()) > _txtPage1.getHeight() / FIX_NUM)
								{
									_goto_fast = 1;
									fastPlay();
								}
								else
								{
									gotoNextPage(false);
								}
							}
							else
							{
								gotoNextPage(false);
							}
						}
						else
						{
							fastStop();
						}
						return flag;
					}
				}
				else if ((e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY
						&& (e2.getX() - e1.getX()) > (e1.getY() - e2.getY()) / FLING_MIN_RATE)
				{
					if (_goto_fast == 0)
					{
						if ((e2.getY() - e1.getY()) > FLING_LONG_DISTANCE && _options[OPTION_FASTPAGE])
						{
							Display dd = getWindowManager().getDefaultDisplay();
							int FIX_NUM = 2;
							if (MyApp.is_tablet && dd.getWidth() < dd.getHeight())
							{
								FIX_NUM = 3;
							}
							if ((e2.getY() - e1.getY()) > _txtPage1.getHeight() / FIX_NUM)
							{
								_goto_fast = -1;
								fastPlay();
							}
							else
							{
								gotoLastPage(false);
							}
						}
						else
						{
							gotoLastPage(false);
						}
					}
					else
					{
						fastStop();
					}
					return flag;
				}

				// Horizontal fling: animated page turn
				if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
				{
					if ((e2.getY() - e1.getY()) < (e1.getX() - e2.getX()) / FLING_MIN_RATE)
					{
						gotoNextPage(true);
						return flag;
					}
				}
				else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
						&& (e2.getY() - e1.getY()) > (e1.getX() - e2.getX()) / FLING_MIN_RATE)
				{
					gotoLastPage(true);
					return flag;
				}
				flag = false;
			}
			return flag;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			boolean flag = true;
			if ((_zoom_old_dist > PINCH_MIN_DIST) || _isZooming)
			{
			}
			else if (_vCurl != null && _vCurl.isShowing() && _options[OPTION_PAGE_ANIM])
			{
			}
			else if (_is_edit_menu_showing)
			{
				hideEditMenu();
			}
			else if (_isMenuShowing)
			{
				toggleOptionsMenu();
			}
			else if (_tmp_is_busy)
			{
				_handler.removeMessages(MSG_NOT_BUSY);
				_handler.sendEmptyMessageDelayed(MSG_NOT_BUSY, 500);
			}
			else
			{
				if (e == null)
				{
				}
				else if (_options[OPTION_CLICK_LEFTRIGHT] || _pageMode == 2)
				{
					int scope = _vPage.getWidth() / 3;
					float x = e.getX();
					if (_vTouched != null && _vTouched == _txtPage2)
					{
						x += _txtPage1.getWidth();
					}
					if (x < scope)
					{
						gotoLastPage(true);
					}
					else if (x > scope * 2)
					{
						gotoNextPage(true);
					}
					else
					{
						toggleOptionsMenu();
					}
				}
				else if (_options[OPTION_CLICK_UPDOWN])
				{
					int scope = _vPage.getHeight() / 3;
					if (e.getY() < scope)
					{
						gotoLastPage(false);
					}
					else if (e.getY() > scope * 2)
					{
						gotoNextPage(false);
					}
					else
					{
						toggleOptionsMenu();
					}
				}
				else
				{
					int scope = _vPage.getHeight() / 3;
					if (e.getY() < scope || e.getY() > scope * 2)
					{
						flag = false;
					}
					else
					{
						toggleOptionsMenu();
					}
				}
			}
			return flag;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			if (_zoom_old_dist > PINCH_MIN_DIST || _isZooming)
			{
				return;
			}
			if (_vCurl != null && _vCurl.isShowing())
			{
				return;
			}
			if (_isMenuShowing)
			{
				toggleOptionsMenu();
				return;
			}
			if (e != null)
			{
				if (_is_edit_menu_showing)
				{
					hideEditMenu();
				}
				else if (_isEditing)
				{
					clearEditText();
				}
				selectText(e, true);
			}
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if ((_zoom_old_dist > PINCH_MIN_DIST) || _isZooming)
			{
				return true;
			}
			if (_vCurl != null && _vCurl.isShowing() && _options[OPTION_PAGE_ANIM])
			{
				return true;
			}
			if (_is_edit_menu_showing)
			{
				hideEditMenu();
				return true;
			}
			if (_isMenuShowing)
			{
				toggleOptionsMenu();
				return true;
			}
			if (_tmp_is_busy)
			{
				_handler.removeMessages(MSG_NOT_BUSY);
				_handler.sendEmptyMessageDelayed(MSG_NOT_BUSY, 500);
				return true;
			}
			boolean flag = true;
			if (e == null)
			{
			}
			else
			{
				selectText(e, false);
			}
			return flag;
		}

		private void selectText(MotionEvent e, boolean isLongPressed)
		{
			TextView tvPage;
			if (_vTouched != null && _vTouched == _txtPage2)
			{
				tvPage = _txtPage2;
				_selectedPage = 2;
			}
			else
			{
				tvPage = _txtPage1;
				_selectedPage = 1;
			}
			_edit_length = tvPage.getText().toString().length();

			if (_edit_length == 0)
			{
				return;
			}
			int offset = getTextOffset((int) (e.getX() - MyApp.getPixelsFromDPs(10)), (int) e.getY());
			if (offset <= 0)
			{
				offset = 1;
			}
			else if (offset > _edit_length)
			{
				offset = _edit_length;
			}
			_edit_offset_1 = offset - 1;
			if (offset < _edit_length)
			{
				_edit_offset_2 = offset + 1;
			}
			else if (offset > _edit_length)
			{
				_edit_offset_2 = _edit_length;
			}
			else
			{
				_edit_offset_2 = offset;
			}

			if (isLongPressed)
			{
				showEditText();
				_isMoved = false;
				_isEditing = true;
			}
			else
			{
				_tmp_image_url = getSelectedImage();
				_edit_offset_2 = _edit_offset_1;
				if (_tmp_image_url != null)
				{
					zoomImage(_tmp_image_url);
				}
			}
		}
	}

	private class MyInfoView extends TextView
	{
		private boolean mHasBottomLine = false;
		private int mLineHeight = 1;

		public MyInfoView(Context ctx, AttributeSet attrs)
		{
			super(ctx, attrs);
			if (MyApp.softScale > 1f)
			{
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() / MyApp.softScale);
			}
		}

		public MyInfoView(Context ctx)
		{
			this(ctx, null);
		}

		public void setBottomLine(boolean hasLine)
		{
			mHasBottomLine = hasLine;
			setPadding(0, 0, 0, MyApp.getPixelsFromDPs(2));
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			if (mHasBottomLine)
			{
				Paint p = new Paint();
				p.setColor(getTextColors().getDefaultColor());
				Rect r = new Rect();
				getLocalVisibleRect(r);
				canvas.drawLine(r.left, r.bottom - 1, r.right, r.bottom - 1, p);
				if (mLineHeight > 1)
				{
					canvas.drawLine(r.left, r.bottom - 2, r.right, r.bottom - 2, p);
				}
			}
		}
	}

	private class ZoomListener implements View.OnTouchListener
	{
		private static final int MODE_NONE = 0;
		private static final int MODE_DRAG = 2;
		private static final int MODE_ZOOM = 1;
		private int mode;
		private PointF start;
		private PointF mid;
		private float old_dist;
		private Matrix matrix;
		private Matrix saved_matrix;

		public ZoomListener()
		{
			mode = MODE_NONE;
			start = new PointF();
			mid = new PointF();
			old_dist = 1f;
			matrix = new Matrix();
			saved_matrix = new Matrix();
		}

		public void beginZoom(PointF pt)
		{
			matrix.set(_zoom_image.getImageMatrix());
			saved_matrix.set(matrix);
			start.set(0, 0);
			old_dist = 1f;
			mid.set(0, 0);
			mode = MODE_ZOOM;
			matrix.postTranslate(pt.x, pt.y);
			_zoom_image.setImageMatrix(matrix);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				matrix.set(_zoom_image.getImageMatrix());
				saved_matrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = MODE_DRAG;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mode = MODE_NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				old_dist = spacing(event);
				if (old_dist > PINCH_MIN_DIST)
				{
					saved_matrix.set(matrix);
					midPoint(mid, event);
					mode = MODE_ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_DRAG)
				{
					matrix.set(saved_matrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				}
				else if (mode == MODE_ZOOM)
				{
					float newDist = spacing(event);
					if (newDist > PINCH_MIN_DIST)
					{
						float[] values = new float[9];
						matrix.getValues(values);
						float scale = (float) Math.sqrt(newDist / old_dist);
						// Keep the horizontal scale factor between 0.25 and 16
						if ((values[0] > 0.25 || scale > 1) && (values[0] < 16 || scale < 1))
						{
							matrix.set(saved_matrix);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
				}
				break;
			}
			_zoom_image.setImageMatrix(matrix);
			return true;
		}

		private void midPoint(PointF point, MotionEvent event)
		{
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

	static class MyHandler extends Handler {
		ChapterActivity mActivity;
		MyHandler(ChapterActivity activity) {
			mActivity = activity;
		}
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PAGE:
                	mActivity.showPageText();
                	break;
                case MSG_RESET_CHAPTER:
                	mActivity.resetChapter((CharSequence)msg.obj);
                	break;
                case MSG_CURL_PAGE_SET:
                	mActivity.setCurlBitmap();
                	break;
                case MSG_CURL_RESET:
                	mActivity.resetCurlBitmap();
                	break;
                case MSG_CURL_CANCEL:
            		mActivity._vCurl.sendToBack(true);
                	break;
                case MSG_CURL_BEGIN:
                	mActivity._vCurl.doCurling();
                	break;
                case MSG_DISPLAY_AD:
                	mActivity.displayAd();
                	break;
                case MSG_SCREEN_OFF:
                	mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                	mActivity._isKeepScreenOn = false;
                	break;
                case MSG_NOT_BUSY:
                	mActivity._tmp_is_busy = false;
                	break;
                case MSG_NOT_DRAWING:
                	mActivity._tmp_is_busy = false;
                	mActivity._tmp_is_drawing = false;
                	mActivity.onWindowFocusChanged(true);
                	break;
                case MSG_TIME_OUT:
                	mActivity.showTimeout();
                	break;
                case MSG_PLAY_NEXT_CHUNK:
                	if (mActivity._speech_caret>=0) {
                		mActivity.playNextChunk((Integer)msg.obj);
                	}
                    break;
                default:
                    break;
            }
        }
	}

	private class OpenChapterTask extends AsyncTask<String, Integer, String> {
		private String content = null;
		private String mimeType = "txt";

		protected void onPreExecute() {
			if (isFinishing()) return;

			DialogInterface.OnCancelListener onCancel = 
				new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					OpenChapterTask.this.cancel(true);
				}
			};
			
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
				    	if (length > 800000) {
				    		return _res.getString(R.string.info_toolargefile);
				    	}
		
						String bookPath;
			    		if (_bookID != null && _bookID.length() > 0) {
							bookPath = AppUtils.getSdcardPath() + "/wisbook/books/D" + _bookID + "/B" + _bookName;
			    		} else {
			    			bookPath = AppUtils.getSdcardPath() + "/wisbook/books/B" + _bookName;
			    		}
						MyApp appCtx = (MyApp)getApplicationContext();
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
				    		int p = content.toLowerCase().indexOf("<body");
				    		if (p >= 0) content = content.substring(p);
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
			    	if (!_storeID.equals("my")) {
			    		content = AppUtils.toLocaleStr(content, "GBK");
			    	}

					String bookID = _storeID + "_" + _bookID;
					NodeList objList;
					objList = eleResponse.getElementsByTagName("book");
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

			    	tmpStr = appCtx.getNextSameChapter(_index, _chapterID);
		    		if (tmpStr != null) {
			    		_index ++;
			    		_chapterTitle += " " + tmpStr;
					}
		    		
		    		if (!bookID.equals(appCtx.getProperty("book_id")) && appCtx.book_xml != null) {
						filename = AppUtils.getSdcardPath() + "/wisbook/.wisbook.bk";
				    	File fBook = new File(filename);
				    	AppUtils.writeUTF8StringToFile(AppUtils.mixInfo(appCtx.book_xml), fBook);
				    	appCtx.setProperty("book_id", bookID);
				    }
	
		    		// write chapter content to .wisbook.chp
					filename = AppUtils.getSdcardPath() + "/wisbook/.wisbook.chp";
			    	File f = new File(filename);
			    	xmlStr = AppUtils.mixInfo(xmlStr);
			    	AppUtils.writeUTF8StringToFile(xmlStr, f);
			    	appCtx.setProperty("chapter_id", chapter_id);
			    	result = "OK";
				}
			} catch (Exception e) {
				// The exception message becomes the result, or the exception itself when it has
				// no message, so a failure is never taken for an empty chapter.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result != null && result.equals("OK")) {
				_txtChapter.isRefreshing = true;
				_txtChapter.setContent(content, _storeID, mimeType, _txtPage1.getWidth() 
						- _txtPage1.getPaddingLeft() - _txtPage1.getPaddingRight(), _txtPage1.getHeight() 
						- _txtPage1.getPaddingTop() - _txtPage1.getPaddingBottom());
				MyApp appCtx = (MyApp)getApplicationContext();
				if (_index>=0 && _index<SEARCH_INDEX) {
					appCtx.chapterIndex = _index;
				} 
			} else if (result == null) {
				// empty chapter
				_txtChapter.isRefreshing = true;
				_txtChapter.setContent("", _storeID, mimeType, _txtPage1.getWidth() 
						- _txtPage1.getPaddingLeft() - _txtPage1.getPaddingRight(), _txtPage1.getHeight() 
						- _txtPage1.getPaddingTop() - _txtPage1.getPaddingBottom());
			} else {
		        if ((_progressDialog != null) && _progressDialog.isShowing()) {
		        	_progressDialog.dismiss();
		        }
				AppUtils.showError(ChapterActivity.this, result);
				_isErrorPage = true;
			}
		}
	}

}
