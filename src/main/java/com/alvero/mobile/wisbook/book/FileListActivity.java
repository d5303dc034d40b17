/*
 * Lets the user pick a book file, or a folder that looks like a book, and returns the pick as the
 * "file" extra of the result intent. The screen opens at the "path" extra, or else the saved
 * "currentPath" property, or else the SD card root. It then browses folder by folder:
 * buildListAdapter fills the rows and refreshFileList decides whether the choose-folder button
 * shows. The menu button starts SearchFileTask, which scans the whole SD card in the background
 * and hands the ten most recently changed book files to showResult. While those results are shown,
 * _currentPath holds the marker "....", and the ".." row reads that marker to jump back to the SD
 * card root.
 */
package com.alvero.mobile.wisbook.book;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileListActivity extends BaseActivity {
	/**
	 * Absolute path of the folder being shown, or "...." while search results are on screen.
	 */
	private String _currentPath = null;
	private ListView _lvFiles = null;
	private TextView _tvHeader = null;
	private Button _btnChoose = null;
	/**
	 * The latest search started from the menu button, kept so that onDestroy can cancel it and
	 * close its dialog.
	 */
	private SearchFileTask _searchTask = null;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.filelist);
        
        _act = "file";
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
        
        View v = findViewById(R.id.btnMenu);
    	v.setVisibility(View.VISIBLE);
    	v.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View v) {
     			(_searchTask = new SearchFileTask()).execute((String[])null);
    		}
    	});    	
        TextView tvTitle = (TextView) findViewById(R.id.title);        
        tvTitle.setText(R.string.act_selectfile);
        
        // Each source is used only when it is non-null and non-empty; the SD card root is the last
        // fallback.
        _currentPath = getIntent().getStringExtra("path");
        if (_currentPath==null||_currentPath.length()==0) {
        	_currentPath = ((MyApp)getApplicationContext()).getProperty("currentPath");
        	if (_currentPath==null||_currentPath.length()==0) {
        		_currentPath = AppUtils.getSdcardPath();
        	}
        }
        
        _tvHeader = (TextView)findViewById(R.id.header);
        _lvFiles = (ListView)findViewById(R.id.listview1);
        _lvFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        _btnChoose = (Button)findViewById(R.id.btnChoose);
        _btnChoose.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		chooseFile(_currentPath);
        	}
        });
        
        _lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        		MyListAdapter.ItemVO aItem = (MyListAdapter.ItemVO)parent.getAdapter().getItem(position);
        		if (aItem!=null) {
        			if (aItem.tag==MyListAdapter.ITEM_FOLDER) { // is folder
        				if (aItem.data.equals("..")) {
        					// From search results, ".." goes to the SD card root, because "...."
        					// has no parent folder.
        					if (_currentPath.equals("....")) {
        						_currentPath = AppUtils.getSdcardPath();
        					} else {
        						// Cuts the last path segment: "/sdcard/books" becomes "/sdcard",
        						// and "/sdcard" becomes the empty string, which is then turned
        						// into "/".
        						int p = _currentPath.lastIndexOf('/');
            					_currentPath = _currentPath.substring(0, p);
            					if (_currentPath.length()==0) {
            						_currentPath = "/";
            					}
        					}
        				} else {
        					// For a folder row, data is its absolute path, so it becomes the new
        					// current folder directly.
        					_currentPath = aItem.data;
        				}
        				refreshFileList();
        			} else {
        				// A file row returns its absolute path and closes the screen.
        				chooseFile(aItem.data);
        			}
        		}
        	}
        });
   }    

    @Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every return to the screen, including after onRestoreInstanceState, so a
		// restored path is the one listed.
		refreshFileList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("currentPath", _currentPath);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Android calls this after onCreate and before onResume, so the saved path overrides the
		// one onCreate chose from the intent or the property.
		_currentPath = savedInstanceState.getString("currentPath");
	}

	@Override
	protected void onDestroy() {
		// A search still running ends with its screen, and its dialog with it.
		if (_searchTask != null) {
			_searchTask.cancel(true);
			_searchTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Shows search results in place of a folder listing. Each row's title is the full absolute
	 * path, because the files come from many folders. The choose-folder button is hidden, since no
	 * single folder is on screen.
	 */
	private void showResult(ArrayList<File> files) {
    	File aFile = null;
		MyListAdapter.ItemVO item = null;
		// Marker checked by the ".." handler; it is not a real folder.
		_currentPath = "....";
    	
    	ArrayList<MyListAdapter.ItemVO> items = new ArrayList<MyListAdapter.ItemVO>();
    	
		item = new MyListAdapter.ItemVO();
		item.title_disp = "..";
		item.text = _res.getString(R.string.parent_path);
		item.data = "..";
		item.tag = MyListAdapter.ITEM_FOLDER;
		items.add(item);
    	
    	// When the search found nothing, foundFiles is null, and the header then shows a count of
    	// zero.
    	if (files!=null && files.size()>0) {
        	String filesize = null;
        	_tvHeader.setText(_res.getString(R.string.found_files, files.size()));
        	DecimalFormat numFormat = new DecimalFormat(",###");
        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        	String filename = null;
        	
        	for (int i=0; i<files.size(); i++) {
        		aFile = files.get(i);
        		filename = aFile.getName().toLowerCase();
        		item = null;
        		
    			if (filename.endsWith(".txt")||filename.endsWith(".htm")||filename.endsWith(".html")||filename.endsWith(".xhtml")||filename.endsWith(".xml")) {
    	    		item = new MyListAdapter.ItemVO();
    	    		item.tag = MyListAdapter.ITEM_TXT;
    	    		filesize = numFormat.format(aFile.length())+_res.getString(R.string.info_byte);
        		} else if (filename.endsWith(".zip")) {
    	    		item = new MyListAdapter.ItemVO();
    	    		item.tag = MyListAdapter.ITEM_ZIP;
    	    		filesize = numFormat.format(aFile.length())+_res.getString(R.string.info_byte);
    			} else if (filename.endsWith(".epub")) {
    	    		item = new MyListAdapter.ItemVO();
    	    		item.tag = MyListAdapter.ITEM_EPUB;
    	    		filesize = numFormat.format(aFile.length())+_res.getString(R.string.info_byte);
    			} else if (filename.endsWith(".pdf")) {
    	    		item = new MyListAdapter.ItemVO();
    	    		item.tag = MyListAdapter.ITEM_PDF;
    	    		filesize = numFormat.format(aFile.length())+_res.getString(R.string.info_byte);
    			}
    			
    			if (item!=null) {
	        		item.title_disp = aFile.getAbsolutePath();
	        		// Row text is the modification time, then the byte count with thousands
	        		// separators, e.g. "2 files" aside, a 1234567-byte file gets "1,234,567" plus
	        		// the info_byte string.
	        		item.text = df.format(aFile.lastModified());
	        		if (filesize!=null) {
						item.text += "  "+filesize;
	        		}
	        		item.data = aFile.getAbsolutePath();
	        		items.add(item);
    			}
        	}
    	} else {
    		_tvHeader.setText(_res.getString(R.string.found_files, 0));
    	}
		
        MyListAdapter adapter = new MyListAdapter(this, items);
        _lvFiles.setAdapter(adapter);
        _btnChoose.setVisibility(View.GONE);
	}

    /**
     * Lists the current folder, then shows the choose-folder button only if its plain files look
     * like a book. Any .epub, .zip or .pdf file settles it as a book folder. Text-type files
     * (.txt, .htm, .html, .xhtml, .xml) count only while no other kind of file has been met.
     * Images are neutral. Any other file clears the flag and blocks later text files from setting
     * it again.
     */
    private void refreshFileList() {    	
        MyListAdapter adapter = buildListAdapter();
        _lvFiles.setAdapter(adapter);
        boolean isBookFolder = false;
        
    	File folder = new File(_currentPath);
    	if (folder.isDirectory()) {
    		File[] fileList = folder.listFiles();
    		if (fileList!=null) {
    	        boolean hasInvalidFile = false;
    	        
    			int count = fileList.length;
    			for (int i=0; i<count; i++) {
    				if (!fileList[i].isDirectory()) {
    					String lowerName = fileList[i].getName().toLowerCase();
    					if (lowerName.endsWith(".epub") || lowerName.endsWith(".zip") || lowerName.endsWith(".pdf")) {
    						isBookFolder = true;
    						break;
    					} else if (!hasInvalidFile) {
    						if (lowerName.endsWith(".txt")||lowerName.endsWith(".htm")||lowerName.endsWith(".html")||lowerName.endsWith(".xhtml")||lowerName.endsWith(".xml")) {
    	        				isBookFolder = true;
    	        			} else if (lowerName.endsWith(".png") || lowerName.endsWith(".gif") || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
    	        				// check next file
    	        			} else {
    	        				// For example, [a.txt, b.png] shows the button, while [a.txt,
    	        				// notes.doc] and [notes.doc, a.txt] hide it, and [notes.doc,
    	        				// x.pdf] shows it again, because the .pdf branch ignores
    	        				// hasInvalidFile.
    	        				hasInvalidFile = true;
    	        				isBookFolder = false;
    	        			}
    					}
    				}
    			}
    		}
    	}
    	
    	if (isBookFolder) {
    		_btnChoose.setVisibility(View.VISIBLE);
    	} else {
    		_btnChoose.setVisibility(View.GONE);
    	}
    }
	
    /**
     * Builds the rows for _currentPath: a ".." row unless the path is the filesystem root, then
     * every visible folder and every file with a known book extension, in the order listFiles
     * returns them. Files of other types are left out.
     */
    private MyListAdapter buildListAdapter() {
    	File root = new File(_currentPath);
    	
    	// A path that no longer exists, such as a removed folder, is replaced by the SD card root
    	// before anything is listed.
    	if (!root.exists()) {
    		_currentPath = AppUtils.getSdcardPath();
    		root = new File(_currentPath);
    	}

   		_tvHeader.setText(_currentPath);
		
		ArrayList<MyListAdapter.ItemVO> items = new ArrayList<MyListAdapter.ItemVO>();
		MyListAdapter.ItemVO item;
		
		if (!_currentPath.equals("/")) {
    		item = new MyListAdapter.ItemVO();
    		item.title_disp = "..";
    		item.text = _res.getString(R.string.parent_path);
    		item.data = "..";
    		item.tag = MyListAdapter.ITEM_FOLDER;
    		items.add(item);
		}

		if (root.exists()) {
			File[] fileList = root.listFiles();
			
			if (fileList!=null) {
	        	String filesize = null;
	        	DecimalFormat numFormat = new DecimalFormat(",###");
	        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
	        	String filename = null;
				for (int i=0; i<fileList.length; i++) {
					filename = fileList[i].getName();
					// Names starting with "." are treated as hidden and skipped, for folders and
					// files alike.
					if (!filename.startsWith(".")) { // Hidden
			    		item = null;
			        	filename = filename.toLowerCase();
			        	
						if (fileList[i].isDirectory()) {
				    		item = new MyListAdapter.ItemVO();
				    		item.tag = MyListAdapter.ITEM_FOLDER;
				    		// Resetting filesize keeps a folder row from showing the size of the
				    		// file listed just before it; folders show only their date.
				    		filesize = null;
						} else if (filename.endsWith(".txt")||filename.endsWith(".htm")||filename.endsWith(".html")||filename.endsWith(".xhtml")||filename.endsWith(".xml")) {
				    		item = new MyListAdapter.ItemVO();
				    		item.tag = MyListAdapter.ITEM_TXT;
				    		filesize = numFormat.format(fileList[i].length())+_res.getString(R.string.info_byte);
			    		} else if (filename.endsWith(".zip")) {
				    		item = new MyListAdapter.ItemVO();
				    		item.tag = MyListAdapter.ITEM_ZIP;
				    		filesize = numFormat.format(fileList[i].length())+_res.getString(R.string.info_byte);
						} else if (filename.endsWith(".epub")) {
				    		item = new MyListAdapter.ItemVO();
				    		item.tag = MyListAdapter.ITEM_EPUB;
				    		filesize = numFormat.format(fileList[i].length())+_res.getString(R.string.info_byte);
						} else if (filename.endsWith(".pdf")) {
				    		item = new MyListAdapter.ItemVO();
				    		item.tag = MyListAdapter.ITEM_PDF;
				    		filesize = numFormat.format(fileList[i].length())+_res.getString(R.string.info_byte);
						}
						
						if (item!=null) {
				    		item.title_disp = fileList[i].getName();
				    		item.text = df.format(fileList[i].lastModified());
				    		if (filesize!=null) {
								item.text += "  "+filesize;
							}
							
				    		item.data = fileList[i].getAbsolutePath();
				    		items.add(item);
						}
					}
				}
			}
		}
		
        return new MyListAdapter(this, items);
    }
    
    /**
     * Returns the picked path, which is either a file or the current folder from the choose
     * button, and stores the folder part as the next starting "currentPath". For
     * "/sdcard/books/a.epub" the stored folder is "/sdcard/books". For the folder "/sdcard/books"
     * itself it is "/sdcard". A path whose only slash is at index 0 stores nothing.
     */
    private void chooseFile(String filepath) {
    	Intent it = new Intent();
        it.putExtra("file", filepath);
        setResult(RESULT_OK, it);
        
        // Records the latest working path
        if (filepath.length()>0) {
        	int p = filepath.lastIndexOf('/');
        	if (p>0) {
        		String source = filepath.substring(0, p);
        		((MyApp)getApplicationContext()).setProperty("currentPath", source);
        	}
        }
        this.finish();
    }
    
    /**
     * Scans the SD card for book files on a background thread while a dialog shows the folder
     * being scanned. Cancelling the dialog cancels the task, and the recursion stops descending
     * once it sees the cancel flag.
     */
    private class SearchFileTask extends AsyncTask<String, Integer, String> {
	    private Dialog dialog;
	    private ArrayList<File> foundFiles = null;
	    private String folderName = null;
	    private TextView tvMsg = null;

	    protected void onPreExecute() {
			View vRoot = LayoutInflater.from(FileListActivity.this).inflate(R.layout.progress_info, null);
			tvMsg = (TextView)vRoot.findViewById(R.id.msg);
		
	        this.dialog = new AlertDialog.Builder(FileListActivity.this)
	        	.setView(vRoot)
				.create();
			dialog.show();
	        // Backing out of the dialog cancels the task, so onPostExecute does not run and no
	        // results are shown.
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
				public void onCancel(DialogInterface dialog) {
					SearchFileTask.this.cancel(true);
				}
				
	        });
	    }
	
	    /**
	     * Returns "OK" when the scan finishes, or the exception message when it fails. foundFiles
	     * stays null when no file matched.
	     */
	    protected String doInBackground(String... params) {
	        String result = null;
	        
	    	try {
		    	String root = AppUtils.getSdcardPath();
		    	ArrayList<File> bookFiles = new ArrayList<File>();
		    	searchPath(new File(root), bookFiles);
		    	if (bookFiles.size()>0) {
		    		Object[] files = bookFiles.toArray();
		    		// Newest modification time first, the same ordering DelBooksActivity uses for
		    		// book folders.
		    		Arrays.sort(files, new Comparator() {
	                    public int compare(Object o1, Object o2) {
	                        return ((File)o1).lastModified()>((File)o2).lastModified() ? -1 : (((File)o1).lastModified()<((File)o2).lastModified() ? 1 : 0);
	                    }
		    		});
		    		
		    		foundFiles = new ArrayList<File>();
		    		for (int i=0; i<files.length; i++) {
		    			foundFiles.add((File)files[i]);
		    			// The break comes after the add, so indices 0 through 9 are kept, which is
		    			// at most ten files.
		    			if (i>=9) {
		    				break;
		    			}
		    		}
		    	}
		        result = "OK";
			} catch (Exception e) {
				result = e.getMessage();
			}
	        
	    	return result;
	    }
	
	    /**
	     * Reads folderName, which the background scan sets just before each publishProgress call,
	     * so the dialog names the folder being listed.
	     */
	    protected void onProgressUpdate(Integer... values) {
	        if (tvMsg!=null) {
	        	tvMsg.setText(_res.getString(R.string.info_finding)+"\n"+folderName);
	        }
	    }

	    private void searchPath(File folder, ArrayList<File> bookFiles) {
	    	// Once cancelled, each call returns without listing, so the recursion unwinds quickly.
	    	if (!this.isCancelled()) {
			    folderName = folder.getAbsolutePath();
			    publishProgress(0);

		    	File[] fileList = folder.listFiles();    	
		    	if (fileList!=null) {
		    		int count = fileList.length;
			    	// Folders whose absolute path starts with this prefix, such as the app's own
			    	// data folder, are not searched.
			    	String appPath = AppUtils.getSdcardPath()+"/wisbook";
			    	for (int i=0; i<count; i++) {
			    		if (fileList[i].isDirectory()) {
			    			if (!fileList[i].getName().equals(".") && !fileList[i].getName().equals("..") && !fileList[i].getAbsolutePath().startsWith(appPath)) {
			    				searchPath(fileList[i], bookFiles);
			    			}
						} else {
			    			String lowerName = fileList[i].getName().toLowerCase();
			    			if (lowerName.endsWith(".epub")||lowerName.endsWith(".zip")||lowerName.endsWith(".txt")||lowerName.endsWith(".htm")||lowerName.endsWith(".html")||lowerName.endsWith(".xhtml")||lowerName.endsWith(".xml")||lowerName.endsWith(".pdf")) {
			    				bookFiles.add(fileList[i]);
			    			}
						}
			    	}
		    	}
	    	}
	    }
	    
	    protected void onPostExecute(String result) {
	        if (dialog != null && dialog.isShowing()) {
	        	dialog.dismiss();
	        }
	        
	        // An exception with a null message yields a null result, and then nothing is shown
	        // beyond closing the dialog.
	        if (result!=null) {
	        	if (result.equals("OK")) {
	        		showResult(foundFiles);
	        	} else {
	        		AppUtils.showErrorDialog(FileListActivity.this, result);
	        	}
	        }
	    }
    }
}
