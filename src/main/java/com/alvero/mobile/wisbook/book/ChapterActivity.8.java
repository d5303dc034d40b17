package com.alvero.mobile.wisbook.book;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChapterActivity extends AppActivity implements View.OnTouchListener, CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {
	
	private Resources _res;
	private ChapterView _txtChapter;
	private EditText _txtPage1;
	private SharedPreferences _prefs = null;
	private EditText _txtPage2 = null;
	private float _tmp_fontsize = 0;
	private float _tmp_linespace = 0;
	private String _tmp_fontname = null;
	private int _tmp_pagespace = 0;
	private int _themeID = -1;
	private int _textcolor = 2;
	/**
	 * Index map, matching the keys saved on dismiss: 0 click_gotopage, 1 click_gotopage_lr, 2
	 * page_anim, 3 full_screen, 4 show_headline, 5 twopage_mode, 6 fast_page.
	 */
	private boolean [ ] _options = {
			false, true, true, true, true, true, true
	};
	/**
	 * Edited copy for the options dialog; it is copied into _options only when that dialog is
	 * dismissed with _tmp_is_setting set.
	 */
	private boolean [ ] _tmp_options = {
			false, true, true, true, true, true, true
	};
	private boolean _tmp_is_setting = false;
	private Dialog _tmp_dialog = null;
	private boolean _isWideScreen = false;
	private int _pageMode = 1;
	private boolean _is_bg_curl_ready = false;
	private boolean _is_bmp_page_ready = false;
	private boolean _is_tip_shown = false;
	private String _tmp_image_url = null;
	private float _sys_brightness = 0;
	private boolean _is_auto_brightness = false;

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
					// The commas stop partial matches. Theme 1 gives ",1," and is found, while
					// theme 4 gives ",4," and is not. Without the commas, "1" would also match
					// inside "11". Themes in this list keep their color under textcolor_white, and
					// all others under textcolor_black.
					if( ",1,3,6,7,8,11,14,15,".indexOf(themeStr) >= 0 ) {
						int currentColor = _prefs.getInt("textcolor_white", 2);
						if( currentColor != _textcolor ) {
							SharedPreferences.Editor data = _prefs.edit();
							data.putInt("textcolor_white", _textcolor);
							data.commit();
						}
					}else{
						int currentColor = _prefs.getInt("textcolor_black", 2);
						if( currentColor != _textcolor ) {
							SharedPreferences.Editor data = _prefs.edit();
							data.putInt("textcolor_black", _textcolor);
							data.commit();
						}
					}
					
					float fontsize = _txtPage1.getTextSize();
					Typeface fontname = _txtPage1.getTypeface();
					// The preview page is compared with the chapter view, so a dismiss with no
					// real change neither writes prefs nor re-lays out the chapter. Typefaces are
					// compared by reference.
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
				// Dialog id 5 is the typeface list and id 6 is the text color list. Both write
				// back into views found in _tmp_dialog.
				showDialog(5);
			}
		});
		tv = (TextView)vFont.findViewById(R.id.txtTextcolor);
		tv.setCursorVisible(false);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(6);
			}
		});
		// Without the dim and blur, the page behind stays readable, so changes can be judged live.
		// The dialog sits at the bottom to leave the text visible.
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
	    			// This change is only a preview on the page views. _tmp_fontname is persisted
	    			// by the font dialog's dismiss handler.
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
	    		// The color is kept as an index into text_colors, and the default of 2 matches the
	    		// pref default. setPageTheme reapplies it at once for the preview.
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
					// The comparison is against the chapter view, so the prefs are written and the
					// chapter refreshed only when padding or line height really changed.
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
					// In auto mode the manual level is not overwritten, so unchecking auto later
					// restores the last manual value.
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
					// The system level is put back on the window while auto is on, and the seek
					// bar is disabled.
					lp.screenBrightness = _sys_brightness;
					getWindow().setAttributes(lp);
				}else{
					// 手动调节
					brightnessBar.setEnabled(true);
					// If nothing was saved, this falls back to half brightness.
					float brightness = _prefs.getFloat("brightness", 0.5f);
					if( brightness != lp.screenBrightness ) {
						lp.screenBrightness = brightness;
						getWindow().setAttributes(lp);
					}
					int p = getProgressFromBrightness(lp);
					// The progress is clamped to the bar's 0..54 range, whatever value the
					// conversion returns.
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
		// On phones, item index 4 is removed from the list. On tablets without a title bar, index
		// 3 is removed instead. Either way, displayed positions from the removed one onward shift
		// down by one relative to _tmp_options.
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
	    		// "which" is a displayed position, so it is mapped back to the _tmp_options index.
	    		// For example, on a tablet with no title bar, displayed 3 is option 4 and
	    		// displayed 5 is option 6. Case 6 is reachable only with the full list.
	    		switch( which ) {
	    		case 0:
	    		case 1:
	    		case 2:
	    			_tmp_options[which] = isChecked;
	    			break;
	    		case 3:
	    			// Option 3 is stored inverted: a checked item means false.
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
	    		// Options 0 and 1 exclude each other. Positions 0..2 lie before any removed item,
	    		// so ListView indices equal option indices here. Checking 2 while 0 is on switches
	    		// 0 off and 1 on.
	    		if( which == 0 && isChecked ) {
	    			ListView lv = ((AlertDialog)dialog).getListView();
	    			lv.setItemChecked(1, false);
	    			_tmp_options[1] = false;
	    			lv.setItemChecked(2, false);
	    			_tmp_options[2] = false;
	        	}else if( which == 1 && isChecked ) {
	        		ListView lv = ((AlertDialog)dialog).getListView();
	    			lv.setItemChecked(0, false);
	    			_tmp_options[0] = false;
	        	}else if( which == 2 && isChecked ) {
	        		ListView lv = ((AlertDialog)dialog).getListView();
	        		if( lv.isItemChecked(0) ) {
		        		lv.setItemChecked(0, false);
		    			_tmp_options[0] = false;
		    			lv.setItemChecked(1, true);
		    			_tmp_options[1] = true;
	        		}
	    		}
	    	}
	    }).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if( !_tmp_is_setting )
					return;
	    		// 保存原设置，用于判断是否需要刷新
	    		boolean isFullScreen = _options[3];
	    		boolean hasHeadline = _options[4];
				_options[0] = _tmp_options[0];
				_options[3] = _tmp_options[3];
				_options[4] = _tmp_options[4];
				_options[5] = _tmp_options[5];
				_options[6] = _tmp_options[6];
				_options[2] = _tmp_options[2];
				// Rule: when click_gotopage is on, click_gotopage_lr is always saved as false,
				// whatever the dialog left.
				if( _options[0] )
					_options[1] = false; // click_gotopage 与 click_gotopage_lr 互斥
				else
					_options[1] = _tmp_options[1];
				setPaddingTopOffset();
				SharedPreferences.Editor data = _prefs.edit();
		    	data.putBoolean("click_gotopage", _options[0]);
		    	data.putBoolean("full_screen", _options[3]);
		    	data.putBoolean("show_headline", _options[4]);
		    	data.putBoolean("click_gotopage_lr", _options[1]);
		    	data.putBoolean("twopage_mode", _options[5]);
		    	data.putBoolean("page_anim", _options[2]);
		    	data.putBoolean("fast_page", _options[6]);
		        data.commit();
		        // The tip can show again after options change.
		        _is_tip_shown = false;
		        boolean isRefreshing = false;
		        if( isFullScreen != _options[3]
		        	|| hasHeadline != _options[4] ) {
		        	toggleFullScreen();
		        	isRefreshing = true;
		        }
		        if( _isWideScreen ) {
		        	// _pageMode 1 is checked against two-page on and 2 against off, so a mismatch
		        	// means the mode must change. It can change only on wide screens. The cached
		        	// curl and page bitmaps are then out of date and must be rebuilt.
		        	if( _options[5] && _pageMode == 1
		        		|| !_options[5] && _pageMode == 2 ) {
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
				// Both actions use _tmp_image_url as set before this dialog opens.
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
					// Blank or whitespace-only input is ignored. Otherwise the trimmed text is
					// wrapped in full-width parentheses.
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
				// A tap toggles one trailing newline, so repeated taps add and remove it rather
				// than stacking lines.
				if( text.endsWith("\n") )
					txtEdit1.setText(text.subSequence(0, text.length() - 1));
				else
					txtEdit1.setText(text + "\n"); // 把文字赋到编辑区域
			}
		});
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The dialog resizes when the keyboard opens, so the edit area and buttons stay visible.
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
					// One trailing newline, which the tap toggle may have added, is dropped. An
					// empty result is still passed to replaceText.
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

}
