/*
 * Lists the book folders kept under the app's book directory, lets the user tick any of them, and
 * deletes the ticked folders after a confirmation. A row counts as ticked while its ItemVO.text is
 * non-null; row taps, the select-all button and the delete button all read or set that one field.
 * updateBookList builds the rows from the folder layout through getBookList. deleteBooks works
 * from the snapshot in _selected_items and rebuilds the list after each folder it removes.
 */
package com.alvero.mobile.wisbook.book;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.MyListAdapter.ItemVO;
import com.alvero.mobile.wisbook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DelBooksActivity extends BaseActivity {
	private Button _btnSelectAll = null;
	private Button _btnDelete = null;
	private ListView _lvBooks = null;	
	/**
	 * Snapshot of the ticked rows, taken when Delete is pressed and read later by deleteBooks from
	 * the confirmation dialog's OK handler.
	 */
	private ArrayList<ItemVO> _selected_items = null;	
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.delbooks);
        
        _act = "delete";
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(R.string.act_delbooks);        
        _btnSelectAll = (Button)findViewById(R.id.btnSelectAll);
        _btnSelectAll.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		doSelectAll();
        	}
        });
        _btnDelete = (Button)findViewById(R.id.btnDelete);
        _btnDelete.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	            MyListAdapter adapter = (MyListAdapter)_lvBooks.getAdapter();
        		int count = adapter.getCount();
        		ItemVO aItem = null;
        		// A new list is built on every press, so rows unticked since the last press are
        		// never carried over.
        		_selected_items = new ArrayList<ItemVO>();
        		
        		for (int i=0; i<count; i++) {
        			aItem = adapter.getItem(i);
        			// A non-null text is the only mark of a ticked row; the string itself is never
        			// compared.
        			if (aItem.text!=null) {
        				_selected_items.add(aItem);
        			}
        		}
        		
        		if (_selected_items.size()>0) {
        			new AlertDialog.Builder(DelBooksActivity.this)
           				.setTitle(_res.getString(R.string.act_delbooks))
           				.setMessage(_res.getString(R.string.info_removebooks))
           				.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
           					public void onClick(DialogInterface dialog, int whichButton) {
	           					// Deletion runs only from the OK button; Cancel closes the dialog
	           					// and leaves _selected_items unused.
	           					DelBooksActivity.this.deleteBooks();
           					}
       					})
       					.setNegativeButton(_res.getString(R.string.btn_cancel), null)
       					.create()
       					.show();
        		} else {
        			AppUtils.showErrorDialog(DelBooksActivity.this, _res.getString(R.string.info_nobook));
        		}
        	}
        });
        
        _lvBooks = (ListView)findViewById(R.id.listview1);
        _lvBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        		MyListAdapter adapter = (MyListAdapter)parent.getAdapter();
        		ItemVO aItem = adapter.getItem(position);
        		if (aItem!=null) {
        			// Tapping a row flips it between ticked (the info_checked text) and unticked
        			// (null), then redraws the list.
        			if (aItem.text!=null) { // clicked
        				aItem.text = null;        			
        			} else { // not-clicked
        				aItem.text = _res.getString(R.string.info_checked);
        			}
        	        adapter.notifyDataSetChanged();
        		}
        	}
        });
        
        MyListAdapter adapter = updateBookList();
        _lvBooks.setAdapter(adapter);
    }    
    
    /**
     * Ticks or unticks every row, using the button's current label to decide which: while it reads
     * select-all, every row is ticked and the label turns into clear-all, and the reverse.
     */
    private void doSelectAll() {
    	ItemVO aItem = null;
    	
    	String title = _btnSelectAll.getText().toString();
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
    
    /**
     * Builds the rows in two passes. Category folders ("D" prefix, not empty) go first, with their
     * books tagged by category. Then the top-level "B" folders follow, newest modification time
     * first. The sort runs after the category pass, so only the top-level order is by date.
     */
    private MyListAdapter updateBookList() {
		ArrayList<ItemVO> items = new ArrayList<ItemVO>();
		
		File   fBooks = MyApp.getBookDir();
		File[] bookList = fBooks.listFiles();		
		int count = 0;
		String filename = null;
		
		if (bookList!=null) {
			count = bookList.length;			
			for (int i=0; i<count; i++) {
				if (bookList[i].isDirectory()) {
					filename = bookList[i].getName();
					if (filename.startsWith("D")) {
						if (bookList[i].list().length>0) {
							getBookList(bookList[i].listFiles(), filename.substring(1), items);
						}
					}
				}
			}		
			
			// Descending by lastModified: a file changed later gets -1 and moves ahead; equal
			// times compare as 0.
			Arrays.sort(bookList, new Comparator() {
	            public int compare(Object o1, Object o2) {
	                return ((File)o1).lastModified()>((File)o2).lastModified() ? -1 : (((File)o1).lastModified()<((File)o2).lastModified() ? 1 : 0);
	            }
	        });		
			// Category folders sit in this same array, but getBookList only takes names starting
			// with "B", so they are skipped here.
			getBookList(bookList, null, items);
		}
		
		// An empty list still gets an adapter; the toast only tells the user there is nothing to
		// delete.
		if (items.size()==0) {
			Toast.makeText(this, _res.getString(R.string.error_emptydir), Toast.LENGTH_SHORT).show();				
		}

        MyListAdapter adapter = new MyListAdapter(this, items);
        adapter.setPaddingTop(MyApp.getPixelsFromDPs(2));
        adapter.setThumbPadding();
        adapter.setTag(1);
        
		return adapter;
    }    
    
    /**
     * Turns each "B"-prefixed subfolder into a row. Plain files and other folders are ignored. The
     * category travels in data so that deleteBooks can rebuild the folder path.
     */
    private void getBookList(File[] fBooks, String cat, ArrayList<ItemVO> items) {
		MyListAdapter.ItemVO aItem = null;
		File fBook = null;		
		int count = fBooks.length;
		String filename = null;
		for (int i=0; i<count; i++) {
			fBook = fBooks[i];
			if (fBook.isDirectory()) {
				filename = fBook.getName();
				if (filename.startsWith("B")) {
					aItem = new MyListAdapter.ItemVO();
					aItem.title_real = filename.substring(1);
					if (cat!=null) {
						// For example, folder "BFoo" under category "Novels" shows as
						// "(Novels)Foo", with title_real "Foo" and data "Novels".
						aItem.title_disp = "("+cat+")"+aItem.title_real;
					} else {
						aItem.title_disp = aItem.title_real;
					}
					aItem.data = cat;
					
					// A wisbook.cfg file inside the book folder selects the PDF icon tag; without
					// it the row gets the plain book tag.
					File fWisbook = new File(fBook.getAbsolutePath()+"/wisbook.cfg");					
					if (fWisbook.exists()) {
						aItem.tag = MyListAdapter.ITEM_PDF_SYNC;
					} else {
						aItem.tag = MyListAdapter.ITEM_BOOK_SYNC;
					}
					items.add(aItem);
				}
			}
		}		
    }
    
    /**
     * Rebuilds each ticked book's folder path from title_real and the category in data, deletes
     * the folder, and refreshes the list after every deletion that succeeds. A path that no longer
     * exists as a folder is passed over without a message.
     */
    private void deleteBooks() {
    	boolean isDeleted = false;
    	int p = -1;
    	
    	int count = _selected_items.size();
    	String bookDir = MyApp.getBookDir().getAbsolutePath();
    	MyApp appCtx = (MyApp)getApplicationContext();
    	
    	for (int i=0; i<count; i++) {
    		ItemVO aItem = _selected_items.get(i);
    		
            // For example, title_real "Foo" with data "Novels" gives <bookDir>/DNovels/BFoo; with
            // data null it gives <bookDir>/BFoo.
            String bookpath = "B"+aItem.title_real;
    		if (aItem.data!=null) {
    			bookpath = "D"+aItem.data+"/"+bookpath;
    		}
    		bookpath = bookDir+"/"+bookpath;
    		
    		File fBook = new File(bookpath);
    		
    		if (fBook.exists()&&fBook.isDirectory()) {
    			isDeleted = false;
    			try {
    				isDeleted = AppUtils.deleteDir(fBook);
    			} catch (Exception e) {
                   	AppUtils.showErrorDialog(this, e.getMessage());
    			}
            	if (isDeleted) {
            		// The fresh adapter has every row unticked, but the loop keeps going because
            		// it reads _selected_items rather than the adapter.
            		MyListAdapter adapter = updateBookList();        		
            		_lvBooks.setAdapter(adapter);
            		p = bookpath.indexOf("/B");
            		if (p>0) {
            			// The bookmark key is the folder name without its "B" prefix, which is the
            			// same value as title_real.
            			appCtx.updateBookmark(fBook.getName().substring(1), null, null, null);
            		}
                	// Tells the calling screen that at least one book folder was removed.
                	setResult(RESULT_OK, null);
            	}    			
    		}
    	}
    }
}
