package com.alvero.mobile.wisbook.book;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.comm.NotebookActivity;
import com.alvero.mobile.wisbook.curl.CurlView;
import com.alvero.mobile.wisbook.util.XMLUtils;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.w3c.dom.Element;

public class ChapterActivity extends AppActivity implements View.OnTouchListener, CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {
	private Resources _res;
	private ChapterView _txtChapter;

	private SharedPreferences _prefs = null;
	private String _storeID = null;

	//当前章节的id
	private String _chapterID = null;
	//当前书的名称
	private String _bookName = null;
	//当前book的id
	private String _bookID = null;
	private int _index = 0;

	private boolean _tmp_is_night = false;
	private boolean _tmp_is_clicked = false;
	private boolean _isFinishing = false;
	private boolean _isErrorPage = false;//当前页面是否为出错页面
	private boolean _isMenuShowing = false;//底部菜单是否已经展开
	private boolean _tmp_is_setting = false;
	private String _copy_str = null;
	private boolean _is_setting_showing = false;
	private boolean _is_more_showing = false;

	//朗读开始的位置
	private int _speech_caret = -1;

	//本地词典列表
	private ArrayList<MyListAdapter.ItemVO> local_dict_items = null;

	private SpeechService _speechTask = null;

	/**
	 * 文本块上操作的复制，分享等菜单
	 */
	private Dialog createCopyActionDialog(){
		// The order here fixes the whichButton values handled below: 0 local search, 1 dictionary,
		// 2 web search, 3 copy, 4 share.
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
					// URLEncoder.encode declares a checked exception. Any exception in the handler
					// is caught here and the item does nothing.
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
									// The configured URL carries a "$1" placeholder, which is
									// replaced with the UTF-8 URL-encoded selection. With "a b",
									// "$1" becomes "a+b". An empty config entry opens nothing.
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

		// Clearing dim and blur keeps the page behind the dialog fully visible.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * 使用本地词典查询对话框，支持快速设置本地词典
	 */
	private Dialog createDictListDialog(){
		// The list is rebuilt on every creation, and createDictConfigDialog reads it. That dialog
		// therefore relies on this one having run first.
		local_dict_items = new ArrayList<MyListAdapter.ItemVO>();
		String local_dicts = _prefs.getString("local_dicts", null);
		if(local_dicts != null && local_dicts.length() > 0){
			ArrayList<String> dicts = new ArrayList<String>();
			// Stored packages are joined with "||". An entry is skipped when getAppLabelFromName
			// gives no label.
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
		// The last entry opens the dictionary setup. Its data stays null, and the click handler
		// tests for that null to tell it apart from a dictionary.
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
					MyListAdapter.ItemVO dict = (MyListAdapter.ItemVO)local_dict_items.get(whichButton);
					if(dict.data == null){
						//点击设置本地词典按钮
						removeDialog(9);
						showDialog(10);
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
		// Minus one leaves out the trailing setup entry. Its index stays past the end of
		// dictNames, so checked positions match list indices.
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
								// Checked keys come back in ascending order. Removing from the
								// highest position down keeps the lower positions pointing at the
								// same items.
								for(int i=items.size()-1; i>=0; i--){
									if(items.valueAt(i)){
										local_dict_items.remove(items.keyAt(i));
									}
								}
								saveLocalDicts();
								
								// Dialog 10 is dropped only when something was deleted, so its
								// next creation shows the shorter list.
								removeDialog(10);
							}
							showDialog(9);
						}
					});
		}
		b.setPositiveButton(_res.getString(R.string.menu_add),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Removing dialog 10 makes it rebuild once AppListActivity returns with
						// request code 1.
						removeDialog(10);
						
						Intent it = new Intent(ChapterActivity.this,AppListActivity.class);
						startActivityForResult(it, 1);
					} });
		b.setNegativeButton(_res.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialog(9);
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
		// Touches outside the menu still reach the page. Since it is not cancelled on an outside
		// touch, the menu stays open.
		win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				LinearLayout menu = (LinearLayout)((Dialog)dialog).findViewById(R.id.custom_menu1);

				//根据当前页面布局菜单
				if(_index >= 1999 || _isErrorPage){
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
				// The Menu key is passed on to the activity while the dialog has focus. Returning
				// false leaves the dialog's own key handling in place.
				if(keyCode == KeyEvent.KEYCODE_MENU){
					dispatchKeyEvent(event);
				}
				return false;
			}
		});

		View.OnClickListener listener = new View.OnClickListener(){
			public void onClick(View v) {
				// Cases 1–6 follow the order of the six-entry settings array below. On index 1999
				// or an error page, any button leaves the activity.
				if(_index != 1999 && !_isErrorPage){
					onMenuClosed();
					dismissDialog(21);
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
							// The bookmark key is the chapter id plus "*" and the caret. For
							// chapter "c1" at caret 250: store "lc" gives "lc_c1*250", and store
							// "s" with book "b" gives "s_b/c1*250".
							String chapterID = _chapterID + "*"+_txtChapter.getCaret();
							if(_storeID.equals("lc"))
								appCtx.saveBookmark(_storeID+"_"+chapterID, _bookName);
							else
								appCtx.saveBookmark(_storeID+"_"+_bookID+"/"+chapterID, _bookName);
							
							Toast.makeText(ChapterActivity.this, _res.getString(R.string.info_addbookmark)+"\""+_bookName+"\"", Toast.LENGTH_SHORT).show();
							break;
							
						case 5:
							showDialog(11);
							break;
					
						case 6:
							showDialog(22);
							break;
					}
				}
				else{
					// The flag is set before finish() is called.
					_isFinishing = true;
					dismissDialog(21);
					finish();
				}
			}
		};

		if(_index < 1999 && !_isErrorPage){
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
			// A landscape phone puts all six items in one row and hides the second row and the
			// divider. Otherwise each row holds three.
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
				// Both the dismiss and the show listener update this flag, so it tracks the more
				// menu however that menu closes.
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
				dismissDialog(22);
				// Cases 1–5 follow the order of the settings array below.
				switch (v.getId()){
				case 1:
					doSearch(null);
					break;
					
				case 2:
					// Reading starts at the current caret and runs to the end of the chapter. The
					// text goes into _copy_str, the same field the copy actions use.
					_speech_caret = _txtChapter.getCaret();
					CharSequence c = _txtChapter.getText();
					_copy_str = c.subSequence(_speech_caret, c.length()).toString();
					// The first use binds SpeechService. After that the held service speaks at
					// once.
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
				// A 16dp offset is applied to both rows when the dialog is shown.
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
				// This is set before the dialog is dismissed, so the follow-up dialog can tell it
				// was opened from the settings menu.
				_tmp_is_setting = true;
				dismissDialog(11);
				switch (v.getId()){
				// Day background (1) and night background (4) share dialog 1. _tmp_is_night picks
				// which one it edits.
				case 1:
					_tmp_is_night = false;
					_tmp_is_clicked = true;
					showDialog(1);
					break;

				case 2:
					showDialog(2);
					break;

				case 3:
					showDialog(12);
					break;

				case 4:
					_tmp_is_night = true;
					_tmp_is_clicked = true;
					showDialog(1);
					break;

				case 5:
					showDialog(3);
					break;

				case 6:
					showDialog(4);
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

}
