/*
 * Shows a PDF file full screen through a MuPDF core and a PDFReaderView, with a bottom pop-up menu
 * for the outline, bookmarks, reading options, brightness, text search and extra actions. onCreate
 * reads the file path and an optional page from the intent, loads the native library once per
 * process, then builds the view; if a step fails it sets an error flag, and the menu then offers
 * only a way back. The options and brightness dialogs copy values into temporary state and write
 * them to shared preferences when dismissed. A handler drives the keep-screen-on timeout and the
 * hiding of ads, and search runs on a background task that stores its hit in the shared
 * SearchTaskResult.
 */
package com.alvero.mobile.wisbook.book;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.OutlineItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.comm.NotebookActivity;
import com.alvero.mobile.wisbook.pdf.PDFPageAdapter;
import com.alvero.mobile.wisbook.pdf.PDFReaderView;
import com.alvero.mobile.wisbook.pdf.SafeAsyncTask;
import com.alvero.mobile.wisbook.pdf.SearchTaskResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Implements the seek-bar listener itself, so one onProgressChanged/onStopTrackingTouch pair
 * serves both the brightness bar and the page-number bar, told apart by view id.
 */
@SuppressLint("InflateParams")
public class PDFActivity extends AppActivity implements OnSeekBarChangeListener {
	/**
	 * Dialog ids for showDialog/onCreateDialog. OPTION_* values are indexes into _options and
	 * _tmp_options and must match the item order of the options list, because the multi-choice
	 * callback writes _tmp_options[which] directly.
	 */
	private final static int DIALOG_OPTIONS = 4;
	private static final int OPTION_TWOPAGES = 1;
	private static final int OPTION_PAGE_ANIM = 0;
	private static final int OPTION_FASTPAGE = 2;
	private static final int DIALOG_BRIGHTNESS = 12;
	private static final int DIALOG_MENU = 21;
	private static final int DIALOG_MORE = 22;
	/**
	 * Message codes handled by MyHandler: show the ad, hide the ad, and drop the keep-screen-on
	 * flag.
	 */
	private static final int MSG_DISPLAY_AD = 7;
	private static final int MSG_HIDE_AD = 8;
	private static final int MSG_SCREEN_OFF = 9;
	/**
	 * Static, so once the native library is loaded in this process, later instances skip
	 * loadPDFLibrary.
	 */
	private static boolean isPDFLibLoaded = false;
	
	private MuPDFCore mCore;	
	private PDFReaderView mDocView;
	private SharedPreferences _prefs = null;
	private String _bookName = null;
	private String _bookID = null;
	private String _chapterID = null;
	/**
	 * Page to open, or the last page saved, 1-based; -1 when the intent carried none.
	 */
	private int _mark = -1;
	private boolean _isKeepScreenOn = false;
	private AdView _vAd = null;
	private int _adLoadCount = 0;
	private boolean _isAdReceived = false;
	private boolean _isWideScreen = false;
	/**
	 * Set when the file is missing or the library or core failed; the reader view may not exist
	 * then, so handlers check this flag before touching it.
	 */
	private boolean _isErrorPage = false;
	public boolean _isMenuShowing = false;
	private boolean _isSearchShowing = false;
	private boolean _is_more_showing = false;
	/**
	 * True while the options or brightness dialog was opened from the menu. Their dismiss
	 * listeners save changes only when it is set, and the brightness bar applies its value only
	 * when it is set.
	 */
	private boolean _tmp_is_setting = false;
	private PopupWindow _title_win = null;
	/**
	 * Window brightness read at creation and restored when auto brightness is checked; a negative
	 * value means the system default.
	 */
	private float _sys_brightness = 0;
	private boolean _is_auto_brightness = false;
	/**
	 * Current reading options indexed by OPTION_*; _tmp_options holds the edits made in the open
	 * options dialog until it is dismissed.
	 */
	private boolean[] _options = {true, true, true};
	private boolean[] _tmp_options = {true, true, true};
    private ProgressBar _searchProgress;
    private TextView _tvSearchKey, _tvPageInfo_bottom, _tvPageInfo_top;
    private View mButtonsView;
    /**
     * Running search, kept so killSearch can cancel it before a new one starts or when the
     * activity pauses.
     */
    private SafeAsyncTask<Void,Integer,SearchTaskResult> mSearchTask;
	private Resources _res;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must come before any content view is set, which happens later in createUI.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        _res = getResources();
    	_prefs = MyApp.getSharedPreferences();
    	// Each reading option defaults to on when never saved.
    	_options[OPTION_TWOPAGES] = _prefs.getBoolean("pdf_twopage_mode", true);
    	_options[OPTION_PAGE_ANIM] = _prefs.getBoolean("pdf_page_anim", true);
    	_options[OPTION_FASTPAGE] = _prefs.getBoolean("pdf_fast_page", true);
        if (MyApp.title_height > 0) {
        	//去掉状态条，全屏显示
          	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The window's starting brightness goes into _sys_brightness before any override below is
        // applied.
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        _sys_brightness = wl.screenBrightness;
    	_is_auto_brightness = _prefs.getBoolean("auto_brightness", false);
	    // A saved value below 0.02 is replaced by the current window brightness, clamped to at
	    // least 0.02, and written back, so after this block the stored level is at least 0.02.
	    float brightness = _prefs.getFloat("pdf_brightness", 0.5F);
    	if (brightness < 0.02F) {
    		brightness = wl.screenBrightness;
    		if (brightness < 0.02F) brightness = 0.02F;//在某些手机中，开始为系统默认值-1
    		SharedPreferences.Editor data = _prefs.edit();
    		data.putFloat("pdf_brightness", brightness);
    		data.commit();
    	}
    	// With auto brightness off, the saved level overrides the window; with it on, the window
    	// keeps its system value.
    	if (!_is_auto_brightness && brightness != wl.screenBrightness) {
    		wl.screenBrightness = brightness;
    		getWindow().setAttributes(wl);
    	}
    	
        Intent it = getIntent();
        _bookName = it.getStringExtra("bookName");
        _chapterID = it.getStringExtra("chapterID");
        // chapterID may carry the page after '*', e.g. ".../a.pdf*12" gives _mark 12 and the bare
        // path; a non-numeric tail leaves _mark at -1 but is still stripped.
        int pos = _chapterID.indexOf('*');
        if (pos > 0) {
        	try {
        		_mark = Integer.valueOf(_chapterID.substring(pos + 1));
        	} catch(Exception e) {}
        	_chapterID = _chapterID.substring(0, pos);
        } else _mark = -1;
        
        // The path relative to the books folder decides the book id: a first segment such as
        // "D42/" gives "42", any other layout gives null.
        String tmpStr = _chapterID.substring((AppUtils.getSdcardPath() + "/wisbook/books/").length());
        if (tmpStr.startsWith("D")) {
        	pos = tmpStr.indexOf('/');
        	_bookID = tmpStr.substring(1, pos);
        } else _bookID = null;
		// The stripped chapter id is the PDF file path itself.
		String filename = _chapterID;
		if (new File(filename).exists()) {//如果文件已经存在
			try {
				String msg = null;
				// loadPDFLibrary returns an error message or null, and success is read from the
				// static flag, so a missing zip gives the generic error without detail.
				if (!isPDFLibLoaded) msg = loadPDFLibrary();
				if (isPDFLibLoaded) {
					mCore = new MuPDFCore(filename);
					this.createUI(savedInstanceState);
				} else {
					_isErrorPage = true;
					if (msg != null) {
						AppUtils.showError(this, _res.getString(R.string.pdf_load_error) + " - " + msg);
					} else AppUtils.showError(this, _res.getString(R.string.pdf_load_error));
				}
			} catch (Throwable t) {
				// Catching Throwable also covers errors raised by System.load or the native core,
				// not just exceptions.
				_isErrorPage = true;
				AppUtils.showError(this, _res.getString(R.string.pdf_load_error) + " - " + t.getMessage());
			}
		} else {
			_isErrorPage = true;
      	    AppUtils.showError(this, _res.getString(R.string.error_booknoexist));
		}
    }
    
