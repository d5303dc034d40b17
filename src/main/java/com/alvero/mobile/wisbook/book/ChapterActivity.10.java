package com.alvero.mobile.wisbook.book;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import java.util.ArrayList;
import java.util.Locale;

public class ChapterActivity extends AppActivity
	implements View.OnTouchListener, CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener
	,TextToSpeech.OnInitListener {

	private SharedPreferences _prefs = null;

	private float _scaledDensity;
	private int _padding = 0;

	private TextView _tvPageInfo_top;
	private Resources _res;

	private ChapterView _txtChapter;
	private EditText _txtPage1;
	private EditText _txtPage2 = null;

	private CurlView _vCurl = null;
	private Bitmap _bgCurl = null;
	private boolean _tmp_is_curl_paused = false;
	private boolean _is_bg_curl_ready = false;
	private boolean _is_bmp_page_ready = false;

	private boolean[] _options = new boolean[] {
		false, true, true, true, true, true, true
	};

	private boolean _isErrorPage = false;
	private boolean _isMenuShowing = false;
	private boolean _is_edit_menu_showing = false;

	private String _copy_str = null;
	private int _speech_caret = -1;
	private boolean _is_keep_speaking = false;
	private SpeechService _speechTask = null;

	private ArrayList<MyListAdapter.ItemVO> local_dict_items = null;

	private int _goto_fast = 0;
	private Runnable _fastPlayer = null;

	// =========== for tips dialog ===============

	private Dialog createTipsDialog() {
		// Full-screen translucent dialog. Any touch on the panel or any key press, Back included,
		// dismisses it and consumes the event.
		final Dialog tip_dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		tip_dialog.setContentView(R.layout.chapter_tip);
		int px = MyApp.getPixelsFromDPs(5);
		// RoundRectShape takes eight radii, an x/y pair for each of the four corners, so all
		// corners get a 5dp radius.
		float[] f = new float[] {px, px, px, px, px, px, px, px };
		ShapeDrawable s = new ShapeDrawable();
		s.setShape(new RoundRectShape(f, null, null));
		s.getPaint().setColor(0xAA339933);
		View v = tip_dialog.findViewById(R.id.tip1);
		v.setBackgroundDrawable(s);
		// tip1 and tip3 share one drawable instance. tip2 gets its own because it uses a different
		// color.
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
		// Unknown ids, and any exception while building a dialog, give null. The exception is only
		// logged.
		Dialog dialog = null;
		try {
			switch (id) {
			case 13:
				dialog = createTipsDialog();
				break;
			case 21:
				dialog = createMenuDialog();
				break;
			case 22:
				dialog = createMoreDialog();
				break;
			case 11:
				dialog = createSettingDialog();
				break;
			case 1:
				dialog = createThemeDialog();
				break;
			case 2:
				dialog = createFontDialog();
				break;
			case 5:
				dialog = createTypefaceDialog();
				break;
			case 6:
				dialog = createTextcolorDialog();
				break;
			case 4:
				dialog = createOptionsDialog();
				break;
			case 3:
				dialog = createSpaceDialog();
				break;
			case 12:
				dialog = createBrightnessDialog();
				break;
			case 16:
				dialog = createAnnotationDialog();
				break;
			case 17:
				dialog = createModifyDialog();
				break;
			case 15:
				dialog = createSaveImageDialog();
				break;
			case 8:
				dialog = createCopyActionDialog();
				break;
			case 9:
				dialog = createDictListDialog();
				break;
			case 10:
				dialog = createDictConfigDialog();
				break;
			case 7:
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
		// Children alternate item, 1px divider, item, so n items give total = 2n-1. col = total -
		// total/2 recovers n, and total/2 is the divider count. For example, 5 items in 483px:
		// width = (483-4)/5 = 95, and the last item takes 483 - 4*96 = 99, absorbing the rounding.
		int total = menu.getChildCount();
		int col = total - total / 2;
		int width = (menu.getWidth() - total / 2) / col;
		for (int i = 0; i < total; ++i) {
			View v = menu.getChildAt(i);
			// Dividers are plain Views and keep their 1px width. Only the item groups are resized.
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

	/**
	 * Same split as layoutOptionMenu, but the first item is widened by 2*offset and every later
	 * item narrowed by offset. The adjustments cancel only when there are exactly three items.
	 */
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
						// Remove any existing entry with the same app_id so the chosen dictionary
						// appears once, at the front.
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
						// After inserting at the front, dropping index 4 keeps at most four
						// entries. Five entries become four.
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
			// The dictionary list dialog is reopened whatever the result code, so cancelling also
			// returns to it.
			showDialog(9);
			break;
		}
	}

	/**
	 * Stored as app_ids joined by "||". Items with null data are skipped, and commit() writes
	 * synchronously.
	 */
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
			// Ids start at 1 so the click listener can map a view back to its index j.
			vItem.setId(j + 1);
			vItem.setOnClickListener(lsn);
			// Icons are optional. A null or shorter images array leaves the icon view unchanged.
			if (images != null && images.length > j) {
				ImageView vIcon = (ImageView) vItem.getChildAt(0);
				vIcon.setImageResource(images[j]);
			}
			TextView vTitle = (TextView) vItem.getChildAt(1);
			vTitle.setText(items[j]);
			vTitle.setTextColor(0xCCFFFFFF);
			menu.addView(vItem);
			// A 1px divider goes between items but not after the last. layoutOptionMenu relies on
			// this alternation.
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

	// ----------- setting menu -----------
	private boolean _tmp_is_setting = false;
	private float _tmp_fontsize = 0;
	private float _tmp_linespace = 0;
	private int _tmp_pagespace = 0;
	private int _themeID = -1;

	// ---------- seek bar ---------
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch(seekBar.getId()) {
		case R.id.brightnessBar:
			// Each _tmp_is_setting branch previews the change only while the settings dialog is
			// active.
			if (_tmp_is_setting) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				setBrightnessByProgress(progress, lp);
			}
			break;
		case R.id.pageno:
			if (_isMenuShowing) {
				// Progress 0 is shown as page 1.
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
				// Progress maps to 7, 10, 13 ... dp. Progress 2 gives 13dp.
				_tmp_pagespace = progress * 3 + 7;
				_padding = MyApp.getPixelsFromDPs(_tmp_pagespace);
				setPagePadding();
			}
			break;
		case R.id.barLinespace:
			if (_tmp_is_setting) {
				_tmp_linespace = getLineSpaceFromIndex(progress);
				// Extra spacing scales with the current text size: 20px text at 1.5 gives 20 * 0.5
				// * 1.2 = 12px. It reads the size already set on _txtPage1.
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

	/**
	 * Exact float matching against the same literals that getFontSizeFromIndex returns. Any other
	 * size falls back to index 3 (17). The two tables must stay in step, and the steps are not
	 * uniform above 19.
	 */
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
		float fontsize = 17;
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
		// For example, 17 at scaledDensity 2.0 is 34px. With softScale 1.5 it becomes about
		// 22.7px. It is only divided when softScale exceeds 1.
		float px = fontsize * _scaledDensity;
		if(MyApp.softScale>1f)
			px = px / MyApp.softScale;
		return px;
	}

	/**
	 * Matches only the exact literals produced by getLineSpaceFromIndex. Computed values that
	 * differ by rounding fall back to index 3 (1.3).
	 */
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
		float linespace = 1.3f;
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
		// Null and unrecognised names both give sans-serif.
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
		// The curl view is hidden once and marked paused so it is not hidden again.
		if (_vCurl != null && _vCurl.isInitialized() && !_tmp_is_curl_paused) {
			hideCurl();
			_tmp_is_curl_paused = true;
		}

		// The window flag is only toggled when a title bar height is known. The theme is then
		// reapplied.
		if (MyApp.title_height > 0) {
			if (_options[3]) { // 全屏
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else { // 非全屏
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			setPageTheme(_themeID);
		}

		setPagePadding();

		// The page size may have changed, so both cached page bitmaps are marked stale.
		_is_bg_curl_ready = false;
		_is_bmp_page_ready = false;
	}

	// ==================================================================
	// --- UI handler ---
	private Handler _handler = new MyHandler(this);

	private void fastStop(){
		_goto_fast = 0;
		// Message 3 is only sent, 100ms later, when a curl background is ready.
		if(_bgCurl!=null && _is_bg_curl_ready)
			_handler.sendEmptyMessageDelayed(3, 100);
	}
	private void fastPlay(){
		// The runnable is built once and reused. Each post advances a single page in the direction
		// of _goto_fast's sign, and a negative result stops fast paging.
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
		return FloatMath.sqrt(x * x + y * y);
	}

	// --------------- Text-To-Speech -------------------

	@Override
	public void onInit(int status) {
		if(status==TextToSpeech.SUCCESS) {
			_speechTask.onSpeechInit();
			doSpeaking();
		} else {
			AppUtils.showErrorDialog(this, _res.getString(R.string.info_tts_fail));
			// On init failure the speech service is shut down, unbound and dropped, so later calls
			// see _speechTask == null.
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
		// Heuristic: if the default-charset encoding takes under 1.25 bytes per char, the text is
		// mostly single-byte and treated as English. 100 ASCII chars give 100 bytes < 125, while
		// 100 CJK chars in UTF-8 give 300. English uses 64-char chunks, other text 32.
		if(_copy_str.getBytes().length < _copy_str.length()*5/4) { // maybe English
			isEn = true;
			_speechTask.setChunkSize(64);
		} else {
			_speechTask.setChunkSize(32);
		}
		
		// Chinese is always tried first. English is only tried as a fallback for text judged
		// English.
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
		
		// The speech menu is shown only after a language has been accepted.
		showSpeechMenu();
		
		_speechTask.setSpeechText(_copy_str);
		_speechTask.startSpeaking(this);
	}

	/**
	 * Posts message 13 to _handler rather than turning the page directly, so the page turn runs on
	 * the handler's thread.
	 */
	public void onPlayNextChunk(int chunk_offset){
		Message msg = Message.obtain();
		msg.what = 13;
		msg.obj = chunk_offset;
		// send to msg Queue
		_handler.sendMessage(msg);
	}
	
	private void playNextChunk(int chunk_offset){
		// flip page once the speech caret reaches the next page
		int next_pageno = _txtChapter.getNextPage();
		if(next_pageno>=0) {
			_txtChapter.getLastPage();
			// Turns the page once the spoken position, caret plus chunk offset, reaches the next
			// page's start offset.
			if(_speech_caret+chunk_offset>=_txtChapter.getPageOffset(next_pageno)) {
				// _is_keep_speaking is true only for the duration of this page turn.
				_is_keep_speaking = true;
				gotoNextPage(false);
				_is_keep_speaking = false;
				_is_edit_menu_showing = true;
			}
		}
	}
}
