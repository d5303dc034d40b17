package com.alvero.mobile.wisbook.book;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import java.io.File;

/**
 * Chapter reading screen with two text pages. A text selection on the selected page gets two drag
 * handles and a floating menu bar. The handles and the menu bars are built once and then reused.
 */
public class ChapterActivity extends AppActivity implements View.OnTouchListener, CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {
    private SpeechService _speechTask = null;
    private Resources _res;
    private EditText _txtPage1, _txtPage2 = null;
    private String _storeID = null;
    private String _chapterTitle = null;
    private String _bookName = null;
    private String _copy_str = null;
    private int _padding = 0;
    /**
     * Start and end character offsets of the selection in the selected page. The end can come
     * before the start, which is why the line checks compare both ways.
     */
    private int _edit_offset_1 = 0, _edit_offset_2 = 0;
    /**
     * 2 selects _txtPage2. Any other value, including -1, falls back to _txtPage1.
     */
    private int _selectedPage = -1;
    private LinearLayout _edit_menu = null;
    private LinearLayout _modify_menu = null;
    private LinearLayout _speech_menu = null;
    private boolean _is_edit_menu_showing = false;
    /**
     * Reset to -1 each time speech is started from the edit menu.
     */
    private int _speech_caret = -1;
    private ImageView _handle_left = null;
    private ImageView _handle_right = null;

    private Handler _handler = new MyHandler(this);
    