	/**
	 * Loads lib2pdf.so from mylibs under the app's data folder; if it is absent, extracts
	 * lib2pdf.zip from that same folder into it and tries again. Sets isPDFLibLoaded only after
	 * System.load succeeds, and returns the message of any exception, otherwise null.
	 */
	private String loadPDFLibrary() {
		String msg=null;
		try {
			PackageManager pm = this.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), 0);
			String fileTarget = ai.dataDir + "/mylibs/lib2pdf.so";
			File fTarget = new File(fileTarget);
			if (fTarget.exists()) {
				System.load(fTarget.getAbsolutePath());
				isPDFLibLoaded = true;
			} else {
				String libfile = fTarget.getParent() + "/lib2pdf.zip";
				File f = new File(libfile);
				if (f.exists()) {
					AppUtils.log("Extracting lib2pdf...");
					InputStream fis = new FileInputStream(f);
					try {
						//完成解压缩
						BookLoad.getInstance().unzipFile(fis, fTarget.getParent(), null, null);
					} finally {
						// The zip stream is closed whether or not extraction succeeds.
						fis.close();
					}
					//尝试加载lib
					if (fTarget.exists()) {
						System.load(fTarget.getAbsolutePath());
						isPDFLibLoaded = true;
					}
				}
			}
		} catch(Exception e) {
			msg = e.getMessage();
		}
		return msg;
	}

	/**
	 * Builds the reader view. Wide-screen mode needs the width, converted by
	 * MyApp.getDPsFromPixels, to exceed 500 and the display to be at least as wide as it is tall;
	 * it decides in setPageMode whether two pages are shown side by side.
	 */
	public void createUI(Bundle savedInstanceState) {
		if (mCore != null) {
			Display display = this.getWindowManager().getDefaultDisplay();
			int width = MyApp.getDPsFromPixels(display.getWidth());
			if (width > 500 && display.getWidth() >= display.getHeight()) {
				_isWideScreen = true;
			} else _isWideScreen = false;
			mDocView = new PDFReaderView(this);
			// Options are applied before setPageMode so the new adapter starts with them in place.
			mDocView.setSlideEnabled(_options[OPTION_PAGE_ANIM]);
			mDocView.setFastPlayEnabled(_options[OPTION_FASTPAGE]);
			setPageMode();

			// Stick the document view into a parent view
			RelativeLayout layout = new RelativeLayout(this);
			layout.addView(mDocView);
        	// The bg_pdf bitmap is tiled in both directions behind the pages.
        	Bitmap bm = BitmapFactory.decodeResource(_res, R.drawable.bg_pdf);
        	BitmapDrawable drawable = new BitmapDrawable(_res, bm);
        	drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        	layout.setBackgroundDrawable(drawable);
			this.setContentView(layout);

			// A _mark of 0 or less opens page 1; page numbers here are 1-based.
			if (_mark > 0) mDocView.showPage(_mark, true);
			else mDocView.showPage(1, true);
		}
	}
    
	/**
	 * Two-page mode needs both a wide screen and the option; the adapter is built with the same
	 * pages-per-view count as the reader's mode.
	 */
	private void setPageMode() {
		if (_isWideScreen && _options[OPTION_TWOPAGES]) {
			mDocView.setPageMode(2);
			mDocView.setAdapter(new PDFPageAdapter(this, mCore, 2));
		} else {
			mDocView.setPageMode(1);
			mDocView.setAdapter(new PDFPageAdapter(this, mCore, 1));
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Re-arms the screen-off timer that onPause cancelled.
        setKeepScreenOn();
        if (_vAd != null) _vAd.resume();
    }
	
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	// The outline screen started from the menu returns the chosen page as resultCode; values
    	// below 1, such as the standard cancel code 0, leave the page as it is. The request code
    	// is not checked.
    	if (resultCode >= 1)
            // Show the page selected in the outline
            mDocView.showPage(resultCode, true);
	}
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Cleared first, so dialogs dismissed from here on skip the save step in their dismiss
		// listeners.
		_tmp_is_setting = false;
		if (_isMenuShowing) {
			onMenuClosed();
			dismissDialog(DIALOG_MENU);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        if (!_isErrorPage) {
			// Saves a recent entry only when no page was stored yet or the page changed, e.g.
			// opened at 12 and now on 15 stores "path*15". The intent is updated too, so a
			// recreated activity reopens at that page.
			if (_mark < 0 || mDocView.getPageNo() != _mark) {
				_mark = mDocView.getPageNo();
				String chapterID = _chapterID + "*" + _mark;
				getIntent().putExtra("chapterID", chapterID);
				MyApp appCtx = (MyApp)this.getApplicationContext();
				appCtx.saveRecent("lc_" + chapterID, _bookName);
			}
			// Any running search is cancelled so it does not outlive the visible screen.
			killSearch();
        }
		// The pending screen-off message is dropped; onResume schedules a fresh one.
		_handler.removeMessages(MSG_SCREEN_OFF);
		if (_vAd != null) _vAd.pause();
	}
	
	@Override
	public void onDestroy()
	{
		// The core is released before the ad view and before the superclass teardown.
		if (mCore != null)
			mCore.onDestroy();
		mCore = null;
		if (_vAd != null) {
			_vAd.removeAllViews();
			_vAd.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Closes an open search bar if there is one; otherwise shows or dismisses the menu. The title
	 * bar comes with the menu only when a document is open.
	 */
	public void toggleOptionsMenu() {
		if (_isSearchShowing) {
			hideSearchBar();
		} else {
			if (_isMenuShowing) {
				onMenuClosed();
				dismissDialog(DIALOG_MENU);
			} else {
				showDialog(DIALOG_MENU);
				if (!_isErrorPage) showTitleBar();
			}
		}
	}
	
	/**
	 * Sizes a dialog window: in landscape the width becomes 60% of the display, e.g. 768 of 1280
	 * px. The height becomes 35% only when isOnlyLandscape is false.
	 */
	private void setMenuSize(LayoutParams lp, boolean isOnlyLandscape) {
		Display display = this.getWindowManager().getDefaultDisplay();
        // An orientation that is neither fixed landscape nor fixed portrait is resolved from the
        // display size, e.g. 800x1280 counts as portrait.
        int orientation = this.getRequestedOrientation();
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
        	orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        	if (display.getWidth() < display.getHeight()) orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	else orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) { //横向
			lp.width = (int)(display.getWidth() * 0.6);
		}
		if (!isOnlyLandscape) {
			lp.height = (int)(display.getHeight() * 0.35);
		}
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_OPTIONS:
			AlertDialog alert = (AlertDialog)dialog;
			ListView lv = alert.getListView();
			// Check marks follow the live options, and _tmp_options is reset from them, dropping
			// edits left over from an earlier showing.
			lv.setItemChecked(0, _options[0]);
			lv.setItemChecked(1, _options[1]);
			lv.setItemChecked(2, _options[2]);
			for (int i = 0; i < _tmp_options.length; i++) _tmp_options[i] = _options[i];
			break;
		case DIALOG_MORE:
			setMenuSize(dialog.getWindow().getAttributes(), true);
			break;
		case DIALOG_BRIGHTNESS:
			SeekBar brightnessBar = (SeekBar)dialog.findViewById(R.id.brightnessBar);
			// The bar spans 0 to 54 steps, the range used by getProgressFromBrightness and
			// setBrightnessByProgress.
			brightnessBar.setMax(54);
			brightnessBar.setOnSeekBarChangeListener(this);
			CheckBox chkAuto = (CheckBox)dialog.findViewById(R.id.chkAuto);
			chkAuto.setChecked(_is_auto_brightness);
			// The bar is locked while auto brightness is on; its position is set only when it is
			// usable.
			brightnessBar.setEnabled(_is_auto_brightness ? false : true);
			if (!_is_auto_brightness) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				int progress = getProgressFromBrightness(lp);
				if (progress < 0) progress = 0; if (progress > 54) progress = 54;
				brightnessBar.setProgress(progress);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the bottom menu once. Item widths are set when it is shown, its open state lives in
	 * _isMenuShowing, and clicks close it before running the chosen action.
	 */
	private Dialog createMenuDialog() {
		Dialog dialog = new Dialog(PDFActivity.this, R.style.options_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_menu);
		Window win = dialog.getWindow();
		win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		win.setGravity(Gravity.BOTTOM);
		// FLAG_NOT_TOUCH_MODAL lets touches outside the menu reach the page below, and with
		// cancel-on-outside off, those touches do not close it.
		win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	    dialog.setOnShowListener(new OnShowListener() {
	    	@Override
	    	public void onShow(DialogInterface dialog) {
				// Widths are set on show, when the rows have a measured width; the second row is
				// sized only if it is visible, which happens in portrait.
				LinearLayout menu = (LinearLayout) ((Dialog)dialog).findViewById(R.id.custom_menu1);
	    		if (!_isErrorPage) {
					layoutOptionMenu(menu);
					menu = (LinearLayout) ((Dialog)dialog).findViewById(R.id.custom_menu2);
					if (menu.getVisibility() == View.VISIBLE)
						layoutOptionMenu(menu);
	    		} else layoutChildren(menu, 0);
	    		// The open state is set here rather than at showDialog, so onMenuClosed has
	    		// nothing to undo until the menu is on screen.
	    		_isMenuShowing = true;
	    	}
	    });
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss (DialogInterface dialog) {
				// Any dismissal, including back or cancel, closes the title bar and restores full
				// screen through onMenuClosed.
				onMenuClosed();
			}
		});
		dialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The menu key goes to the activity's dispatchKeyEvent so it toggles the menu
				// while the dialog has focus; returning false keeps the dialog's own key handling.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dispatchKeyEvent(event);
				}
				return false;
			}
		});
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the error page the only item is the return entry, so any click ends the
				// activity.
				if (_isErrorPage) {
					dismissDialog(DIALOG_MENU);
					finish();
				} else {
				onMenuClosed();
				dismissDialog(DIALOG_MENU);
				MyApp appCtx = (MyApp)getApplicationContext();
				// Item ids are position plus one, set by insertOptionMenuRow, so 1 is the outline
				// and 6 is the More dialog.
				int index = v.getId();
				switch(index) {
				case 1:
					boolean found = false;
					if (mCore.hasOutline()) {
					    OutlineItem[] outline = mCore.getOutline();
					    if (outline != null && outline.length > 0) {
					    	// The outline and current page are handed to the app object, and the
					    	// list screen is started for a result that onActivityResult reads as a
					    	// page number.
					    	appCtx.getChaptersFromPDF(outline, mDocView.getPageNo());
					    	Intent it = new Intent(PDFActivity.this, BookActivity.class);
							it.putExtra("store", "lc");
							it.putExtra("bookID", _bookID);
							it.putExtra("bookName", _bookName);
							it.putExtra("isDialog", true);
							it.putExtra("isPDF", true);
							startActivityForResult(it, 0);
							found = true;
					    }
					}
					// The toast appears when the core reports no outline or returns an empty one.
					if (!found) Toast.makeText(PDFActivity.this, _res.getString(R.string.pdf_no_outline), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					// The bookmark key uses the same "lc_" + path*page form that onPause uses for
					// recent entries.
					String chapterID = _chapterID + "*" + mDocView.getPageNo();
					appCtx.saveBookmark("lc_" + chapterID, _bookName);
					Toast.makeText(PDFActivity.this, _res.getString(R.string.info_addbookmark) + "\"" +
					_bookName + "\"", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// Marks the dialog as opened from the menu so its dismiss listener saves the
					// result.
					_tmp_is_setting = true;
					showDialog(DIALOG_OPTIONS);
					break;
				case 4:
					_tmp_is_setting = true;
					showDialog(DIALOG_BRIGHTNESS);
					break;
				case 5:
					showSearchBar();
					break;
				case 6:
					showDialog(DIALOG_MORE);
					break;
				}
				}
			}
		};
		if (!_isErrorPage) {
			String[] settings = {_res.getString(R.string.menu_catalog), _res.getString(R.string.menu_addbookmark),
					_res.getString(R.string.menu_setting), _res.getString(R.string.menu_bright),
					_res.getString(R.string.menu_search), _res.getString(R.string.menu_more)};
			int[] images = {R.drawable.ic_menu_catalog, R.drawable.ic_menu_star, R.drawable.ic_menu_preferences,
					R.drawable.ic_menu_brightness, R.drawable.ic_menu_search, R.drawable.ic_menu_more};
			LayoutInflater layout = LayoutInflater.from(this);
			Display display = this.getWindowManager().getDefaultDisplay();
			// A portrait or square display splits the six items three per row with a divider
			// between the rows; landscape puts all six in one row and hides the second row and the
			// divider.
			if (display.getWidth() <= display.getHeight()) { //竖向：分两行显示
				ViewGroup menu = (ViewGroup) dialog.findViewById(R.id.custom_menu1);
				insertOptionMenuRow(menu, settings, images, 0, settings.length / 2, layout, listener);
				menu = (ViewGroup) dialog.findViewById(R.id.custom_menu2);
				insertOptionMenuRow(menu, settings, images, settings.length / 2, settings.length, layout, listener);
				View divider = dialog.findViewById(R.id.divider1);
				divider.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
			} else {
				ViewGroup menu = (ViewGroup) dialog.findViewById(R.id.custom_menu1);
				insertOptionMenuRow(menu, settings, images, 0, settings.length, layout, listener);
				menu = (ViewGroup) dialog.findViewById(R.id.custom_menu2);
				menu.setVisibility(View.GONE);
				View divider = dialog.findViewById(R.id.divider1);
				divider.setVisibility(View.GONE);
			}
		} else {
			// The error page gets a single return item in the first row.
			String[] settings = {_res.getString(R.string.menu_return)};
			LayoutInflater layout = LayoutInflater.from(this);
			ViewGroup menu = (ViewGroup) dialog.findViewById(R.id.custom_menu1);
			insertMenuRow(menu, settings, 0, 1, layout, listener);
			menu = (ViewGroup) dialog.findViewById(R.id.custom_menu2);
			menu.setVisibility(View.GONE);
			View divider = dialog.findViewById(R.id.divider1);
			divider.setVisibility(View.GONE);
		}
		return dialog;
	}
	
	/**
	 * Builds the secondary list of snapshot, notebook and help. _is_more_showing tracks whether it
	 * is open so the menu key can close it.
	 */
	private Dialog createMoreDialog() {
		Dialog dialog = new Dialog(this, R.style.menu_dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.more_menu);
		Window win = dialog.getWindow();
		win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		win.setGravity(Gravity.BOTTOM);
		dialog.setOnShowListener(new OnShowListener() {
			public void onShow(DialogInterface dialog) {
				_is_more_showing = true;
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss (DialogInterface dialog) {
				_is_more_showing = false;
			}
		});
		dialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dispatchKeyEvent(event);
				}
				return false;
			}
		});
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(DIALOG_MORE);
				int index = v.getId();
				switch(index) {
				case 1:
					// A snapshot needs mounted external storage; otherwise an error dialog is
					// shown.
					if (!Environment.getExternalStorageState().equals( 
							Environment.MEDIA_MOUNTED)) {
						AppUtils.showErrorDialog(PDFActivity.this, _res.getString(R.string.error_nosdcard));
					} else {
						// Captures the whole window from the root view's drawing cache and writes
						// it as JPEG at quality 80 to download/wisbook-<millis>.jpg on the card,
						// creating the folder if needed.
						View root = mDocView.getRootView();
						root.setDrawingCacheEnabled(true);
						try {
							Bitmap bmp = root.getDrawingCache();
							if (bmp != null) {
								String imageFile = AppUtils.getSdcardPath() + "/download";
								File dir = new File(imageFile);
								if (!dir.exists()) dir.mkdir();
								imageFile += "/wisbook-" + System.currentTimeMillis();
								imageFile += ".jpg"; //最终保存成绝对路径
								BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(imageFile));
								try {
									bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
									out.flush();
									Toast.makeText(PDFActivity.this, _res.getString(R.string.info_snapshot_saved), Toast.LENGTH_SHORT).show();
								} finally {
									out.close();
									bmp.recycle();
								}
							}
						} catch (Throwable t) {
							// Any failure, including a file that cannot be opened, is reported in
							// a toast with its message.
							Toast.makeText(PDFActivity.this, _res.getString(R.string.error_saveimage) + 
									":" + t.getMessage(), Toast.LENGTH_SHORT).show();
						} finally {
							// The drawing cache is turned off whether or not the save worked.
							root.setDrawingCacheEnabled(false);
						}
					}
					break;
				case 2:
					startActivity(new Intent(PDFActivity.this, NotebookActivity.class));
					break;
				case 3:
					AppUtils.showHelpDialog(PDFActivity.this);
					break;
				}
			}
		};
		// Ids 1 to 3 follow this order, matching the listener's cases.
		String[] settings = {_res.getString(R.string.menu_snapshot), _res.getString(R.string.menu_note), _res.getString(R.string.menu_help)};
		LayoutInflater layout = LayoutInflater.from(this);
		ViewGroup menu = (ViewGroup) dialog.findViewById(R.id.custom_menu1);
		insertMoreMenuRow(menu, settings, layout, listener);
		return dialog;
	}
	
	/**
	 * Sizes the items of a row built by insertOptionMenuRow, which alternates n items with n-1
	 * one-pixel dividers, so count is 2n-1 and count/2 is the divider count.
	 */
	private void layoutOptionMenu(ViewGroup menu) {
		int count = menu.getChildCount();
		int itemCount = count - count / 2;
		// E.g. 6 items in an 800 px row: count 11, 5 dividers, width (800-5)/6 = 132.
		int width = (menu.getWidth() - count / 2) / itemCount;
		for (int i = 0; i < count; i++) {
			View v = menu.getChildAt(i);
			if (v instanceof ViewGroup) {
				LayoutParams lp = v.getLayoutParams();
				// The last item takes what division left over, e.g. 800 - 5*133 = 135, so the row
				// is filled exactly.
				if (i == count - 1)
					lp.width = menu.getWidth() - (itemCount - 1) * (width + 1);
				else lp.width = width;
			}
		}
	}

	/**
	 * Adds items startIndex to endIndex-1, each with icon and label, followed by a one-pixel
	 * vertical divider except after the last; layoutOptionMenu depends on this item-divider
	 * pattern.
	 */
	private void insertOptionMenuRow(ViewGroup menu, String[] items, int[] images, int startIndex, int endIndex, LayoutInflater layout, OnClickListener listener) {
		for (int j = startIndex; j < endIndex; j++) {
			ViewGroup vItem = (ViewGroup)layout.inflate(R.layout.option_menu_item, null);
			// The id is the item's overall position plus one, so the second row in portrait
			// continues at 4.
			vItem.setId(j + 1);
			vItem.setOnClickListener(listener);
			// An icon is set only when the images array has an entry for this position.
			if (images != null && images.length > j) {
				ImageView vIcon = (ImageView)vItem.getChildAt(0);
				vIcon.setImageResource(images[j]);
			}
			TextView tv = (TextView)vItem.getChildAt(1);
			tv.setText(items[j]);
			tv.setTextColor(0xCCFFFFFF);
			menu.addView(vItem);
			if (j < endIndex - 1) {
				View line = new View(menu.getContext());
				LayoutParams lp = new LayoutParams(1, LayoutParams.MATCH_PARENT);
				line.setLayoutParams(lp);
				line.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
				menu.addView(line);
			}
		}
	}
	
	/**
	 * Adds every item as a full-width, left-aligned line with 20 dp side and 16 dp top/bottom
	 * padding, separated by one-pixel horizontal dividers, so the More list reads top to bottom.
	 */
	private void insertMoreMenuRow(ViewGroup menu, String[] items, LayoutInflater layout, OnClickListener listener) {
		int startIndex = 0;
		int endIndex = items.length;
		int padding_x = MyApp.getPixelsFromDPs(20);
		int padding_y = MyApp.getPixelsFromDPs(16);
		for (int j = startIndex; j < endIndex; j++) {
			ViewGroup vItem = (ViewGroup)layout.inflate(R.layout.custom_menu_item, null);
			vItem.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			vItem.setId(j + 1);
			vItem.setOnClickListener(listener);
			TextView tv = (TextView)vItem.getChildAt(0);
			tv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.LEFT);
			tv.setText(items[j]);
			tv.setTextColor(0xCCFFFFFF);
			tv.setPadding(padding_x, padding_y, padding_x, padding_y);
			menu.addView(vItem);
			if (j < endIndex - 1) {
				View line = new View(menu.getContext());
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
				line.setLayoutParams(lp);
				line.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
				menu.addView(line);
			}
		}
	}
	
	/**
	 * Same pattern as insertOptionMenuRow but without icons; used for the error page's single
	 * item.
	 */
	private void insertMenuRow(ViewGroup menu, String[] items, int startIndex, int endIndex, LayoutInflater layout, OnClickListener listener) {
		for (int j = startIndex; j < endIndex; j++) {
			ViewGroup vItem = (ViewGroup)layout.inflate(R.layout.custom_menu_item, null);
			vItem.setId(j + 1);
			vItem.setOnClickListener(listener);
			TextView tv = (TextView)vItem.getChildAt(0);
			tv.setText(items[j]);
			tv.setTextColor(0xCCFFFFFF);
			menu.addView(vItem);
			if (j < endIndex - 1) {
				View line = new View(menu.getContext());
				LayoutParams lp = new LayoutParams(1, LayoutParams.MATCH_PARENT);
				line.setLayoutParams(lp);
				line.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
				menu.addView(line);
			}
		}
	}
	
	/**
	 * Like layoutOptionMenu, but the first item gets offset*2 extra and each later item loses
	 * offset. With the single return item used here, count is 1 and the item spans the whole row.
	 */
	private void layoutChildren(ViewGroup menu, int offset) {
		int count = menu.getChildCount();
		int itemCount = count - count / 2;
		int width = (menu.getWidth() - count / 2) / itemCount;
		for (int i = 0; i < count; i++) {
			View v = menu.getChildAt(i);
			if (v instanceof ViewGroup) {
				LayoutParams lp = v.getLayoutParams();
				if (i == count - 1)
					lp.width = menu.getWidth() - (itemCount - 1) * (width + 1) - offset;
				else if (i == 0) lp.width = offset * 2 + width;
				else lp.width = width - offset;
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog on first use; onPrepareDialog refreshes it on later showings. Any
		// exception is logged and yields null.
		Dialog dialog=null;
		try {
			LayoutInflater layout = LayoutInflater.from(this);
			switch(id) {
			case DIALOG_OPTIONS:
				// No initial check marks are set here; onPrepareDialog sets them from _options.
				String[] optionlist = _res.getStringArray(R.array.pdf_options);
				dialog = new AlertDialog.Builder(this)
				.setTitle(_res.getString(R.string.menu_others))
				.setMultiChoiceItems(optionlist, null, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Clicks only edit the temporary copy; the dismiss listener decides
						// whether they are applied.
						_tmp_options[which] = isChecked;
					}
				})
				.create();
				// On dismiss after a menu-started edit, copies the edits into _options, saves all
				// three and applies them to the reader.
				dialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss (DialogInterface dialog) {
						if (_tmp_is_setting) {
							_options[OPTION_TWOPAGES] = _tmp_options[OPTION_TWOPAGES];
							_options[OPTION_PAGE_ANIM] = _tmp_options[OPTION_PAGE_ANIM];
							_options[OPTION_FASTPAGE] = _tmp_options[OPTION_FASTPAGE];
					        SharedPreferences.Editor data = _prefs.edit();
					        data.putBoolean("pdf_twopage_mode", _options[OPTION_TWOPAGES]);
					        data.putBoolean("pdf_page_anim", _options[OPTION_PAGE_ANIM]);
					        data.putBoolean("pdf_fast_page", _options[OPTION_FASTPAGE]);
					        data.commit();
					        // On a wide screen, a change to the two-page option needs a new reader
					        // view and adapter, since the page mode changes.
					        if (_isWideScreen) {
					        	// 页面模式：1为单页，2为双页
					        	if ((_options[OPTION_TWOPAGES] && mDocView.getPageMode() == 1) ||
					        			(!_options[OPTION_TWOPAGES] && mDocView.getPageMode() == 2)) {
					        		int pageNo = mDocView.getPageNo();
					        		// Going from one page to two moves an even page back one, e.g.
					        		// page 8 becomes 7, so the spread shown starts on an odd page.
					        		if (_options[OPTION_TWOPAGES] && mDocView.getPageMode() == 1 && pageNo % 2 == 0) pageNo--;
					        		// The old reader is removed from the same parent and a fresh
					        		// one is added there with the current flags.
					        		RelativeLayout layout = (RelativeLayout)mDocView.getParent();
					        		layout.removeView(mDocView);
									mDocView = new PDFReaderView(PDFActivity.this);
									mDocView.setSlideEnabled(_options[OPTION_PAGE_ANIM]);
									mDocView.setFastPlayEnabled(_options[OPTION_FASTPAGE]);
					        		layout.addView(mDocView);
									setPageMode();
									mDocView.showPage(pageNo, true);
					        	}
					        } else {
								// Off the wide screen only animation and fast paging change; the
								// two-page choice is saved but not shown.
								mDocView.setSlideEnabled(_options[OPTION_PAGE_ANIM]);
								mDocView.setFastPlayEnabled(_options[OPTION_FASTPAGE]);
					        }
						    _tmp_is_setting = false;
						}
					}
				});
				// No dimming or blur, so the page stays visible behind the dialog while settings
				// change.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				dialog.getWindow().setGravity(Gravity.BOTTOM);
				dialog.setCanceledOnTouchOutside(true);
				break;
			case DIALOG_MENU:
				dialog = createMenuDialog();
				break;
			case DIALOG_MORE:
				dialog = createMoreDialog();
				break;
			case DIALOG_BRIGHTNESS:
				View vRoot = layout.inflate(R.layout.brightness, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(_res.getString(R.string.menu_bright))
				.setView(vRoot)
				.create();
				dialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss (DialogInterface dialog) {
						// The level is saved only when auto is off, taken from the live window
						// value the bar last set.
						if (_tmp_is_setting) {
					        SharedPreferences.Editor data = _prefs.edit();
					        if (!_is_auto_brightness) {
					        	data.putFloat("pdf_brightness", getWindow().getAttributes().screenBrightness);
					        }
					        data.putBoolean("auto_brightness", _is_auto_brightness);
					        data.commit();
						    _tmp_is_setting = false;
						}
					}
				});
				// Toggling auto updates the window at once, before the dialog closes.
				CheckBox chkAuto = (CheckBox)vRoot.findViewById(R.id.chkAuto);
				chkAuto.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	SeekBar brightnessBar = (SeekBar)vRoot.findViewById(R.id.brightnessBar);
			        	WindowManager.LayoutParams lp = getWindow().getAttributes();
			        	if (isChecked) {
							brightnessBar.setEnabled(false);
			        		// Auto brightness restores the value the window had when the activity
			        		// started.
			        		lp.screenBrightness = _sys_brightness;
			        		getWindow().setAttributes(lp);
			        	} else {
							brightnessBar.setEnabled(true);
							// Turning auto off restores the saved level and moves the bar to match
							// it.
							float brightness = _prefs.getFloat("pdf_brightness", 0.5F);
					    	if (brightness != lp.screenBrightness) {
					    		lp.screenBrightness = brightness;
					    		getWindow().setAttributes(lp);
					    	}
						    int progress = getProgressFromBrightness(lp);
						    if (progress < 0) progress = 0;
						    if (progress > 54) progress = 54;
						    brightnessBar.setProgress(progress);
			        	}
			        	// The flag is updated last, after the window already shows the new state.
			        	_is_auto_brightness = isChecked;
			        }
				});
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				dialog.getWindow().setGravity(Gravity.BOTTOM);
				dialog.setCanceledOnTouchOutside(true);
				break;
			}
		} catch(Exception e) {
			AppUtils.log(e.toString());
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Maps a window brightness to a bar step in two linear parts: 0.01 per step below 0.12 and
	 * 0.02 per step above. E.g. 0.5 gives (0.5-0.12)*50+10 = 29.
	 */
	private int getProgressFromBrightness(WindowManager.LayoutParams lp) {
		int progress;
		// A negative value (system default) maps to round(1/0.0345) = 29, the same step as
		// brightness 0.5.
		if (lp.screenBrightness < 0) progress = Math.round(1.0F / 0.0345F); //如果为系统亮度，则默认设置为进度29
		else if (lp.screenBrightness < 0.12F) progress = Math.round((lp.screenBrightness - 0.02F) * 100);
		else progress = Math.round((lp.screenBrightness - 0.12F) * 50 + 10);
		return progress;
	}
	
	/**
	 * Inverse of getProgressFromBrightness: step 0 is 0.02, step 9 is 0.11, step 10 is 0.12, and
	 * step 54 is 0.12+44/50 = 1.0.
	 */
	private void setBrightnessByProgress(int progress, WindowManager.LayoutParams lp) {
		if (progress >= 10) lp.screenBrightness = 0.12F + (progress - 10) / 50F;
		else lp.screenBrightness = 0.02F + progress / 100F;
		getWindow().setAttributes(lp);//强制立即更新屏幕
	}
	
	/**
	 * Moves brightness by value steps, clamped to 0..54, then applies and saves it at once, e.g.
	 * from 0.5 (step 29) a +1 gives step 30 and 0.52.
	 */
	private void addBrightness(int value) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		int progress = getProgressFromBrightness(lp);
		progress += value;
		if (progress < 0) progress = 0; if (progress > 54) progress = 54;
		setBrightnessByProgress(progress, lp);
        SharedPreferences.Editor data = _prefs.edit();
        data.putFloat("pdf_brightness", lp.screenBrightness);
        data.commit();
	}
	
    /**
     * Static handler that holds its activity in a field and runs the timed ad and screen-off
     * actions on the main thread.
     */
    static class MyHandler extends Handler {
    	PDFActivity mActivity;
		MyHandler(PDFActivity act) {
			mActivity = act;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_DISPLAY_AD:
					mActivity.displayAd();
					break;
				case MSG_HIDE_AD:
					mActivity.hideAd();
					break;
				case MSG_SCREEN_OFF:
					// Lets the screen turn off again; the next setKeepScreenOn call sets the flag
					// once more.
					mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mActivity._isKeepScreenOn = false;
					break;
			}
		}
    };
    
    private Handler _handler = new MyHandler(this);
    
    /**
     * Keeps the screen on and restarts the screen-off timer on each call, so the screen stays lit
     * until 10 minutes (tablets) or 5 minutes (others) pass without another call.
     */
    public void setKeepScreenOn() {
    	if (!_isKeepScreenOn) {
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		_isKeepScreenOn = true;
    	}
		_handler.removeMessages(MSG_SCREEN_OFF);
		if (MyApp.is_tablet) _handler.sendEmptyMessageDelayed(MSG_SCREEN_OFF, 10 * 60 * 1000);
		else _handler.sendEmptyMessageDelayed(MSG_SCREEN_OFF, 5 * 60 * 1000);
    }
    
    /**
     * Shows the title pop-up with the book name, page count and a page seek bar; it does nothing
     * while the pop-up is already showing.
     */
    private void showTitleBar() {
    	if (_title_win == null || !_title_win.isShowing()) {
	        if (MyApp.title_height > 0) {
	          	// Leaves full screen and gives the reader a negative top margin of title_height,
	          	// which onMenuClosed resets to 0.
	          	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	          	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mDocView.getLayoutParams();
	          	lp.topMargin = -MyApp.title_height;
	        }
	    	View v;
        	// The pop-up is built once and reused; later calls only fetch its content view.
        	if (_title_win == null) {
        		LayoutInflater layout = LayoutInflater.from(this);
        		v = layout.inflate(R.layout.chapter_title, null);
        		_title_win = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
        	} else {
        		v = _title_win.getContentView();
        	}
 			_title_win.setWidth(_res.getDisplayMetrics().widthPixels);
        	// Placed title_height pixels from the top, across the full display width.
        	_title_win.showAtLocation(v, Gravity.TOP, 0, MyApp.title_height);
        	TextView tv = (TextView)v.findViewById(R.id.title);
        	tv.setText(_bookName);
			_tvPageInfo_top = (TextView) v.findViewById(R.id.message);
			_tvPageInfo_top.setText(mDocView.getPageNo() + "/" + mDocView.getAdapter().getCount());
			SeekBar pagenoBar = (SeekBar)v.findViewById(R.id.pageno);
			// The bar's range is the adapter count and its position is the current page, so
			// onStopTrackingTouch can jump straight to the chosen value.
			pagenoBar.setMax(mDocView.getAdapter().getCount());
			pagenoBar.setProgress(mDocView.getPageNo());
			pagenoBar.setOnSeekBarChangeListener(this);
        }
    }

	/**
	 * Adds the search bar to the reader's parent, building it and its listeners only the first
	 * time, and fills in the page info and progress.
	 */
	private void showSearchBar() {
		if (!_isSearchShowing) {
			if (mButtonsView == null) {

				mButtonsView = LayoutInflater.from(this).inflate(R.layout.pdf_search, null);
					((RelativeLayout) mDocView.getParent()).addView(mButtonsView);

				ImageButton searchBack = (ImageButton)mButtonsView.findViewById(R.id.searchBack);
				ImageButton searchFwd = (ImageButton)mButtonsView.findViewById(R.id.searchForward);
				_tvSearchKey = (TextView)mButtonsView.findViewById(R.id.searchText);
				_tvPageInfo_bottom = (TextView) mButtonsView.findViewById(R.id.pageNumber);
				_searchProgress = (ProgressBar)mButtonsView.findViewById(R.id.searchProgress);
				
				_tvSearchKey.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				_tvSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Clearing a stored hit makes performSearch start from the current page
						// instead of going on from the last hit.
						if (_tvSearchKey.getText().toString().trim().length() > 0) {
							if (SearchTaskResult.get() != null) {
								SearchTaskResult.set(null);
								mDocView.resetupChildren();
							}
							performSearch(1);
						}
						return true;
					}
				});
				
				// Enter is handled on key-down only; returning false keeps the field's own key
				// handling.
				_tvSearchKey.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN)
						{
							if (keyCode == KeyEvent.KEYCODE_ENTER)
							{
								if (_tvSearchKey.getText().toString().trim().length() > 0) {
									if (SearchTaskResult.get() != null) {
										SearchTaskResult.set(null);
										mDocView.resetupChildren();
									}
									performSearch(1);
								}
							}
						}
						return false;
					}
				});
				
				// Back searches toward earlier pages and forward toward later ones, continuing
				// from the stored hit if there is one.
				searchBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (_tvSearchKey.getText().toString().trim().length() > 0)
							performSearch(-1);
					}
				});
				
				searchFwd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (_tvSearchKey.getText().toString().trim().length() > 0)
							performSearch(1);
					}
				});

			} else {
				((RelativeLayout) mDocView.getParent()).addView(mButtonsView);
			}
			mButtonsView.setVisibility(View.VISIBLE);
			_tvPageInfo_bottom.setText(mDocView.getPageNo() + "/" + mDocView.getAdapter().getCount());
			_searchProgress.setMax(mDocView.getAdapter().getCount());
			_searchProgress.setProgress(mDocView.getPageNo());

			_isSearchShowing = true;
		}
	}

	/**
	 * Removes the search bar from the reader's parent and refreshes the reader's children; the
	 * view itself is kept for reuse.
	 */
	public void hideSearchBar() {
		if (_isSearchShowing) {
			_isSearchShowing = false;
			hideKeyboard();
			if (mButtonsView != null) ((RelativeLayout) mDocView.getParent()).removeView(mButtonsView);
			mDocView.resetupChildren();
		}
	}

	/**
	 * Creates the ad view once at the bottom of the reader's parent and loads a request; later
	 * calls only show it again. Either way _adLoadCount becomes 1, which lets the next load
	 * schedule the hide.
	 */
	private void showAd() {
		if (_vAd == null) {
	    	RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(
	    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	fl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	MyApp appCtx = (MyApp)this.getApplicationContext();
			_vAd = appCtx.createAdView(this, false);
			_vAd.setLayoutParams(fl);
			_vAd.setAdListener(_adListener);
			_vAd.setVisibility(View.VISIBLE);
	    	((RelativeLayout)mDocView.getParent()).addView(_vAd);
	    	_vAd.loadAd(appCtx.buildAdRequest());
		} else {
    		_vAd.setVisibility(View.VISIBLE);
    		// If the ad sits under a different parent than the reader view, it is moved there.
    		if (_vAd.getParent() != mDocView.getParent()) {
				((ViewGroup)_vAd.getParent()).removeView(_vAd);
				((ViewGroup)mDocView.getParent()).addView(_vAd);
    		}
    	}
    	_adLoadCount = 1;
    }
    
    /**
     * Forwards load results to the app's listener. A successful load while _adLoadCount is 1 hides
     * the ad 8 seconds later.
     */
    private AdListener _adListener = new AdListener() {
    	@Override
        public void onAdLoaded() {
    		MyApp appCtx = (MyApp)getApplicationContext();
            appCtx.adListener.onAdLoaded();
			_isAdReceived = true;
			if (_adLoadCount == 1) _handler.sendEmptyMessageDelayed(MSG_HIDE_AD, 8 * 1000);
        }
    	@Override
        public void onAdFailedToLoad(int errorCode) {
    		MyApp appCtx = (MyApp)getApplicationContext();
            appCtx.adListener.onAdFailedToLoad(errorCode);
        }
	};
	
    /**
     * Shows the existing ad; if one was already received, replays onAdLoaded so the timed hide is
     * scheduled again.
     */
    public void displayAd() {
    	if (_vAd != null) {
    		_vAd.setVisibility(View.VISIBLE);
    		if (_isAdReceived) _adListener.onAdLoaded();
    	}
    }
    
    public void hideAd() {
    	// Resetting the count stops later loads from scheduling another hide until showAd runs
    	// again.
    	_adLoadCount = 0;
    	if (_vAd != null) {
    		_vAd.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Guarded by _isMenuShowing, so the explicit call before dismissDialog and the dismiss
     * listener's call do the work only once. Closes the title pop-up and returns to full screen
     * with a zero top margin.
     */
    private void onMenuClosed() {
    	if (_isMenuShowing) {
    		_isMenuShowing = false;
        	if (_title_win != null && _title_win.isShowing()) {
        		_title_win.dismiss();
        	}
	        if (MyApp.title_height > 0 && !_isErrorPage) {
	          	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	          	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mDocView.getLayoutParams();
	          	lp.topMargin = 0;
	        }
    	}
    }
    
    private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {

			// Uses the search field's window token, so it is only called once the search bar
			// exists.
			imm.hideSoftInputFromWindow(this._tvSearchKey.getWindowToken(), 0);
		}
	}
    
    /**
     * Cancels with interrupt and clears the field, so a later search or repeated call starts
     * clean.
     */
    void killSearch() {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
    }
    
    /**
     * Searches page by page from the current page, or from the stored hit plus one step, in
     * direction dir (1 or -1), and stops at the first page with hits. A progress dialog appears
     * only if the search takes longer than a second.
     */
    private void performSearch(int dir)
    {
    	hideKeyboard();
    	if (mCore == null) return;
        killSearch();

        SearchTaskResult str = SearchTaskResult.get();

        // In two-page mode each step covers a spread, e.g. dir -1 gives increment -2.
        final int increment = dir * mDocView.getPageMode();
        // Without a stored hit the current page is searched first; with one, the search moves on
        // by one step, e.g. a hit on page 7 going forward in two-page mode starts at 9.
        final int startIndex = str == null ? mDocView.getPageNo() : str.pageNumber + increment;

        final ProgressDialog progress = new ProgressDialog(this);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                killSearch();
            }
        });

        mSearchTask = new SafeAsyncTask<Void,Integer,SearchTaskResult>() {
        	
            @Override
            protected SearchTaskResult doInBackground(Void... params) {
                // index is 1-based and the loop ends on leaving 1..count or on cancel.
                int index = startIndex;
                String p = _tvSearchKey.getText().toString().trim();
                try {
                    int count = mDocView.getAdapter().getCount();
                    // 搜索超过1秒后才显示进度
                    long startTime = System.currentTimeMillis() + 1000;
                    for (; index > 0 && index <= count && !isCancelled(); index+=increment) {
                    	// The core takes 0-based page numbers, hence index-1.
                    	RectF searchHits1[] = mCore.searchPage(index-1, p);
                    	if (mDocView.getPageMode() == 2) {
                    		// In two-page mode the right-hand page, 0-based index, is searched
                    		// too.
                    		RectF searchHits2[] = mCore.searchPage(index, p);
                    		if (searchHits2 != null) {
                    			for (int i = 0; i < searchHits2.length; i++) {
                    				// Right-page hits are shifted right by the width of the left
                    				// page so both sets share the spread's coordinates.
                    				searchHits2[i].left += mCore.getPageSize(index-1).x;
                    				searchHits2[i].right += mCore.getPageSize(index-1).x;
                    			}
                    		}
                        	searchHits1 = mergeHits(searchHits1, searchHits2);
                    	}

                    	if (searchHits1 != null && searchHits1.length > 0) {
                    		return new SearchTaskResult(p, index, searchHits1);
                    	}
                    	// Progress is published only after the first second, so quick searches
                    	// never show the dialog.
                    	if (System.currentTimeMillis() > startTime) {
                    		publishProgress(index);
                    	}
                    }
                } catch (Exception e) {}
                return null;
            }
            
            // Joins two hit arrays, left page first; when one is null the other is returned as is,
            // and both null gives null.
            private RectF[] mergeHits(RectF[] searchHits1, RectF[] searchHits2) {
            	RectF[] searchHits;
            	if (searchHits1 != null) {
            		if (searchHits2 != null) {
                		searchHits = new RectF[searchHits1.length + searchHits2.length];
                		int i;
                		for (i = 0; i < searchHits1.length; i++) searchHits[i] = searchHits1[i];
                		for (i = 0; i < searchHits2.length; i++) searchHits[searchHits1.length+i] = searchHits2[i];
            		} else searchHits = searchHits1;
            	} else searchHits = searchHits2;
                return searchHits;
            }

            @Override
            protected void onPostExecute(SearchTaskResult result) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // A hit jumps to its page, becomes the shared SearchTaskResult, and the reader's
                // children are refreshed.
                if (result != null) {
                	mDocView.showPage(result.pageNumber, false);
                	SearchTaskResult.set(result);
                	mDocView.resetupChildren();
                } else {
                	// With no earlier hit the text is reported as not found in a dialog; after an
                	// earlier hit, a toast says there are no more matches.
                	if (SearchTaskResult.get() == null) {
        				AppUtils.showErrorDialog(PDFActivity.this, getString(R.string.pdf_notfound));
                	} else Toast.makeText(PDFActivity.this, getString(R.string.pdf_nomore), Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            protected void onCancelled() {
        		super.onCancelled();
        		// Cancelling also closes the progress dialog if it is showing.
        		progress.cancel();
            }
            
            @Override
            protected void onProgressUpdate(Integer... values) {
            	// The dialog is shown on the first update and then shows the page being searched
            	// out of the total.
            	if (!progress.isShowing()) progress.show();
        		progress.setMessage(getString(R.string.info_finding) + " " + values[0] + "/" + mDocView.getAdapter().getCount());
            }

        };

        mSearchTask.safeExecute();
    }
    
    /**
     * Called when the reader reaches page i. Keeps the search bar's page info up to date,
     * refreshes the reader when it leaves the stored hit's page, and handles ads on tablets.
     */
    public void onMoveToPage(int i) {
    	if(mCore == null)	return;
    	
	    if (_isSearchShowing && mButtonsView != null) {
			_tvPageInfo_bottom.setText(mDocView.getPageNo() + "/" + mDocView.getAdapter().getCount());
			_searchProgress.setMax(mDocView.getAdapter().getCount());
			_searchProgress.setProgress(mDocView.getPageNo());
			if (SearchTaskResult.get()!=null)
			{
				// Leaving the page of the stored hit refreshes the reader's children.
				if(SearchTaskResult.get().pageNumber!=i)
				{
					mDocView.resetupChildren();
				}
			}
	    }
	    if (MyApp.is_tablet) {
	    	// On tablets an ad may appear on pages 9, 19, 29 and so on, only when the "ad_book"
	    	// preference is "true"; on all other pages a visible ad is hidden.
	    	if (i % 10 == 9) {
	    		String ad_book = ((MyApp)getApplicationContext()).getPreference("ad_book");
	    		if (ad_book != null && ad_book.equals("true")) {
	    			// A pending hide is dropped so the timer restarts from the new showing.
	    			_handler.removeMessages(MSG_HIDE_AD);
	    			showAd();
	    		} else if (_vAd != null && _vAd.getVisibility() == View.VISIBLE) {
	    			_vAd.setVisibility(View.INVISIBLE);
	    		}
	    	} else if (_vAd != null && _vAd.getVisibility() == View.VISIBLE) {
	    		_vAd.setVisibility(View.INVISIBLE);
	    	}
	    }
	}
    
	/** 处理亮度和页面滚动条 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int id = seekBar.getId();
		switch(id) {
		case R.id.brightnessBar:
			// The brightness bar changes the window only while the dialog was opened from the
			// menu.
			if (_tmp_is_setting) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				setBrightnessByProgress(progress, lp);
			}
			break;
		case R.id.pageno:
			if (_isMenuShowing) {
				// Position 0 is shown as page 1, since pages start at 1.
				if (progress <= 0) progress = 1; // 防止progress为0
				if (_tvPageInfo_top != null)
					_tvPageInfo_top.setText(progress + "/" + mDocView.getAdapter().getCount());
			}
			break;
		}
	}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	/**
	 * The page jump happens only when the finger is lifted, so dragging only updates the label in
	 * onProgressChanged.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.pageno) {
			int progress = seekBar.getProgress();
			if (progress <= 0) progress = 1;
			if (progress != mDocView.getPageNo()) {
				mDocView.showPage(progress, false);
			}
		}
	}
	
	/**
	 * Returns true, consuming the key, for every case here except back without the search bar and
	 * unlisted keys, which go to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MENU:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (_is_more_showing) dismissDialog(DIALOG_MORE);
				else toggleOptionsMenu();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys change brightness by one step on key-down and are consumed, so they do
			// not change the volume.
			if (event.getAction() == KeyEvent.ACTION_DOWN) addBrightness(1);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_DOWN) addBrightness(-1);
			break;
		case KeyEvent.KEYCODE_SEARCH:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (!_isErrorPage) showSearchBar();
			}
			break;
		// Up/left and down/right/center turn pages on key-up, when the reader exists.
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mDocView != null) mDocView.moveToPrevious();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mDocView != null) mDocView.moveToNext();
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			// With the search bar open, back is consumed on both down and up and only closes the
			// bar; otherwise it gets the default handling.
			if (_isSearchShowing) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					hideSearchBar();
				}
			} else handled = super.dispatchKeyEvent(event);
			break;
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	}
	
}
