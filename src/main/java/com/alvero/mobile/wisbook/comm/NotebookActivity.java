/*
 * Edits one local note kept in wisbook/notes.txt on the SD card and a separate history text kept
 * in wisbook/notebook.txt. _isModified tracks unsaved edits in the main editor: the text watcher
 * sets it, and loading, saving and clearing reset it. saveNotes writes the file and, when a user
 * id is present and the text is not empty, also starts SaveNotesTask; showSavedInfo refreshes the
 * save-stamp line and clears the editor. The history dialog has its own _isHistoryModified flag
 * and writes back only when that flag is set. The back key asks whether to save when there are
 * unsaved edits.
 */
package com.alvero.mobile.wisbook.comm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;

import java.io.File;

// WISBOOK笔记本界面
public class NotebookActivity extends BaseActivity {

	/**
	 * _tvInfo shows the last online save stamp, _txtContent holds the note being edited.
	 */
	private TextView _tvInfo = null;
	private EditText _txtContent = null;
	/**
	 * _isModified covers the main editor; _isHistoryModified covers only the history dialog's
	 * editor.
	 */
	private boolean _isModified = false;
	private boolean _isHistoryModified = false;
	private static final int DIALOG_HISTORY = 11;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.notebook);
        _act = "notebook";
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);

    	// 显示笔记本页面标题
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(R.string.menu_notebook);

        // 获取笔记显示相关控件
    	_tvInfo = (TextView) findViewById(R.id.txtInfo);
    	// The stamp comes from the "note_stamp" preference and is shown before the note file is
    	// read.
    	showNoteStamp();
        _txtContent = (EditText) findViewById(R.id.txtEdit);
        _txtContent.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every text change sets the flag, including programmatic setText calls, so each
				// setText below is followed by a reset.
				_isModified = true;
			}
        });

        // 获取本地保存的笔记并显示
    	if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
    		// 显示无sdcard警告
    		AppUtils.showErrorDialog(this, _res.getString(R.string.error_nosdcard));
    	} else {
	    	// The SD card must be mounted before the path is built; otherwise an error dialog is
	    	// shown and the editor stays empty.
	    	String filename = AppUtils.getSdcardPath() + "/wisbook/notes.txt";
			File f = new File(filename);
			if( f.exists() ) {
				String content = AppUtils.getUTF8StringFromFile(f);
				if( content.length() > 0 ) {
					// Carriage returns are stripped, so a file saved with "\r\n" line ends shows
					// plain "\n" breaks.
					content = content.replace("\r", "");
					_txtContent.setText(content);
				}
			}
    	}

    	// 解决setText时误置_isModified=true的问题
    	_isModified = false;
    	
	    // 注册笔记保存按钮(本地保存)
        Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Without edits no file is written; the same "saved" toast is shown either way.
				if( _isModified ) {
					saveNotes();
		        } else {
					Toast.makeText(NotebookActivity.this, 
							_res.getString(R.string.info_saved), 
							Toast.LENGTH_SHORT).show();
		        }
			}
        });
		
	    // 注册笔记历史按钮(本地保存)
        Button btnHistory = (Button)findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
    			// The history dialog is created once and reloaded from notebook.txt by
    			// onPrepareDialog on each show.
    			showDialog(DIALOG_HISTORY);
			}
        });

	    // 注册在线笔记本按钮
        Button btnOnline = (Button)findViewById(R.id.btnOnline);
		btnOnline.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		MyApp appCtx = (MyApp)getApplicationContext();
        		// A null u_id means not logged in. DIALOG_LOGIN is not built in this class; it reaches
        		// the superclass through the default branches.
        		if( appCtx.u_id == null ){
        			// 没有登陆游客状态则先登陆
            		showDialog(DIALOG_LOGIN);
        		}else{
        			// 启用浏览器进入个人笔记本页面
		    		String url = "http://" + MyApp.web_host + "/member/my_notebook.jsp";
		    		AppUtils.launchMyBrowser(url, NotebookActivity.this);
        		}
        	}
        });
    }

	private void saveNotes() {
		if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			// 显示无sdcard警告
			AppUtils.showErrorDialog(this, _res.getString(R.string.error_nosdcard));
		} else {
			// 保存笔记本
			String content = _txtContent.getText().toString().trim();
			String filename = AppUtils.getSdcardPath() + "/wisbook/notes.txt";
			File f = new File(filename);
			AppUtils.writeUTF8StringToFile(content, f);
			_isModified = false;
			// 显示已经保存
			Toast.makeText(this, _res.getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
			MyApp appCtx = (MyApp)getApplicationContext();
	        // Online saving needs both a user id and non-empty trimmed text; an all-space note is
	        // saved only locally.
	        if( appCtx.u_id != null && content.length() >0 ){
	        	// 在线保存笔记
        		new SaveNotesTask(this).execute(new String[]{content});
	        } 
		}
	}
	
	// 显示保存笔记的时刻
	private void showNoteStamp(){
		// 获取并显示上次在线保存笔记时刻
    	MyApp appCtx = (MyApp)getApplicationContext();
		// A null or empty stamp means no online save has been recorded, and the empty-note text is
		// shown instead.
		String note_stamp = appCtx.getPreference("note_stamp");
		if(note_stamp != null && note_stamp.length() > 0){
			_tvInfo.setText(note_stamp + " " + _res.getString(R.string.info_notestamp));
		}else{
			_tvInfo.setText(_res.getString(R.string.info_emptynote));
		}
	}
	
	// 在线保存成功后显示并清空笔记
	public void showSavedInfo(){
		// 显示最新保存笔记时刻
		showNoteStamp();
		// 清空内容
		_txtContent.setText("");
		// Clearing the editor fires the watcher, so the flag is reset after setText.
		_isModified = false;
		// 显示保存成功
		Toast.makeText(this, _res.getString(R.string.info_notesaved), Toast.LENGTH_SHORT).show();
	}
	
	// 离线保存的历史笔记显示窗口参数处理
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
        switch(id){
        case DIALOG_HISTORY: 
    		// 获取离线历史笔记
        	if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
        		// 显示无sdcard警告
        		AppUtils.showErrorDialog(this, _res.getString(R.string.error_nosdcard));
        	} else {
    	    	// History uses notebook.txt, a different file from the notes.txt the main editor
    	    	// saves.
    	    	String filename = AppUtils.getSdcardPath() + "/wisbook/notebook.txt";
    			File f = new File(filename);
    			if (f.exists()) {
    				String content = AppUtils.getUTF8StringFromFile(f);
    				content = content.replace("\r", "");
    				EditText txtEdit = (EditText)dialog.findViewById(R.id.txtEdit);
					txtEdit.setText(content);
    			}
        	}
			// The flag is reset after setText so loading the file does not count as an edit; it is
			// reset even when no file was loaded.
			_isHistoryModified = false;
        	break;
        // Other ids, such as the login dialog requested by the online button, are left to the
        // superclass.
        default:
        	super.onPrepareDialog(id, dialog);
        }
	}
	
	// 创建离线历史笔记显示窗口
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		try {
	        switch(id){
	        case DIALOG_HISTORY:
		        	// 离线保存历史笔记显示窗口
			        LayoutInflater factory = LayoutInflater.from(this);
			        View vEdit = factory.inflate(R.layout.textarea, null);
			        dialog = new AlertDialog.Builder(this)
				   		.setTitle(_res.getString(R.string.btn_localnote))
				   		.setView(vEdit)
				   		.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
				   			public void onClick(DialogInterface dialog, int whichButton) {
				   				// 如果离线历史笔记文本被更改保存，否则直接关闭窗口
				   				if (_isHistoryModified) {
				   					if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
				   		    			// 显示无sdcard警告
				   		        		AppUtils.showErrorDialog(NotebookActivity.this, 
				   		        				_res.getString(R.string.error_nosdcard));
				   		        	}else{
						   				// The editor is found through the clicked dialog, which is
						   				// the one this builder created.
						   				EditText txtEdit = (EditText)((Dialog)dialog).findViewById(R.id.txtEdit);
						   				String content = txtEdit.getText().toString().trim();
						   				// A newline and a space are appended after trimming, so
						   				// "abc  " is written as "abc\n ".
						   				content += "\n ";
						    	    	String filename = AppUtils.getSdcardPath() + "/wisbook/notebook.txt";
						    			File f = new File(filename);
						    			AppUtils.writeUTF8StringToFile(content, f); 
						    			Toast.makeText(NotebookActivity.this, 
						    					_res.getString(R.string.info_saved), 
						    					Toast.LENGTH_SHORT).show();
				   		        	}
				   				}
				   			}})
			   		.create();
			        // The watcher is added after create() and stays with the dialog, which is
			        // reused on later shows.
			        final EditText txtEdit = (EditText)vEdit.findViewById(R.id.txtEdit); 
			        txtEdit.addTextChangedListener(new TextWatcher(){
						public void afterTextChanged(Editable s) {
						}
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
						}
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							_isHistoryModified = true;
						}
			        });
			        // Each tap toggles one trailing newline: "abc" becomes "abc\n", a second tap
			        // gives "abc" again; both changes mark the history as modified.
			        txtEdit.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							// 点击时切换文本末尾的换行符
							String text = txtEdit.getText().toString();
							if( text.endsWith("\n") ) {
							txtEdit.setText(text.subSequence(0, text.length()-1));
							} else {
							txtEdit.setText(text+"\n");
							}
						}
			        });
			        // Resize mode lets the dialog shrink when the soft keyboard opens instead of
			        // being covered.
			        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        		break;
	        default:
	        	dialog = super.onCreateDialog(id);
	        }
		} catch(Exception e) {
			// Any failure while building a dialog is logged and a null dialog is returned.
			AppUtils.log(e.toString(), e);
			dialog = null;
		}
		return dialog;
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// 关闭正在显示的进度对话框
        if( _progressDialog != null && _progressDialog.isShowing() ){
        	_progressDialog.dismiss();
        }
    }

    // 捕获返回键
	@Override
	public void onBackPressed() {
		// 笔记有修改时提示是否保存，没有修改直接返回
		if( _isModified ) {
			// A new prompt is built on each back press; saving does not close the screen, while
			// the negative button closes it without saving.
			Dialog dialog = new AlertDialog.Builder(this)
								.setTitle(_res.getString(R.string.info_title))
								.setMessage(_res.getString(R.string.info_saveornot))
								.setPositiveButton(_res.getString(R.string.menu_save), 
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												saveNotes();
											}
										}
								)
								.setNegativeButton(_res.getString(R.string.btn_abort),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												NotebookActivity.this.finish();
											}
							 			}
								)
								.create();
		    dialog.show();			
		} else {
			// With no unsaved edits the normal back behaviour applies.
			super.onBackPressed();
		}
	}
	
}
