/*
 * Lists the book folders under the app's book directory, lets the user tick which to send, and
 * streams each ticked book to a server over a TCP socket. updateBookList and getBookList build the
 * list, and an item counts as checked whenever its text field is non-null. The export button
 * copies the checked items into _selected_items and shows the transfer dialog, whose
 * onPrepareDialog starts a new ClientSocketTask. That task shares _selected_items, _tvMsg and
 * _btnCancel with the UI thread; the dialog's dismiss listener nulls them and cancels a running
 * task.
 */
package com.alvero.mobile.wisbook.agent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.alvero.mobile.wisbook.store.DownloadManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class ExportActivity extends BaseActivity {
	/**
	 * Id passed to showDialog, onCreateDialog and onPrepareDialog for the transfer progress
	 * dialog.
	 */
	private static final int DIALOG_TRANSFER = 11;
	
	private RadioButton _radioChanged = null;
	private RadioButton _radioAll = null;
	private Button _btnSelectAll = null;
	private Button _btnExport = null;
	private ListView _lvBooks = null;
	
	/**
	 * Last sync time from the intent, compared with each book folder's lastModified; 0 lists and
	 * preselects every book.
	 */
	private long _serverStamp = 0L;
	/**
	 * 0 means export to a PC and shows the changed/all radio buttons; any other value keeps
	 * _selected_action at 0, so only changed books are listed.
	 */
	private int _serverType = 0;
	/**
	 * 0 lists only books modified after _serverStamp, 1 lists every book; read by updateBookList
	 * when it rebuilds the adapter.
	 */
	private int _selected_action = 0;
	/**
	 * Checked items captured when export is pressed, indexed by the task's progress values;
	 * emptied and nulled when the dialog is dismissed.
	 */
	private ArrayList<ItemVO> _selected_items = null;
	
	/**
	 * Current transfer task, kept so the dismiss listener can cancel it if it has not finished.
	 */
	private ClientSocketTask _socketTask = null;
	/**
	 * Message view and negative button of the transfer dialog, set in onPrepareDialog and nulled
	 * on dismiss so late task callbacks skip their updates.
	 */
	private TextView _tvMsg = null;
	private Button _btnCancel = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sync_export);
		_act = "export";
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TextView tvTitle = (TextView)findViewById(R.id.title);
		
		Intent it = getIntent();
		// A missing extra yields 0, which makes every book listed and preselected.
		_serverStamp = it.getLongExtra("serverStamp", 0);
		
		_btnSelectAll = (Button)findViewById(R.id.btnSelectAll);
		_btnSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSelectAll();
			}
		});
		
		_btnExport = (Button)findViewById(R.id.btnExport);
		_btnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyListAdapter adapter = (MyListAdapter)_lvBooks.getAdapter();
				int count = adapter.getCount();
				// A new list on each press, so the transfer sees a fixed selection even if the
				// user changes ticks afterwards.
				_selected_items = new ArrayList<ItemVO>();
				
				// Items with a non-null text are the checked ones
				for (int i=0; i<count; i++) {
					ItemVO aItem = adapter.getItem(i);
					if (aItem.text != null)
						_selected_items.add(aItem);
				}
				// With nothing checked no dialog opens, so the task is never started with an empty
				// list.
				if (_selected_items.size() > 0)
					showDialog(DIALOG_TRANSFER);
				else
					AppUtils.showErrorDialog(ExportActivity.this, _res.getString(R.string.info_nobook));
			}
		});
		
		_serverType = it.getIntExtra("serverType", 0);
		if (_serverType == 0) {
			tvTitle.setText(R.string.title_export_pc);
			
			_radioChanged = (RadioButton)findViewById(R.id.chkChanged);
			_radioChanged.setVisibility(View.VISIBLE);
			_radioChanged.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Each radio clears the other itself and rebuilds the adapter, since the
						// listed books depend on _selected_action.
						_radioAll.setChecked(false);
						_selected_action = 0;
						MyListAdapter adapter = updateBookList();
						_lvBooks.setAdapter(adapter);
					}
				}
			});
			
			_radioAll = (RadioButton)findViewById(R.id.chkAll);
			_radioAll.setVisibility(View.VISIBLE);
			_radioAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						_radioChanged.setChecked(false);
						_selected_action = 1;
						MyListAdapter adapter = updateBookList();
						_lvBooks.setAdapter(adapter);
					}
				}
			});
		} else {
			tvTitle.setText(R.string.title_sendto_device);
			_btnExport.setText(R.string.bar_btn_sendto);
		}
		
		// The radio listeners use _lvBooks only when they fire later, so assigning it after them
		// is fine.
		_lvBooks = (ListView)findViewById(R.id.listview1);
		_lvBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyListAdapter adapter = (MyListAdapter)parent.getAdapter();
				ItemVO aItem = adapter.getItem(position);
				if (aItem != null) {
					// Tapping a row toggles its checked state by switching text between null and
					// the checked label.
					if (aItem.text != null) {
						aItem.text = null;
					} else {
						aItem.text = _res.getString(R.string.info_checked);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		// Initial list uses _selected_action 0, so only books changed since _serverStamp appear at
		// first.
		MyListAdapter adapter = updateBookList();
		_lvBooks.setAdapter(adapter);
	}
	
	private void doSelectAll() {
		// The button's current label decides the direction: "select all" checks every row and
		// flips the label, anything else unchecks them all.
		String title = _btnSelectAll.getText().toString();
		ItemVO aItem;
		MyListAdapter adapter = (MyListAdapter)_lvBooks.getAdapter();
		int count = adapter.getCount();
		
		if (title.equals(_res.getString(R.string.btn_selectall))) {
			_btnSelectAll.setText(_res.getString(R.string.btn_clearall));
			for (int i=0; i<count; i++) {
				aItem = adapter.getItem(i);
				aItem.text = _res.getString(R.string.info_checked);
			}
		} else {
			_btnSelectAll.setText(_res.getString(R.string.btn_selectall));
			for (int i=0; i<count; i++) {
				aItem = adapter.getItem(i);
				aItem.text = null;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	private MyListAdapter updateBookList() {
		String filename;
		
		ArrayList<ItemVO> items = new ArrayList<ItemVO>();
		
		File fBooks = MyApp.getBookDir();
		// listFiles returns null when the directory is missing or unreadable, which leaves the
		// list empty.
		File[] bookList = fBooks.listFiles();
		if (bookList != null) {
			int count = bookList.length;
			// Directories prefixed with "D" are categories holding books
			for (int i=0; i<count; i++) {
				if (bookList[i].isDirectory()) {
					filename = bookList[i].getName();
					// The category name is the folder name without its "D"; empty category folders
					// are skipped.
					if (filename.startsWith("D") && bookList[i].list().length > 0)
						getBookList(bookList[i].listFiles(), filename.substring(1), _serverStamp, _selected_action == 1, items);
				}
			}
			// Newest first
			Arrays.sort(bookList, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((File)o1).lastModified() > ((File)o2).lastModified() ? -1 : 
						((File)o1).lastModified() < ((File)o2).lastModified() ? 1 : 0;
				}
			});
			// Top-level book folders get no category, so their display title is the bare book
			// name.
			getBookList(bookList, null, _serverStamp, _selected_action == 1, items);
		}
		
		if (items.size() != 0) {
			_btnExport.setVisibility(View.VISIBLE);
			// The select-all label is matched to the list: "clear all" only when every listed item
			// starts checked.
			boolean isAllSelected = true;
			for (int i=0; i<items.size(); i++) {
				ItemVO aItem = items.get(i);
				if (aItem.text == null) {
					isAllSelected = false;
					break;
				}
			}
			if (isAllSelected) {
				_btnSelectAll.setText(_res.getString(R.string.btn_clearall));
			} else {
				_btnSelectAll.setText(_res.getString(R.string.btn_selectall));
			}
		} else {
			// With no books the export button is hidden, so the dialog cannot open on an empty
			// selection.
			_btnExport.setVisibility(View.INVISIBLE);
			Toast.makeText(this, _res.getString(R.string.error_emptydir), Toast.LENGTH_SHORT).show();
		}

		MyListAdapter adapter = new MyListAdapter(this, items);
		adapter.setPaddingTop(MyApp.getPixelsFromDPs(2));
		adapter.setThumbPadding();
		adapter.setTag(1);
		return adapter;
	}
	
	private void getBookList(File[] fBooks, String cat, long timestamp, boolean isAll, ArrayList<ItemVO> items) {
		int count = fBooks.length;
		for (int i=0; i<count; i++) {
			if (fBooks[i].isDirectory()) {
				String filename = fBooks[i].getName();
				// Directories prefixed with "B" are books
				if (filename.startsWith("B")) {
					long lastModified = fBooks[i].lastModified();
					
					// For example, with timestamp 1000 a folder modified at 900 is skipped unless
					// isAll is true, in which case it is listed but left unchecked.
					if (timestamp <= 0 || lastModified > timestamp || isAll) {
						ItemVO item = new ItemVO();
						// The leading "B" is stripped; the task adds it back to rebuild the folder
						// path.
						item.title_real = filename.substring(1);
						if (cat != null) {
							item.title_disp = "(" + cat + ")" + item.title_real;
						} else {
							item.title_disp = item.title_real;
						}
						// data keeps the category name, or null for top-level books, so the task
						// can locate the folder under its "D" parent.
						item.data = cat;
						// Books changed since the last sync are preselected
						if (timestamp == 0 || lastModified > timestamp) {
							item.text = _res.getString(R.string.info_checked);
						}
						
						// A wisbook.cfg file inside the book folder marks a PDF book, which only
						// changes the row's tag here.
						if (new File(fBooks[i].getAbsolutePath() + "/wisbook.cfg").exists()) {
							item.tag = MyListAdapter.ITEM_PDF_SYNC;
						} else {
							item.tag = MyListAdapter.ITEM_BOOK_SYNC;
						}
						items.add(item);
					}
				}
			}
		}
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
        final MyListAdapter.ItemVO aItem;
        
        switch (id) {
		case DIALOG_TRANSFER:
			// The export button opens this dialog only with a non-empty selection, so index 0
			// exists.
			aItem = _selected_items.get(0);
			// Id 1 is the one given to the message view in onCreateDialog.
			_tvMsg = (TextView)dialog.findViewById(1);
			_tvMsg.setText("1/" + _selected_items.size() + "：" + aItem.title_disp);
			_btnCancel = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
			
			// A new task on every showing, since an AsyncTask instance can run only once.
			_socketTask = new ClientSocketTask();
			_socketTask.execute((String)null);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRANSFER:
            int padding = MyApp.getPixelsFromDPs(2);
            TextView vMsg = new TextView(this);
            // Fixed id so onPrepareDialog can find this view inside the reused dialog.
            vMsg.setId(1);
            vMsg.setSingleLine();
            vMsg.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 
            		LayoutParams.WRAP_CONTENT));
            vMsg.setPadding(padding * 4, padding * 3, padding * 4, padding * 4);
            vMsg.setTextSize(17);
            vMsg.setGravity(Gravity.CENTER);
            vMsg.setEllipsize(TruncateAt.END);
            
            String title;
            if (_serverType == 0)
            	title = _res.getString(R.string.title_exporting);
            else
            	title = _res.getString(R.string.title_transferring);
            dialog = new AlertDialog.Builder(this)
						 .setTitle(title)
						 .setView(vMsg)
						 .setNegativeButton(_res.getString(R.string.btn_cancel), null)
						 .create();
    		dialog.setOnDismissListener(new OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				_tvMsg = null;
    				_btnCancel = null;
    				// Clearing the shared list here means a task still running on its worker
    				// thread can hit an exception; that is why late UI callbacks test _tvMsg
    				// first.
    				_selected_items.clear();
    				_selected_items = null;
    				// A finished task is left as is; a running one is interrupted with
    				// cancel(true).
    				if (_socketTask != null && _socketTask.getStatus() != AsyncTask.Status.FINISHED) {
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
	
	private class ClientSocketTask extends AsyncTask<String, Integer, String> {
		@Override
        protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (_tvMsg != null) {
				// One value is an item index and shows "n/total"; two values add a percent. For
				// example, {2} with 5 items shows "3/5：" and the title, and {2, 40} shows "40% - "
				// and the title.
				ItemVO aItem = _selected_items.get(values[0]);
				if (values.length > 1) {
					_tvMsg.setText(values[1] + "% - " + aItem.title_disp);
				} else {
					_tvMsg.setText((values[0] + 1) + "/" + _selected_items.size() + "：" + aItem.title_disp);
				}
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			int i, count, pc, port, percent, c;
			long fileLength, sentLength;
			String result = null;
			String bookDir, downloadDir, bookpath, serverIP, filepath, msg, ext, response;
			boolean hasError;
			char format = 'T';
			File fTemp;
			DownloadManager dlManager;
			SimpleDateFormat dateFormatter;
			
			Socket cs = null;
			DataOutputStream out = null;
			DataInputStream in = null;
			try {
				Intent it = getIntent();
				serverIP = it.getStringExtra("serverIP");
				port = it.getIntExtra("serverPort", 0);
				
				cs = new Socket();
				// Connect gives up after 2 seconds, and each later read waits at most 20 seconds;
				// a timeout is an IOException and yields the socket error.
				cs.connect(new InetSocketAddress(serverIP, port), 2000);
				cs.setSoTimeout(20000);
				out = new DataOutputStream(new BufferedOutputStream(cs.getOutputStream()));
				in = new DataInputStream(new BufferedInputStream(cs.getInputStream()));
				
				count = _selected_items.size();
				ItemVO aItem;
				bookDir = MyApp.getBookDir().getAbsolutePath();
				downloadDir = AppUtils.getSdcardPath() + "/wisbook/temp/";
				for (i=0; i<count; i++) {
					if (this.isCancelled())
						break;
					
					aItem = _selected_items.get(i);
                    // The first item's label was already set in onPrepareDialog.
                    if (i > 0)
                    	publishProgress(new Integer[] {i});
					// For example, title_real "Foo" with category "Novels" becomes
					// bookDir/DNovels/BFoo, and with no category bookDir/BFoo.
					bookpath = "B" + aItem.title_real;
					if (aItem.data != null) {
						bookpath = "D" + aItem.data + "/" + bookpath;
					}
					bookpath = bookDir + "/" + bookpath;
					// 'P' = PDF, 'E' = EPUB, 'T' = plain zipped book
					format = 'T';
					ext = "zip";
					if (new File(bookpath + "/wisbook.cfg").exists()) {
						format = 'P';
						ext = "pdf";
					} else if (new File(bookpath + "/toc.ncx").exists()) {
						format = 'E';
						ext = "epub";
					}
					
                	fTemp = null;
                	// A PDF book is sent as its existing file; other formats are zipped into a
                	// temporary file named after the display title and extension.
                	if (format  == 'P') {
                		filepath = AppUtils.getFilepathOfPDF(bookpath);
                		if (filepath != null)
                			fTemp = new File(filepath);
            		} else {
                		fTemp = new File(downloadDir);
                		if (!fTemp.exists())
                			fTemp.mkdirs();
                		fTemp = new File(downloadDir + aItem.title_disp + "." + ext);
                		dlManager = ((MyApp)getApplicationContext()).getDownloadManager();
                		dlManager.zipBook(new File(bookpath), fTemp, format);
                	}
					
                    hasError = true;
                	if (fTemp != null && fTemp.exists()) {
                    	fileLength = fTemp.length();
                    	if (fileLength > 0) {
                    		// Header lines give the name and byte length before the raw bytes, so
                    		// the receiver knows where the file ends.
                    		AppUtils.writeLine(out, "PUT_FILE=" + aItem.title_disp + "." + ext);
                    		AppUtils.writeLine(out, "LENGTH=" + fileLength);
                            out.flush ();
                            
                            // Progress is only reported for large files
                			percent = -1;
                			// For example, a 20,000,000-byte file first reports at 1,000,000 bytes
                			// sent (5%), then at each further 5% step.
                			if (fileLength > 10000000) {
                				percent = 0;
                			}
                			sentLength = 0;
                			FileInputStream fis = new FileInputStream(fTemp);
                        	try {
			                    byte b[] = new byte[8192];
			                    while ((c = fis.read(b)) != -1) {
			                    	out.write(b, 0, c);
			                    	
		                    		if (percent >= 0) {
			                    		sentLength += c;
		                    			// Multiplying by 100.0 works in double, so a large
		                    			// sentLength cannot overflow the integer percent.
		                    			pc = (int)(sentLength * 100.0 / fileLength);
		                    			if (pc - percent >= 5) {
		                    				percent = pc;
		                                    publishProgress(new Integer[] {i, percent});
		                    			}
		                    		}
		                    		
		                    		// Cancelling mid-file stops writing; the partial file is then
		                    		// followed by no reply read.
		                    		if (this.isCancelled())
		                    			break;
			                    }
			                    out.flush();
                        	} finally {
                        		try {
									fis.close();
								} catch (Throwable t) {}
								// Only temporary archives are removed, never the original PDF
								if (fTemp.getAbsolutePath().startsWith(downloadDir))
									fTemp.delete();
							}
                        	
                        	// No reply is awaited after a cancelled send; the loop ends and the
                        	// result stays null.
                        	if (this.isCancelled())
                        		break;
                            response = AppUtils.readLine(in);
                            // A reply is read after every file; a RECEIVED for the last file leads
                            // to PUT_STAMP, and a RECEIVED to that stamp sets the result. Any other
                            // reply ends the transfer with an error naming the item.
                            if (response != null && response.equals("RECEIVED") && i == count - 1) {
                            	dateFormatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                            	msg = "PUT_STAMP=" + dateFormatter.format(new Date());
                            	AppUtils.writeLine(out, msg);
                                out.flush ();
                            	response = AppUtils.readLine(in);
                            	if (response != null && response.equals("RECEIVED"))
                            		result = _res.getString(R.string.info_transferred);
                            }
                    		// Reached for every sent file, so a missing or different reply to any
                    		// file or to the stamp marks an error.
                    		hasError = response == null || !response.equals("RECEIVED");
                    	} else {
                    		// An empty archive is deleted here because the cleanup above runs only
                    		// after a send; an empty PDF is left in place.
                    		if (format != 'P')
	                			fTemp.delete();
                    	}
                    }
                    // A missing or empty file, or a file or stamp the receiver did not
                    // acknowledge, ends the whole transfer, and the message names the item.
                    if (hasError) {
                    	// Replaces any earlier result, including the success text when the stamp
                    	// was not acknowledged.
                    	result = _res.getString(R.string.error_transfer) + "：" + aItem.title_disp;
                    	break;
                    }
				}
			} catch (IOException e1) {
				// Any I/O failure, including connect and read timeouts, ends with the generic
				// socket error and leaves the other items unsent.
				result = _res.getString(R.string.error_socket);
			} catch (Throwable e2) {
				result = e2.getMessage();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Throwable t) {}
				}
				if (cs != null) {
					try {
						cs.close();
					} catch (Throwable t) {}
				}
			}
			
			// Null when the task was cancelled before any error or success text was set.
			return result;
		}
		
        @Override
        protected void onPostExecute(String result) {
        	// A null result (cancelled) leaves the last progress text shown.
        	if (result != null && _tvMsg != null) {
        		_tvMsg.setText(result);
        		// The negative button is relabelled only on API levels above ECLAIR_MR1, and
        		// pressing it dismisses the dialog either way.
        		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        			_btnCancel.setText(_res.getString(R.string.btn_close));
        	}
        }
	}
}
