package com.alvero.mobile.wisbook.book;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.ThemeListAdapter;
import com.alvero.mobile.wisbook.curl.CurlView;
import java.util.ArrayList;
import java.util.HashMap;

public class ChapterActivity extends AppActivity
	implements View.OnTouchListener, CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener,
	TextToSpeech.OnInitListener {

	private SharedPreferences _prefs = null;
	private ChapterView _txtChapter;
	private String _chapterTitle = null;
	private int _index = 0;

	private float _tmp_fontsize = 0;
	private float _tmp_linespace = 0;
	private String _tmp_fontname = null;
	private int _tmp_pagespace = 0;
	private int _tmp_themeID = 0;
	private int _themeID = -1;
	private int _textcolor = 2;

	private boolean _tmp_is_night = false;
	private boolean _tmp_is_clicked = false;

	private boolean[] _options = { false, true, true, true, true, true, true };
	private boolean[] _tmp_options = { false, true, true, true, true, true, true };

	private boolean _isFinishing = false;
	private boolean _isErrorPage = false;
	private boolean _isMenuShowing = false;
	private boolean _tmp_is_drawing = false;
	private boolean _tmp_is_setting = false;
	private Dialog _tmp_dialog = null;
	private Dialog _tmp_popmenu = null;

	private int _edit_offset_1 = 0;
	private int _edit_offset_2 = 0;
	private int _edit_length = 0;
	private PopupWindow _title_win = null;

	private int _pageMode = 1;
	private EditText _txtPage1;
	private EditText _txtPage2 = null;
	private int _selectedPage = -1;
	private TextView _tvPageInfo_top;
	private View _vTouched = null;
	private ViewGroup _vPage;
	private CurlView _vCurl = null;
	private Resources _res;
	private boolean _tmp_is_curl_paused = false;
	private boolean _is_bmp_page_ready = false;
	private boolean _is_setting_showing = false;
	private boolean _is_auto_brightness = false;

	private void showTitleBar() {
		// If the bar is already showing, this returns early so it is not shown twice or reset.
		if(_title_win!=null && _title_win.isShowing()) return;
		if(MyApp.title_height > 0 && _options[3]) {
			// The curl view is hidden only once per menu. The page bitmap is marked stale so it is
			// rebuilt afterwards.
			if(_vCurl != null && _vCurl.isInitialized() && !_tmp_is_curl_paused) {
				hideCurl();
				_tmp_is_curl_paused = true;
				_is_bmp_page_ready = false;
			}
			// The status bar comes back while the title bar is shown, and the popup is placed
			// below it at title_height.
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
		// The seek bar runs up to the page count and starts at the current page.
		pagenoBar.setMax(_txtChapter.getPageCount());
		pagenoBar.setProgress(_txtChapter.getPageNo());
	}

	private void onMenuClosed() {
		if(_isMenuShowing) {
			_isMenuShowing = false;
			if(_title_win != null && _title_win.isShowing())
				_title_win.dismiss();
			// This undoes showTitleBar: full screen is restored and the top margin goes back to 0,
			// but not while the activity is finishing.
			if(!_isFinishing && MyApp.title_height > 0 && _options[3]) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)_vPage.getLayoutParams();
				fl.topMargin = 0;
			}
		}
	}

	/**
	 * When the requested orientation is neither fixed value, it is taken from the display shape.
	 * Landscape menus get 60% of the width, and the height is set to 35% unless isOnlyLandscape.
	 * On a 1280x800 landscape display that gives a width of 768 and a height of 280.
	 */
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

	/**
	 * Context menus take 40% of the width in landscape and 60% in portrait. On a 1280-wide
	 * landscape display that is 512.
	 */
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
			case 1:
				_tmp_dialog = dialog;
				if(_tmp_is_night) {
					_tmp_themeID = _prefs.getInt("nightThemeID", 0);
					dialog.setTitle(_res.getString(R.string.menu_bg_night));
				} else {
					_tmp_themeID = _prefs.getInt("themeID", 0);
					dialog.setTitle(_res.getString(R.string.menu_bg_day));
				}
				// A pending theme click is applied here, but only if it differs from the active
				// theme.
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
			case 2:
			{
				_tmp_dialog = dialog;
				_tmp_fontname = _prefs.getString("fontname", "Sans-Serif");
				TextView tv = (TextView)dialog.findViewById(R.id.txtFontname);
				tv.setText(_tmp_fontname);
				String [] colorlist = _res.getStringArray(R.array.text_colors);
				TextView tv1 = (TextView)dialog.findViewById(R.id.txtTextcolor);
				// An out-of-range colour index falls back to entry 2, which is also the default
				// for _textcolor.
				if(_textcolor < 0 || _textcolor > 4)
					tv1.setText(colorlist[2]);
				else
					tv1.setText(colorlist[_textcolor]);
				_tmp_fontsize = _prefs.getFloat("fontsize", 17);
				SeekBar barFontsize = (SeekBar)dialog.findViewById(R.id.barFontsize);
				barFontsize.setMax(10);
				barFontsize.setOnSeekBarChangeListener(this);
				barFontsize.setProgress(getIndexFromFontSize(_tmp_fontsize));
				View vFont = dialog.findViewById(R.id.loFontsize);
				setMenuSize(vFont.getLayoutParams(), true);
			}
				break;
			case 3:
				_tmp_dialog = dialog;
				_tmp_pagespace = getPageSpaceFromPref();
				// Values below 7 are raised to 7 so the bar step can never be negative.
				if(_tmp_pagespace < 7) _tmp_pagespace = 7;
				SeekBar barPagespace = (SeekBar)dialog.findViewById(R.id.barPagespace);
				// Page space runs from 7 in steps of 3
				barPagespace.setMax(19);
				barPagespace.setOnSeekBarChangeListener(this);
				// The stored space maps back to a bar step, rounding down. For example, 16 gives
				// step 3, and the top step 19 stands for 7 + 19*3 = 64.
				barPagespace.setProgress((_tmp_pagespace - 7) / 3);

				_tmp_linespace = _prefs.getFloat("linespace", 1.3f);
				SeekBar barLinespace = (SeekBar)dialog.findViewById(R.id.barLinespace);
				barLinespace.setMax(10);
				barLinespace.setOnSeekBarChangeListener(this);
				barLinespace.setProgress(getIndexFromLineSpace(_tmp_linespace));

				View vSpace = dialog.findViewById(R.id.loFontspace);
				setMenuSize(vSpace.getLayoutParams(), true);
				break;
			case 4:
			{
				_tmp_dialog = dialog;
				ListView lv = ((AlertDialog)dialog).getListView();
				lv.setItemChecked(0, _options[0]);
				lv.setItemChecked(1, _options[1]);
				lv.setItemChecked(2, _options[2]);
				// When one option row is not shown, the later rows move up by one
				int offset = 0;
				// On phones the list has no row for option 4, and row 3 is checked when option 3
				// is off. So rows for options 5 and 6 sit one place higher.
				if(!MyApp.is_tablet) {
					lv.setItemChecked(3, !_options[3]);
					offset = 1;
				} else if(MyApp.title_height == 0) {
					lv.setItemChecked(3, _options[4]);
					offset = 1;
				} else {
					lv.setItemChecked(3, !_options[3]);
					lv.setItemChecked(4, _options[4]);
				}
				lv.setItemChecked(5 - offset, _options[5]);
				lv.setItemChecked(6 - offset, _options[6]);
				// The working options are reset from the saved ones each time the dialog is shown.
				for(int i=0; i<_tmp_options.length; i++) {
					_tmp_options[i] = _options[i];
				}
			}
				break;
			case 5:
			case 6:
				_tmp_popmenu = dialog;
				setMenuSize(dialog.getWindow().getAttributes(), true);
				break;
			case 7:
				_tmp_dialog = dialog;
				BaseActivity.prepareLoginDialog(dialog, this);
				break;
			case 8:
			case 9:
			case 10:
				if(MyApp.is_tablet)
					setContextMenuSize(dialog.getWindow().getAttributes());
				break;
			case 12:
			{
				_tmp_dialog = dialog;
				SeekBar brightnessBar = (SeekBar)dialog.findViewById(R.id.brightnessBar);
				brightnessBar.setMax(54);
				brightnessBar.setOnSeekBarChangeListener(this);
				CheckBox chkAuto = (CheckBox)dialog.findViewById(R.id.chkAuto);
				chkAuto.setChecked(_is_auto_brightness);
				brightnessBar.setEnabled(!_is_auto_brightness);

				// In auto mode the bar is disabled and keeps its last position.
				if(!_is_auto_brightness) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					int p = getProgressFromBrightness(lp);
					// The bar runs from 0 to 54, so the derived value is clamped into that range.
					if (p < 0)
						p = 0;
					if (p > 54)
						p = 54;
					brightnessBar.setProgress(p);
				}
			}
				break;
			case 13:
			{
				_tmp_dialog = dialog;

				LinearLayout lo = (LinearLayout)dialog.findViewById(R.id.panelTip);
				View v = dialog.findViewById(R.id.tip2);
				LinearLayout.LayoutParams lParam =
						(LinearLayout.LayoutParams) v.getLayoutParams();
				int margin = MyApp.getPixelsFromDPs(4);
				if (_options[0] && _pageMode == 1) {
					lo.setOrientation(LinearLayout.VERTICAL);
					lParam.setMargins(margin, 0, margin, 0);
				} else {
					lo.setOrientation(LinearLayout.HORIZONTAL);
					lParam.setMargins(0, margin, 0, margin);
				}
				// The tip dialog follows the reader's full-screen option, but only when a title
				// bar height exists.
				if (MyApp.title_height > 0) {
					if (_options[3])
						dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					else
						dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
				break;
			case 15:
				setContextMenuSize(dialog.getWindow().getAttributes());
				break;
			case 16:
			{
				_tmp_dialog = dialog;
				EditText txtEdit = (EditText)dialog.findViewById(R.id.txtEdit);
				txtEdit.setText("");
			}
				break;
			case 17:
			{
				_tmp_dialog = dialog;
				String copied = getSelectedText();
				// The edit box is prefilled only when the selection holds text.
				if(copied != null && copied.length() > 0) {
					EditText txtEdit = (EditText) dialog.findViewById(R.id.txtEdit);
					txtEdit.setText(copied);
				}
			}
				break;
			case 21:
				_tmp_dialog = dialog;
				if(_index < 1999 && !_isErrorPage) {
					// Item 3 goes to the next chapter, item 1 to the previous one
					ViewGroup vItem = (ViewGroup) dialog.findViewById(3);
					ImageView vIcon = (ImageView) vItem.getChildAt(0);
					TextView tv = (TextView) vItem.getChildAt(1);
					PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					MyApp myApp = (MyApp) getApplicationContext();
					// "Next" is enabled only while a later chapter exists. On the last chapter it
					// is greyed out.
					if (_index < myApp.chapters.size() - 1) {
						vItem.setEnabled(true);
						vIcon.clearColorFilter();
						// This is white with alpha 0xCC, about 80% opaque.
						tv.setTextColor(0xCCFFFFFF);
					} else {
						vItem.setEnabled(false);
						vIcon.setColorFilter(greyFilter);
						tv.setTextColor(Color.GRAY);
					}
					vItem = (ViewGroup) dialog.findViewById(1);
					vIcon = (ImageView) vItem.getChildAt(0);
					tv = (TextView) vItem.getChildAt(1);
					// On the first chapter "previous" is greyed out.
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
			case 22:
				setMenuSize(dialog.getWindow().getAttributes(), true);
				break;
		}
	}

	/**
	 * This returns null when the package is not found or the lookup fails in any way.
	 */
	private String getAppLabelFromName(String appName) {
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(appName, 0);
			if(info != null)
				return pm.getApplicationLabel(info).toString();
		} catch (Exception e) {}
		return null;
	}

	/**
	 * The result is trimmed and may be null.
	 */
	private String getCopyText() {
		String copied = getSelectedText();
		if(copied != null)
			copied = copied.trim();
		return copied;
	}

	/**
	 * The two offsets may be in either order, since a selection can be dragged both ways. Any
	 * failure, such as an offset past the text, gives null.
	 */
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

	/**
	 * This also records which page was touched in _selectedPage and its text length in
	 * _edit_length. The touch offset is kept within 1.._edit_length, so the window checked is at
	 * most two characters around it. With length 10, an offset of 0 checks 0..2 and an offset of
	 * 10 checks 9..10.
	 */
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
	 * This brings back settings dialog 11 after a sub-dialog and clears the flag that marked the
	 * sub-dialog as opened from settings.
	 */
	private void restoreSettingDialog() {
		_tmp_is_drawing = true;
		showDialog(11);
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
				// The grid position is the theme ID, so the 16 grid entries map to IDs 0..15. The
				// theme is applied at once as a preview.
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
		// The choice is only saved when the theme dialog was opened from settings. It goes to the
		// night or day key to match the current mode, it is written only when it changed, and the
		// settings dialog is then shown again.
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
		// This keeps the page behind undimmed, so the live theme preview can be seen.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND |
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
