/*
 * Lets the user fetch a book listing from a server over TCP, tick entries, and download each
 * ticked book into a temp folder, where it is handed to BookLoad and then deleted. Every network
 * exchange runs in a new ClientSocketTask on its own socket. With a command string the task sends
 * one line, and a reply starting with "FILES=" is parsed by updateBookList into the list view.
 * With a null argument it walks _selected_items, writing progress and the final message into the
 * transfer dialog's text view. An ItemVO counts as ticked when its data field is non-null, a state
 * shared by item clicks, Select All and Import.
 */
package com.alvero.mobile.wisbook.agent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.MyListAdapter.ItemVO;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.book.BookLoad;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ImportActivity extends BaseActivity {

	/**
	 * Dialog id used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int
		DIALOG_TRANSFER = 11; 

	private RadioButton
		_radioWisbook = null,
		_radioItunes = null;
	private Button
		_btnSelectAll = null,
		_btnImport = null;
	private ListView
		_lvBooks = null;
	/**
	 * 0 for the wisbook listing, 1 for iTunes; updateBookList reads it when the reply arrives, to
	 * set each item's source and extension rule.
	 */
	private int
		_selected_action = 0;
	/**
	 * Built on each Import click, read by the download task and progress updates, then cleared and
	 * set to null when the dialog is dismissed.
	 */
	private ArrayList<ItemVO>
		_selected_items = null;
	/**
	 * The one task this activity tracks; a new listing request cancels an unfinished one first.
	 */
	private ClientSocketTask
		_socketTask = null;
	/**
	 * Set in onPrepareDialog and nulled on dismiss, so late progress or results are dropped once
	 * the dialog is gone.
	 */
	private TextView
		_tvMsg = null;
	private Button
		_btnCancel = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the custom title layout is
		// applied after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sync_import);
		_act = "import";

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		((TextView)findViewById(R.id.title)).setText(R.string.title_import_pc);

		_radioWisbook = (RadioButton)findViewById(R.id.chkWisbook);
		_radioWisbook.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking the other button fires its listener with isChecked false, which does
				// nothing, so only the newly checked source starts a listing.
				if(isChecked) {
					_radioItunes.setChecked(false);
					_selected_action = 0;//ACT_LIST_WISBOOK;
					// A cancelled AsyncTask does not run onPostExecute, so a stale listing cannot
					// overwrite the newer one.
					if(_socketTask != null && _socketTask.getStatus() != Status.FINISHED)
						_socketTask.cancel(true);
					_socketTask = new ClientSocketTask();
					_socketTask.execute("LIST_WISBOOK");
				}
			}
		});
		_radioItunes = (RadioButton)findViewById(R.id.chkItunes);
		_radioItunes.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					_radioWisbook.setChecked(false);
					_selected_action = 1;//ACT_LIST_ITUNES;
					if(_socketTask != null && _socketTask.getStatus() != Status.FINISHED)
						_socketTask.cancel(true);
					_socketTask = new ClientSocketTask();
					_socketTask.execute("LIST_ITUNES");
				}
			}
		});
		_btnSelectAll = (Button)findViewById(R.id.btnSelectAll);
		_btnSelectAll.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				doSelectAll();
			}
		});
		_btnImport = (Button)findViewById(R.id.btnImport);
		_btnImport.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				MyListAdapter 
					adapter = (MyListAdapter)_lvBooks.getAdapter();
				ItemVO 
					aItem;
				int
					count = adapter.getCount();

				// Only ticked items, those with non-null data, are queued.
				_selected_items = new ArrayList<ItemVO>();
				for (int i = 0; i < count; i++) {
					aItem = adapter.getItem(i);
					if (aItem.data != null)
						_selected_items.add(aItem);
				}
				if(_selected_items.size() > 0){
					// Showing the dialog runs onPrepareDialog, which starts the download.
					showDialog(DIALOG_TRANSFER);
				}else{
					AppUtils.showErrorDialog(ImportActivity.this, 
							_res.getString(R.string.info_nobook));
				}
			}			
		});
		_lvBooks = (ListView)findViewById(R.id.listview1);
		// An empty list until a listing arrives, so Select All and Import work when none does.
		_lvBooks.setAdapter(new MyListAdapter(this, new ArrayList<ItemVO>()));
		_lvBooks.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MyListAdapter 
					adapter = (MyListAdapter)parent.getAdapter();
				ItemVO
					aItem = adapter.getItem(position);

				if(aItem != null){
					// Clicking an item toggles its tick between null and the checked label.
					if(aItem.data != null){
						aItem.data = null;
					}else{
						aItem.data = _res.getString(R.string.info_checked);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});

        // The first listing is from the wisbook source, without checking its radio button.
        _socketTask = new ClientSocketTask();
        _socketTask.execute("LIST_WISBOOK");

	}

	/** 全选按钮事件*/
	private void doSelectAll(){
		MyListAdapter 
			adapter;
		ItemVO 
			aItem;

		String
			btnText = _btnSelectAll.getText().toString();
		adapter = (MyListAdapter)_lvBooks.getAdapter();
		int 
			count = adapter.getCount();
		// The button label holds the mode: the select label ticks every item and flips to clear,
		// and the clear label does the reverse.
		if(btnText.equals(_res.getString(R.string.btn_selectall))){
			_btnSelectAll.setText(_res.getString(R.string.btn_clearall));
			for (int i = 0; i < count; i++) {
				aItem = adapter.getItem(i);
				aItem.data = _res.getString(R.string.info_checked);
			}
		}else{
			_btnSelectAll.setText(_res.getString(R.string.btn_selectall));
			for (int i = 0; i < count; i++) {
				aItem = adapter.getItem(i);
				aItem.data = null;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/** 更新列表视图所显示的目录和文档*/
	private void updateBookList(String info) {
		// info is the reply after "FILES=": empty and "NOTFOUND" give an empty list with Import
		// hidden; anything else is parsed as entries.
		ArrayList<ItemVO> items = new ArrayList<ItemVO>();

		if (info.length() == 0) {
			MyListAdapter adapter = new MyListAdapter(this, items);
			_lvBooks.setAdapter(adapter);
			_btnImport.setVisibility(View.INVISIBLE);
			Toast.makeText(this, _res.getString(R.string.error_emptydir),
					Toast.LENGTH_SHORT).show();
		}else if(info.equals("NOTFOUND")){
			MyListAdapter adapter = new MyListAdapter(this, items);
			_lvBooks.setAdapter(adapter);
			_btnImport.setVisibility(View.INVISIBLE);
			AppUtils.showErrorDialog(this, _res.getString(R.string.tip_itunes));
		} else {
			ArrayList<String> booklist = new ArrayList<String>();
			// Entries are separated by blank lines, each holding path, description and byte size
			// on its own line; entries with fewer than three lines are skipped.
			AppUtils.split(info, "\n\n", booklist);
			int count = booklist.size();
			ArrayList<String> bookinfo = new ArrayList<String>();
			// Groups thousands, e.g. 1234567 becomes "1,234,567".
			DecimalFormat formatter = new DecimalFormat(",###");
			for (int i = 0; i < count; i++) {
				bookinfo.clear();
				AppUtils.split(booklist.get(i), "\n", bookinfo);
				if(bookinfo.size() >= 3){
					//message->path\ninfo\nsize
					ItemVO aItem = new ItemVO();
					// Sent back as the source prefix of the GET_FILE request.
					aItem.title_real = (_selected_action == 1) ? "itunes" : "wisbook";
					aItem.title_disp = bookinfo.get(0);

					String  ext, tmpStr = aItem.title_disp.toLowerCase();
					if(_selected_action == 1){
						// An iTunes path such as "a.epub/OPS/x" is typed by the ".epub/" or
						// ".pdf/" part; otherwise the text after the last dot is used, and a name
						// with no dot yields the whole name, which falls to TXT.
						if(tmpStr.indexOf(".epub/") > 0)
							ext = "epub";
						else if(tmpStr.indexOf(".pdf/") > 0)
							ext = "pdf";
						else
							ext = tmpStr.substring(tmpStr.lastIndexOf('.')+1);
					}else{
						ext = tmpStr.substring(tmpStr.lastIndexOf('.')+1);
					}
					if(ext.equals("epub")){
						aItem.tag = MyListAdapter.ITEM_EPUB;
					}else if(ext.equals("zip")){
						aItem.tag = MyListAdapter.ITEM_ZIP;
					}else if(ext.equals("pdf")){
						aItem.tag = MyListAdapter.ITEM_PDF;
					}else{
						aItem.tag = MyListAdapter.ITEM_TXT;
					}
					long filesize = 0l;
					try{
						// An unparsable size shows as 0.
						filesize = Long.parseLong(bookinfo.get(2));
					}catch(Exception e){}
					aItem.text = new StringBuilder().append(bookinfo.get(1)).append("  ")
						.append(formatter.format(filesize)).append(_res.getString(R.string.info_byte)).toString();	
					//添加元素
					items.add(aItem);
				}
			}
			MyListAdapter 
				adapter;

			adapter = new MyListAdapter(this, items);
			adapter.setTag(1);
			_lvBooks.setAdapter(adapter);
			// The new list starts unticked, so the label returns to Select All.
			_btnSelectAll.setText(_res.getString(R.string.btn_selectall));
			_btnImport.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_TRANSFER:
			// The Import handler only shows this dialog when at least one item is queued.
			ItemVO
				aItem = _selected_items.get(0);
			// Id 1 is the one given to the text view in onPrepareDialog's counterpart,
			// onCreateDialog.
			_tvMsg = (TextView)dialog.findViewById(1);
			_tvMsg.setText("1/" + _selected_items.size() + "：" + aItem.title_disp);
			_btnCancel = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
			
			// This runs on every showDialog, so each Import starts its own download; a null
			// argument selects download mode.
			_socketTask = new ClientSocketTask();
			_socketTask.execute((String)null);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog
			dialog;
		switch (id) {
		case DIALOG_TRANSFER:
			int
				padding = MyApp.getPixelsFromDPs(2);
			TextView
				tvMsg = new TextView(this);
			// Lets onPrepareDialog find this view on the reused dialog.
			tvMsg.setId(1);
			tvMsg.setSingleLine();
			tvMsg.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			tvMsg.setPadding(padding*4, padding*3, padding*4, padding*4);
			tvMsg.setTextSize(17f);
			tvMsg.setGravity(Gravity.CENTER);
			tvMsg.setEllipsize(TruncateAt.END);
			dialog = new AlertDialog.Builder(ImportActivity.this)
				.setTitle(_res.getString(R.string.title_importing))
				.setView(tvMsg)
				.setNegativeButton(_res.getString(R.string.btn_cancel), null)
				.create();
			// Dismissing resets the transfer state and cancels a running download.
			dialog.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					_tvMsg = null;
					_btnCancel = null;
					_selected_items.clear();
					_selected_items = null;
					if(_socketTask != null && _socketTask.getStatus() != Status.FINISHED){
						_socketTask.cancel(true);
						_socketTask = null;
					}				
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Canonical paths resolve ".." and links, and the added separator keeps a sibling like "temp2"
	 * from matching "temp"; e.g. temp/../x resolves outside and fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private class ClientSocketTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set only in listing mode; it stays null during downloads so onPostExecute shows the
		 * result text instead.
		 */
		private String response = null;

		@Override	
		protected void onPreExecute() {
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// One value is the index of the item starting; two values are that index and a
			// percentage.
			if(_tvMsg != null){
				ItemVO
					aItem = _selected_items.get(values[0]);
				if(values.length > 1){
					_tvMsg.setText(values[1] + "% - " + aItem.title_disp);
				}else{
					// The zero-based index is shown one-based, e.g. index 1 of 3 shows "2/3".
					_tvMsg.setText((values[0]+1) + "/" + _selected_items.size() + "：" + aItem.title_disp);
				}
			}
		}
		@Override
		protected String doInBackground(String... params) {
			String
				result = null;
			DataInputStream
				input = null;
			DataOutputStream
				output = null;

			Socket socket = null;
			try {
				// Server address comes from the launching intent, with port 0 when absent.
				Intent it = getIntent();
				String serverIP = it.getStringExtra("serverIP");
				int serverPort = it.getIntExtra("serverPort", 0);

				socket = new Socket();
				// Connect waits 2 seconds and reads 20 seconds; a timeout is an IOException and
				// reports the socket error.
				socket.connect(new InetSocketAddress(serverIP, serverPort), 2000);
				socket.setSoTimeout(20000);

				output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

				if(params == null || params.length <= 0 || params[0] == null){
					response = null;
	
					int
						count = _selected_items.size();
					ItemVO
						aItem;
					String
						sdcard = AppUtils.getSdcardPath(),
						tmpDir = sdcard + "/wisbook/temp/",
						category,
						tmpStr,
						msg;
					int        
						p, fileLength, receivedLength;
					byte[]
					    buffer;
					int
						readSize, percent;
					FileOutputStream
						fileOut;
					File 
						tmpFile;

					for (int i = 0; i < count; i++) {
						if(isCancelled()){
							result = null;
							break;
						}
						aItem = _selected_items.get(i);
						// Item 0's line was already set by onPrepareDialog.
						if(i > 0)
							publishProgress(i);
						
						// Request line "GET_FILE=source:path"; the reply is "LENGTH=n" followed by
						// n raw bytes, or "FILE_NOT_FOUND" which ends the batch; any other reply
						// skips the item.
						AppUtils.writeLine(output, "GET_FILE=" + aItem.title_real + ":" + aItem.title_disp);
						output.flush();
						msg = AppUtils.readLine(input);
						if(msg.startsWith("LENGTH=")){
							tmpStr = msg.substring("LENGTH=".length());
							// An empty length means 0, so the read loop is skipped and an empty
							// file is loaded.
							if(tmpStr.length() > 0)
								fileLength = Integer.parseInt(tmpStr);
							else
								fileLength = 0;

							receivedLength = 0;
							aItem = _selected_items.get(i);
							tmpStr = aItem.title_disp;
							// 只保留.epub/或.pdf/之前的部分作为文件名
							if((p = tmpStr.toLowerCase().indexOf(".epub/")) > 0){
								tmpStr = tmpStr.substring(0, p+5);
							}else if((p = tmpStr.toLowerCase().indexOf(".pdf/")) > 0){
								tmpStr = tmpStr.substring(0, p+4);
							}

							tmpStr = tmpStr.replace("__", "--");
							File f = new File(tmpDir);
							if(!f.exists())
								f.mkdirs();
							tmpFile = new File(tmpDir + tmpStr);
							// A name resolving outside the temp folder ends the whole batch with
							// an error.
							if(!isInsideDir(f, tmpFile)){
								result = _res.getString(R.string.error_transfer) + "：" + aItem.title_disp;
								break;
							}
							fileOut = new FileOutputStream(tmpFile);
							try{
								// Percentages are only tracked for files over 10,000,000 bytes,
								// and published in steps of at least 5.
								percent = (fileLength > 10000000) ? 0 : -1;
								buffer = new byte[8192];
								while (receivedLength < fileLength) {
									readSize = input.read(buffer);
									// The connection closed before the declared length arrived.
									if(readSize == -1)
										throw new IOException();
									fileOut.write(buffer, 0, readSize);
									receivedLength += readSize;
									if(percent >= 0){
										// Computed in double so receivedLength times 100 cannot
										// overflow int; e.g. 1,000,000 of 20,000,000 gives 5.
										p = (int)(receivedLength * 100.0 / fileLength);
										if(p - percent >= 5){
											percent = p;
											publishProgress(i, percent);
										}
									}
									if(receivedLength >= fileLength || isCancelled())
										break;
								}	
								fileOut.close();
								fileOut = null;
								// A cancel during the read stops the batch after the file is
								// closed.
								if(isCancelled()){
									result = null;
									break;
								}

								// 文件名形如"(分类)书名"时取出分类
								category = "";
									// A name like "(Fiction)Title.txt" gives category "Fiction"
									// and is renamed to "Title.txt"; a ')' as the last character
									// leaves the name alone.
									if(tmpStr.startsWith("(")){
									if((p = tmpStr.indexOf(')')) > 0 
											&& p < tmpStr.length()-1 ){
										category = tmpStr.substring(1, p);
										tmpStr = tmpStr.substring(p+1);

										File	//目标文件
											f2 = new File(tmpDir + tmpStr);
										if(!isInsideDir(f, f2)){
											result = _res.getString(R.string.error_transfer) + "：" + aItem.title_disp;
											break;
										}
										// Any earlier file with the target name is removed before
										// the rename.
										if(f2.exists())
											f2.delete();
										tmpFile.renameTo(f2);
										tmpFile = f2;
									}
								}

								try{
									// Any Throwable from loading stops the batch with its message
									// and the item name; success also flags the application's
									// book-room state as changed.
									BookLoad.getInstance().loadBook(
										tmpFile.getAbsolutePath(), category, MyApp.CHARSET, 
										null, ImportActivity.this, null);
									((MyApp)getApplicationContext()).tmp_bookroom_changed = true;
								}catch(Throwable e){
									result = e.getMessage() + ":" + aItem.title_disp;
									break;
								}
								// The success message is set only after the last item, so earlier
								// iterations leave result null.
								if(i == count - 1)
									result = _res.getString(R.string.info_transferred);

							}finally{
								if(fileOut != null){
									try{
										fileOut.close();
									}catch(Throwable e){}
								}
								// The temp file is removed whether loading succeeded or not.
								if(tmpFile.exists())
									tmpFile.delete();
							}
						}else{
							if(msg.equals("FILE_NOT_FOUND")){
								aItem = _selected_items.get(i);
								result = _res.getString(R.string.error_transfer) + "：" + aItem.title_disp;
								break;
							}
						}
					}
				
				}else{
					AppUtils.writeLine(output, params[0]);
					output.flush();
					response = AppUtils.readLine(input);
				}
			} catch (IOException e) {
				// Includes timeouts and a connection closed mid-file; other errors report their
				// own message.
				result = _res.getString(R.string.error_socket);
			} catch (Throwable e) {
				result = e.getMessage();
			} finally {
				if(output != null){
					try{
						output.close();
					}catch(Throwable e){}
				}
				if(input != null){
					try{
						input.close();
					}catch(Throwable e){}
				}
				if(socket != null){
					try{
						socket.close();
					}catch(Throwable e){}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Listing replies without the "FILES=" prefix leave the list unchanged.
			if(response != null && response.startsWith("FILES=")){
				updateBookList(response.substring("FILES=".length()));
			}else{
				if(result != null && _tvMsg != null){
					_tvMsg.setText(result);
					// Relabels the negative button to Close once a result is shown, only on API
					// levels above ECLAIR_MR1.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
						_btnCancel.setText(_res.getString(R.string.btn_close));
				}
			}
		}
	}

}