    /**
     * Shows the copy, note, dictionary and speech menu for the current selection. Opening it hides
     * the modify and speech menus and stops any speech in progress.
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
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int index = v.getId();
                switch (index) {
                case 1: // copy
                    hideEditMenu();
                    showDialog(8);
                    break;
                case 2: // note
            		hideEditMenu();
                	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    	AppUtils.showErrorDialog(ChapterActivity.this, _res.getString(R.string.error_nosdcard));
                    	break;
                    }
	                // Note entry layout: an ideographic space line, then the book name with the
	                // chapter title in full-width parentheses, then the selected text, then a
	                // closing ideographic space.
	                StringBuilder buf = new StringBuilder("\u3000\n").append(_bookName).append('\uff08').append(_chapterTitle);
	                buf.append("\uff09\n").append(_copy_str).append("\n\u3000");
	                String filename = AppUtils.getSdcardPath() + "/wisbook/notes.txt";
	                File f = new File(filename);
	                // Existing notes are put in front, so the new entry lands at the end of the
	                // file. The whole file is then rewritten.
	                if (f.exists()) {
	                	String text = AppUtils.getUTF8StringFromFile(f);
	                	buf.insert(0, text);
	                }
	                String content = buf.toString();
	                AppUtils.writeUTF8StringToFile(content, f);
	                Toast.makeText(ChapterActivity.this, _res.getString(R.string.info_noteadded), Toast.LENGTH_SHORT).show();
	                MyApp appCtx3 = (MyApp)ChapterActivity.this.getApplicationContext();
	                // The full notes text, not just the new entry, is uploaded, and only when a
	                // user id is set.
	                if (appCtx3.u_id != null) {
	                	BaseActivity.SaveNotesTask notesTask = new BaseActivity.SaveNotesTask(ChapterActivity.this);
	            		notesTask.execute(content);
	            	}
                	break;
                case 3: // dict
                	hideEditMenu();
                	showDialog(9);
                    // The dialog is shown first, and the selection is also placed on the
                    // clipboard.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(_copy_str);
                    Toast.makeText(ChapterActivity.this, _res.getString(R.string.info_copied), Toast.LENGTH_SHORT).show();
                	break;
                case 4: // speech
                	_speech_caret = -1;
                	// The first use binds the service. Later uses speak straight away through the
                	// bound instance.
                	if (_speechTask == null) {
                		Intent it = new Intent(ChapterActivity.this, SpeechService.class);
                		bindService(it, mConnection, BIND_AUTO_CREATE);
                	} else
                		doSpeaking();
                	break;
                case 5: // modify
                	showModifyMenu();
                	break;
                }
            }
        };
        EditText txtPage = (_selectedPage == 2) ? _txtPage2 : _txtPage1;
        FrameLayout.LayoutParams fl;
        // The handle is created on first use. After that the same view is shown again and moved
        // under the selected page's parent if the page changed.
        if (_handle_left == null) {
        	_handle_left = new ImageView(this);
        	_handle_left.setId(1001);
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
        Layout lo = txtPage.getLayout();
        int line1 = lo.getLineForOffset(_edit_offset_1);
        // The handle sits 3 px below the baseline of its line. It is clamped so it stays at least
        // 42 dp above the page bottom.
        int y1 = Math.min(lo.getLineBaseline(line1) + txtPage.getPaddingTop() + 3, txtPage.getHeight() - MyApp.getPixelsFromDPs(42));
        // The left handle is shifted 23 dp left so that its tip, not its left edge, meets the
        // character. It is clamped at 0 so it never goes past the left edge. moveEditMark adds the
        // same 23 dp back.
        int x1 = Math.max((int)lo.getPrimaryHorizontal(_edit_offset_1) + txtPage.getPaddingLeft() - MyApp.getPixelsFromDPs(23) + 1, 0);
        fl.setMargins(x1, y1, 0, 0);
        _handle_left.setLayoutParams(fl);
        FrameLayout.LayoutParams fl1;
        if (_handle_right == null) {
        	_handle_right = new ImageView(this);
        	_handle_right.setId(1002);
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
        // The right handle's tip is its left edge. It is clamped so its 23 dp stays inside the
        // page width.
        int x2 = Math.min((int)lo.getPrimaryHorizontal(_edit_offset_2) + txtPage.getPaddingLeft() - 1, txtPage.getWidth() - MyApp.getPixelsFromDPs(23));
        fl1.setMargins(x2, y2, 0, 0);
        _handle_right.setLayoutParams(fl1);
        int buttonHeight = MyApp.getPixelsFromDPs(36);
        int top;
        // Uses the upper of the two selected lines, whichever end of the selection it belongs to.
        if (line2 >= line1) {
        	top = _padding + lo.getLineTop(line1);
        } else {
        	top = _padding + lo.getLineTop(line2);
        }
        // Example: with 36 dp = 72 px, the menu goes 82 px above the upper line when that line is
        // more than 92 px down. Otherwise it goes below the lower handle. If that would run off
        // the page bottom, it goes to mid-page.
        if (top > buttonHeight + 20) {
        	top = top - buttonHeight - 10;
        } else {
        	top = Math.max(y1, y2) + MyApp.getPixelsFromDPs(42) + 10;
        	if (top > txtPage.getHeight() - buttonHeight - 10)
        		top = txtPage.getHeight() / 2;
        }
        if (_edit_menu == null) {
            _edit_menu = new LinearLayout(this);
            _edit_menu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, MyApp.getPixelsFromDPs(36)));
        	_edit_menu.setBackgroundResource(R.drawable.context_menu);
        	_edit_menu.setOrientation(LinearLayout.HORIZONTAL);
            _edit_menu.setId(9);
            
            addEditMenu(1, _res.getString(R.string.menu_copy), _edit_menu, buttonHeight, listener, true, false);
            addEditMenu(2, _res.getString(R.string.menu_note), _edit_menu, buttonHeight, listener, false, false);
            addEditMenu(3, _res.getString(R.string.menu_local_dict), _edit_menu, buttonHeight, listener, false, false);
            addEditMenu(4, _res.getString(R.string.menu_speech), _edit_menu, buttonHeight, listener, false, false);
            // The edit entry is only offered for the "lc" store id.
            if (_storeID.equals("lc"))
            	addEditMenu(5, _res.getString(R.string.menu_edit), _edit_menu, buttonHeight, listener, false, true);
            FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl2.gravity = Gravity.CENTER_HORIZONTAL;
            fl2.topMargin = top;
            _edit_menu.setLayoutParams(fl2);
            ((ViewGroup)txtPage.getParent()).addView(_edit_menu);
        } else {
        	// Only the top margin changes on reuse. The buttons built the first time are kept, so
        	// the listener from that first call stays attached.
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
        // Set for every menu shown through this class, not only the edit menu.
        _is_edit_menu_showing = true;
    }
    
    /**
     * Replaces the edit menu with the highlight, annotation and modify choices at the same
     * vertical position.
     */
    private void showModifyMenu() {
    	if (_edit_menu != null) {
        	_edit_menu.setVisibility(View.INVISIBLE);
        }
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int index = v.getId();
                switch (index) {
                case 6: // highlight
                	underlineText();
                	// Highlight runs before the menu is hidden. The other two hide first and then
                	// open their dialogs.
                	hideEditMenu();
                	break;
                case 7: // annotation
            		hideEditMenu();
                    showDialog(16);
                	break;
                case 8: // modify
                	hideEditMenu();
                    showDialog(17);
                    break;
                }
            }
        };
        // Same placement rules as showEditMenu, without moving the handles.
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

        	addEditMenu(6, _res.getString(R.string.menu_highlight), _modify_menu, buttonHeight, listener, true, false);
        	addEditMenu(7, _res.getString(R.string.menu_annotation), _modify_menu, buttonHeight, listener, false, false);
        	addEditMenu(8, _res.getString(R.string.menu_modify), _modify_menu, buttonHeight, listener, false, true);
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
     * Speech controls: back, pause or continue, and forward.
     */
    private void showSpeechMenu() {
    	if (_edit_menu != null)
        	_edit_menu.setVisibility(View.INVISIBLE);
        View.OnClickListener listener  = new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			public void onClick(View v) {
                int index = v.getId();
                // The pause button's caption is the only record of the paused state.
                Button vItem = (Button)_speech_menu.findViewById(12);
                switch (index) {
                case 11: // left
                	// Any current utterance is stopped, and the step back runs 100 ms later
                	// through the handler.
                	if (_speechTask._tts.isSpeaking())
                		_speechTask.stopSpeech(ChapterActivity.this);
                	_handler.postDelayed(new Runnable(){
                		@Override
                		public void run(){
                			_speechTask.doBackward(ChapterActivity.this);
                		}
                	}, 100);
                	// After a skip the button reads pause again.
                	vItem.setText(_res.getString(R.string.menu_pause));
                	break;
                case 12: // pause
                	String caption = vItem.getText().toString();
                	if (caption.equals(_res.getString(R.string.menu_pause))) {
                		_speechTask.pauseSpeaking(ChapterActivity.this);
                		vItem.setText(_res.getString(R.string.menu_continue));
                	} else {
                		_speechTask.resumeSpeaking(ChapterActivity.this);
                		vItem.setText(_res.getString(R.string.menu_pause));
                	}
                	break;
                case 13: // right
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
        // With no selection, the bar sits near the page bottom. Example: an 800 px page with 72 px
        // buttons gives 800 - 180 = 620.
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
        		// Same as top - buttonHeight - 10.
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
        	
        	addEditMenu(11, " << ", _speech_menu, buttonHeight, listener, true, false);
        	addEditMenu(12, _res.getString(R.string.menu_pause), _speech_menu, buttonHeight, listener, false, false);
        	addEditMenu(13, " >> ", _speech_menu, buttonHeight, listener, false, true);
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
            // A reused bar always starts in the playing state.
            Button vItem = (Button)_speech_menu.findViewById(12);
            vItem.setText(_res.getString(R.string.menu_pause));
        }
        _is_edit_menu_showing = true;
    }
    
    /**
     * Adds one button to a menu bar, with a 1 px divider before every button except the first. The
     * background gives the first and last buttons rounded ends, and a lone button gets both. The
     * id is the tag that the click listeners switch on.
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
    
    /**
     * Moves a dragged handle to the given margins and recomputes its selection offset from the
     * handle tip.
     */
    private void moveEditMark(View v, int posX, int posY) {
        // 1001 is the left handle. Any other id is treated as the right one.
        if (v.getId() == 1001) {
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)_handle_left.getLayoutParams();
            fl.setMargins(posX, posY, 0, 0);
            _handle_left.setLayoutParams(fl);
            // Adds back the 23 dp shift so the offset is read at the tip, matching how
            // showEditMenu placed it.
            _edit_offset_1 = getTextOffset(fl.leftMargin + MyApp.getPixelsFromDPs(23), fl.topMargin);
        } else {
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)_handle_right.getLayoutParams();
            fl.setMargins(posX, posY, 0, 0);
            _handle_right.setLayoutParams(fl);
            _edit_offset_2 = getTextOffset(fl.leftMargin, fl.topMargin);
        }
        // Runs after both the margins and the offset are updated.
        showEditText();
    }
}
