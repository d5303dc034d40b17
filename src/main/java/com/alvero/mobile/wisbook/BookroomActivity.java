/*
 * Shows the local library as a list of category folders (names starting with D) and book folders
 * (names starting with B), treating a book folder that holds wisbook.cfg as a PDF. updateBookList
 * scans storage and builds a new adapter, while openCatNode and closeCatNode expand or collapse
 * one category in place by inserting or removing rows. A tap opens a book or PDF. A long press
 * offers delete, move, rename and upload, and the menu key toggles a popup of more actions. After
 * each file change the adapter is rebuilt and the affected category is reopened by name.
 */
package com.alvero.mobile.wisbook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alvero.mobile.wisbook.agent.SyncbookActivity;
import com.alvero.mobile.wisbook.book.AddBookActivity;
import com.alvero.mobile.wisbook.book.BookActivity;
import com.alvero.mobile.wisbook.book.BookCatsActivity;
import com.alvero.mobile.wisbook.book.BookLoad;
import com.alvero.mobile.wisbook.book.DelBooksActivity;
import com.alvero.mobile.wisbook.book.PDFActivity;
import com.alvero.mobile.wisbook.store.UploadActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class BookroomActivity extends BaseActivity {
	private ListView _lvBooks = null;
	/**
	 * Set only in onCreate when the first adapter has no rows, and read and cleared once by
	 * onAttachedToWindow.
	 */
	private boolean _isEmpty = false;
	/**
	 * Kept in step by the popup dialog's show and dismiss listeners, so toggleActionMenu knows
	 * whether to show or dismiss.
	 */
	private boolean _is_action_showing = false;
	
	private static final int DIALOG_ACTIONS = 11;
	/**
	 * Remembers the row whose "move" submenu was opened (menu id 2), because the category choice
	 * arrives later as a separate group 1 menu event; null until a move is first started.
	 */
	private MyListAdapter.ItemVO _selectedItem = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mylist);
        _act = "room";
       
        //--- 处理列表 ---
        MyListAdapter adapter = updateBookList();
        // An empty first list is only recorded here; the no-storage toast is shown later from
        // onAttachedToWindow.
        if(adapter.getCount() == 0) _isEmpty = true;
        
        _lvBooks = (ListView) this.findViewById(R.id.listview1);		
	   _lvBooks.setDividerHeight(1);
	   _lvBooks.setAdapter(adapter);
	   _lvBooks.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	   // Enables the long-press menu built in onCreateContextMenu and handled in
	   // onContextItemSelected.
	   registerForContextMenu(_lvBooks);
	   _lvBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The adapter is read from the parent on every click, not captured, because
            	// refreshes replace it with setAdapter.
            	MyListAdapter adapter = (MyListAdapter)parent.getAdapter();
            	MyListAdapter.ItemVO aItem = adapter.getItem(position);
            	switch(aItem.tag){
            	case MyListAdapter.ITEM_BOOK_LOCAL:	//--- book ---
				case MyListAdapter.ITEM_BOOK_INCAT_LOCAL:	//--- book in category ---
            		((MyApp)getApplicationContext()).chapterIndex = -1;
					Intent it = new Intent(BookroomActivity.this, BookActivity.class);
					it.putExtra("bookName", aItem.title_disp);
					// Top-level books have null data and books inside a category carry the
					// category name, so BookActivity gets null or the category as bookID.
					it.putExtra("bookID", aItem.data);
					it.putExtra("store", "lc");
					startActivity(it);
					break;
				case MyListAdapter.ITEM_PDF_LOCAL:	//--- pdf book ---
				case MyListAdapter.ITEM_PDF_INCAT_LOCAL:	//--- pdf book in category ---
					if(AppUtils.checkPDFLib(BookroomActivity.this)){
						// Relative folder of the book: "BFoo" at top level, or "DNovels/BFoo" for
						// book Foo shown under category Novels.
						String bookpath = "B" + aItem.title_real;
						if(aItem.data != null) bookpath = "D" + aItem.data + "/" + bookpath;
						String filepath = AppUtils.getFilepathOfPDF(MyApp.getBookDir().getAbsolutePath() + "/" + bookpath);
						// A null path means no PDF was found in the folder; the user gets an error
						// dialog and nothing is launched.
						if(filepath == null){
							AppUtils.showErrorDialog(BookroomActivity.this, _res.getString(R.string.error_booknoexist));
							break;
						}
						MyApp appCtx = (MyApp)getApplicationContext();
						appCtx.chapterIndex = -1;
						
						//--- 检测是否有阅读记录 ---
						String key = "__" + aItem.title_disp;
						// The reading record is looked up under "__" plus the shown title, first
						// in recents and then in bookmarks.
						String tmpStr = AppUtils.getItem(key, appCtx.recents);
						if(tmpStr == null) tmpStr = AppUtils.getItem(key, appCtx.bookmarks);
						// The record must contain ".pdf" after its first character. For
						// "/x/a.pdf*12__Foo" the text after '*' is "12__Foo", cut at "__" to "12",
						// so the PDF opens with filepath "...*12".
						if(tmpStr != null && tmpStr.toLowerCase().indexOf(".pdf") > 0){
							//--- {filepath}*{index}__{title}, 检测index并附加到filepath的后面 ---
							int p = tmpStr.indexOf('*');
							if(p > 0){
								p ++;
								try{
									tmpStr = tmpStr.substring(p);	//--- index__title ---
									p = tmpStr.indexOf("__");
									if(p > 0) tmpStr = tmpStr.substring(0, p);
									int mark = Integer.parseInt(tmpStr);
									filepath = filepath + "*" + mark;
								}catch(Exception e){}
							}
						}
						
						Intent pdfIntent = new Intent(BookroomActivity.this, PDFActivity.class);
						pdfIntent.putExtra("bookName", aItem.title_disp);
						// The file path, with any "*index" suffix, is passed as "chapterID".
						pdfIntent.putExtra("chapterID", filepath);
						BookroomActivity.this.startActivity(pdfIntent);
					}
					break;
            	// A collapsed category row expands and an expanded one collapses, so the row's tag
            	// also records its open state.
            	case MyListAdapter.ITEM_CAT_CLOSE:	//--- book category collapsed ---
            		openCatNode(adapter, position, aItem);
            		break;
				case MyListAdapter.ITEM_CAT_OPEN:	//--- book category expanded ---
					closeCatNode(adapter, position, aItem);
            		break;
            	}
            }
	   });
    }
    
    //--- called from onResume() ---
    public void refreshList(){
    	MyApp appCtx = (MyApp) getApplicationContext();
   		if (appCtx.tmp_bookroom_showing) appCtx.tmp_bookroom_showing = false;
   		if (appCtx.tmp_bookroom_changed) {
   			appCtx.tmp_bookroom_changed = false;
   			MyListAdapter adapter = updateBookList();
   			_lvBooks.setAdapter(adapter);
   		}
    }
    
    @Override
    protected void onResume() {
    	// The list is refreshed before super.onResume.
    	refreshList();
    	super.onResume();
    		
		MyApp appCtx = (MyApp) getApplicationContext();
		// The activity is registered on MyApp only between onResume and onPause.
		appCtx.act_bookroom = this;
		// A pending filename left on MyApp is read once and cleared, then handed to
		// AddBookActivity with request code 1, so onActivityResult rebuilds the list on success.
		if (appCtx.tmp_action_data != null) {
			String filename = appCtx.tmp_action_data;
	    	appCtx.tmp_action_data = null;
	    	
	    	Intent it = new Intent(this, AddBookActivity.class);
			it.putExtra("file", filename);
			startActivityForResult(it, 1);
		}
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	MyApp appCtx = (MyApp) getApplicationContext();
    	appCtx.act_bookroom = null;
    }
    
    //--- 更新书库中的目录和图书信息 ---
    private MyListAdapter updateBookList(){
    	//--- 更新目录和图书列表 ---
        ArrayList<MyListAdapter.ItemVO> items = new ArrayList<MyListAdapter.ItemVO>();
        MyListAdapter.ItemVO item;
        item = new MyListAdapter.ItemVO();
        item.title_real = "";
		item.title_disp = item.title_real;
		// The header row always occupies position 0, so book rows start at position 1.
		item.data = "label_header";
        item.tag = MyListAdapter.ITEM_GROUP_LIGHT;	// separator header
        items.add(item);
        
        File fBooks = MyApp.getBookDir();
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	    	String[] books = fBooks.list();
	    	// An empty or unlistable books folder is filled by unzipping the bundled asset
	    	// books_{CHARSET}.zip under the sdcard wisbook folder with GBK names. Failures are
	    	// only logged and the scan continues.
	    	if(books == null || books.length == 0){
	    		//--- copy default books ---
	    		try{
			    	InputStream is = getAssets().open("books/books_" + MyApp.CHARSET + ".zip");
	    	    	try{
	    	    		BookLoad bl = BookLoad.getInstance();
	    	    		bl.unzipFile(is, AppUtils.getSdcardPath() + "/wisbook", "GBK", null);
		            }
		            finally{
		            	is.close();
		            }
			    }
			    catch(Exception e){
			    	AppUtils.log(e.toString());
			    }
	    	}
	    	
	    	//--- 有存储设备 ---
	    	File[] bookList = fBooks.listFiles();
	    	if(bookList != null){
	    		//--- 先按修改时间排序 ---
	            Arrays.sort(bookList, new Comparator(){
	        		public int compare(Object o1, Object o2) {
	        			return (((File)o1).lastModified() > ((File)o2).lastModified()) ? -1 :
	        				(((File)o1).lastModified() < ((File)o2).lastModified()) ? 1 : 0;
	        		}
	        	});
	            
	            int count = bookList.length;
	            
	            //--- 处理目录 ---
	            for(int i = 0; i < count; i++){
		        	if (bookList[i].isDirectory()) {
				        String filename = bookList[i].getName();
				        if (!filename.startsWith("D")) continue;
				        String[] detail = bookList[i].list();
				        item = new MyListAdapter.ItemVO();
						item.data = filename.substring(1);
						
						item.tag = MyListAdapter.ITEM_CAT_CLOSE;	//--- book category ---
						if(detail != null)
							item.title_real = item.data + "(" + detail.length + ")";
						else item.title_real = item.data + "(0)";
						item.title_disp = item.title_real;
						items.add(item);
				    }
		        }
		        
		        //--- 处理图书 ---
		        for (int i = 0; i < count; i++) {
			        if (bookList[i].isDirectory()) {
				        String filename = bookList[i].getName();
				        if (!filename.startsWith("B")) continue;
				        
						item = new MyListAdapter.ItemVO();
						item.title_real = filename.substring(1);
						item.title_disp = item.title_real;
						// A wisbook.cfg file inside the book folder is the only test that decides
						// PDF versus ordinary book.
						if(new File(bookList[i].getAbsolutePath() + "/wisbook.cfg").exists()){
							item.tag = MyListAdapter.ITEM_PDF_LOCAL;
						}
						else{
							item.tag = MyListAdapter.ITEM_BOOK_LOCAL;
						}
						items.add(item);
				    }
			    }	            
	    	}
	    }
	    else{
	    	((MyApp)getApplicationContext()).tmp_bookroom_changed = true;
	    }
	    
	    //--- 显示自定义列表 ---
	    MyListAdapter adapter = new MyListAdapter(this, items);
	    // Rows are laid out with 2dp top padding and a 47dp row height, converted to pixels.
	    adapter.setPaddingTop(MyApp.getPixelsFromDPs(2));
	    adapter.setThumbPadding();		//--- for thumbnail ---
	    adapter.setRowHeight(MyApp.getPixelsFromDPs(47));
	    adapter.fillScreen(_res);
	    return adapter;
    }
    
    /**
     * Finds the collapsed category whose data equals cat and expands it. It does nothing when the
     * category is missing or already open, and it is used to restore the view after a rebuild.
     */
    private void openCatNode(String cat){
    	MyListAdapter adapter = (MyListAdapter)_lvBooks.getAdapter();
    	int count = adapter.getCount();
    	for(int i = 0; i < count; i++){
    		MyListAdapter.ItemVO item = adapter.getItem(i);
    		if(item != null && item.tag == MyListAdapter.ITEM_CAT_CLOSE && item.data.equals(cat)){
    			openCatNode(adapter, i, item);
    			break;
    		}
    	}
    }
    
	/**
	 * Inserts the category's "B..." folders directly below its row, in listFiles order without
	 * sorting, each tagged as an in-category book or PDF and carrying the category name in data.
	 * index++ keeps the inserted rows in that order. The row is marked open even when the folder
	 * does not exist.
	 */
	private void openCatNode(MyListAdapter adapter, int position, MyListAdapter.ItemVO aItem){
		File fBooks = new File(AppUtils.getSdcardPath()+"/wisbook/books/D"+aItem.data);
		if(fBooks.exists()){
			File[] bookList = fBooks.listFiles();
        	if(bookList != null){
        		int count = bookList.length;
        		int index = position + 1;
	            for(int i = 0; i < count; i++){
		        	if (bookList[i].isDirectory()) {
		        	    String filename = bookList[i].getName();
		        	    if (!filename.startsWith("B")) continue;
				        
				        MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
						item.title_real = filename.substring(1);
						item.title_disp = item.title_real;
						item.data = aItem.data;
						
						if(new File(bookList[i].getAbsolutePath() + "/wisbook.cfg").exists()){
							item.tag = MyListAdapter.ITEM_PDF_INCAT_LOCAL;
						}
						else{
							item.tag = MyListAdapter.ITEM_BOOK_INCAT_LOCAL;
						}
						//--- 插入到当前位置的下方 ---
						adapter.addItem(index++, item);
		            }
		        }
		    }
		}
		aItem.tag = MyListAdapter.ITEM_CAT_OPEN;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes the in-category rows that follow the category row. index is not advanced because
	 * each removal shifts the next row into that slot, and the loop stops at the first row that is
	 * not an in-category book.
	 */
	private void closeCatNode(MyListAdapter adapter, int position, MyListAdapter.ItemVO aItem){
		int index = position + 1;
		while(index < adapter.getCount()){
			MyListAdapter.ItemVO item = adapter.getItem(index);
			if(item.tag == MyListAdapter.ITEM_BOOK_INCAT_LOCAL || item.tag == MyListAdapter.ITEM_PDF_INCAT_LOCAL)
				adapter.removeItem(index);
			else break;
		}
		aItem.tag = MyListAdapter.ITEM_CAT_CLOSE;
		adapter.notifyDataSetChanged();
	}
	
	//--- fDir: 原图书录或章节序列文件夹, parentPath: 新的父图书录 ---
	private boolean moveDir(File fDir, String parentPath) throws Exception{
		//--- 移动该图书到要去的目录 ---
		File[] chapterList = fDir.listFiles();
		if (chapterList != null) {
			String targetDir = parentPath + "/" + fDir.getName();
			File fTarget = new File(targetDir);
			if(!fTarget.exists()) fTarget.mkdirs();
			
			for(int i = 0; i < chapterList.length; i++){
				if(chapterList[i].isDirectory()) moveDir(chapterList[i], targetDir);
				else{
					File fChapter = new File(targetDir + "/" + chapterList[i].getName());
					if (fChapter.exists()) throw new Exception(_res.getString(R.string.info_existbook));
					chapterList[i].renameTo(fChapter);
				}
			}
		}
		fDir.delete();
		return true;
	}

	/**
	 * bookOrCat is a path relative to the books folder ("BFoo", "DNovels/BFoo" or "DNovels") and
	 * toCat is "" for uncategorised or "DName". Moving a category moves each entry inside it into
	 * the target and then deletes the category folder, so its books merge into the target.
	 */
	private void moveBookOrCat(String bookOrCat, String toCat){
		File fCat = new File(AppUtils.getSdcardPath() + "/wisbook/books/" + bookOrCat);
		if(!fCat.exists() || !fCat.isDirectory()) return;
		boolean isMoved = false;
		
		try{
			String targetPath = AppUtils.getSdcardPath() + "/wisbook/books";
			if(toCat.length() > 0) targetPath += "/" + toCat;
			
			if (fCat.getName().startsWith("B")) {
				isMoved = moveDir(fCat, targetPath);
				if(isMoved){
					String targetDir = targetPath + "/" + fCat.getName();
					MyApp appCtx = (MyApp) getApplicationContext();
					// The bookmark update gets the book name without its "B" and the old and new
					// absolute folder paths.
					appCtx.updateBookmark(fCat.getName().substring(1), null, fCat.getAbsolutePath(), targetDir);
				}
			} else {
				File[] bookList = fCat.listFiles();
		    	if(bookList != null){
		    		for(int i = 0; i < bookList.length; i++) {
		    			// isMoved keeps the result of the last entry moved, which decides whether
		    			// the list is refreshed.
		    			isMoved = moveDir(bookList[i], targetPath);
		    			if(isMoved){
							String targetDir = targetPath + "/" + bookList[i].getName();
							MyApp appCtx = (MyApp) getApplicationContext();
							appCtx.updateBookmark(bookList[i].getName().substring(1), null, bookList[i].getAbsolutePath(), targetDir);
		    			}
		    		}
		    	}
		    	fCat.delete();
			}
		}
		catch(Exception e){
			// Any failure, including a name clash thrown by moveDir, is shown in a dialog and
			// skips the refresh unless an earlier step set isMoved.
			AppUtils.showErrorDialog(this, e.getMessage());
		}
		if(isMoved){
			//--- 刷新视图 ---
			MyListAdapter adapter = updateBookList();
			_lvBooks.setAdapter(adapter);
			//--- 重新打开目录 ---
			int p = bookOrCat.indexOf("/B");
			if(p > 0){
				String cat = bookOrCat.substring(0, p).substring(1);
				openCatNode(cat);
			}
		}
	}
	
	/**
	 * Deletes a book or category folder given the same relative path as moveBookOrCat, then
	 * rebuilds the list.
	 */
	private void deleteBookOrCat(String bookOrCat){
		File fCat = new File(AppUtils.getSdcardPath() + "/wisbook/books/" + bookOrCat);
		if(!fCat.exists() || !fCat.isDirectory()) return;
		boolean isDeleted = false;
		
		try{
			isDeleted = AppUtils.deleteDir(fCat);
		}
		catch(Exception e){
			AppUtils.showErrorDialog(this, e.getMessage());
		}
		if(isDeleted){
			//--- 刷新视图 ---
			MyListAdapter adapter = updateBookList();
			_lvBooks.setAdapter(adapter);
			//--- 重新打开目录 ---
			int p = bookOrCat.indexOf("/B");
			// Only book deletions, at top level or inside a category, clear the book's bookmark;
			// deleting a category clears none.
			if(bookOrCat.startsWith("B") || p > 0){
				String bookID = fCat.getName().substring(1);
				MyApp appCtx = (MyApp) getApplicationContext();
				appCtx.updateBookmark(bookID, null, null, null);
			}
			if(p > 0){
				String cat = bookOrCat.substring(0, p);
				cat = cat.substring(1);
				openCatNode(cat);
			}
		}
	}
	
	/**
	 * Renames a book folder in place, keeping its "B" prefix and its category. A blank name does
	 * nothing, an unchanged name returns without a refresh, and an existing target name shows the
	 * info_existname error.
	 */
	private void renameBookOrCat(String bookID, String toName){
		File fCat = new File(AppUtils.getSdcardPath() + "/wisbook/books/" + bookID);
		if(!fCat.exists() || !fCat.isDirectory() || toName.length() <= 0) return;
		boolean isMoved = false;
		
		try{
			String toBookID = fCat.getAbsolutePath();
			int p = toBookID.indexOf("/B");
			// Keeps the absolute path up to and including the first "/B" and appends the new name,
			// so .../books/DNovels/BFoo with name Bar becomes .../books/DNovels/BBar.
			toBookID = toBookID.substring(0, p + 2) + toName;
			if(toBookID.equals(fCat.getAbsolutePath())) return;
			
			File f = new File(toBookID);
			if(f.exists()) throw new Exception(_res.getString(R.string.info_existname));
			isMoved = fCat.renameTo(f);
			if(isMoved){
				MyApp appCtx = (MyApp) getApplicationContext();
				// The bookmark update receives the old name without "B", the new name, and the old
				// and new paths.
				appCtx.updateBookmark(fCat.getName().substring(1), toName, fCat.getAbsolutePath(), toBookID);
			}
		}
		catch(Exception e){
			AppUtils.showErrorDialog(this, e.getMessage());
		}
		if(isMoved){
			//--- 刷新视图 ---
			MyListAdapter adapter = updateBookList();
			_lvBooks.setAdapter(adapter);
			//--- 重新打开目录 ---
			int p = bookID.indexOf("/B");
			if(p > 0){
				String cat = bookID.substring(0, p).substring(1);
				openCatNode(cat);
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		/* 添加菜单项 */
        super.onCreateContextMenu(menu, v, menuInfo);
        // Group 0 holds the actions: 1 delete, 2 move submenu, 3 rename and 4 upload.
        // onContextItemSelected dispatches on these ids.
        menu.setHeaderTitle(_res.getString(R.string.clean_books));
        menu.add(0, 1, 1, _res.getString(R.string.menu_delete));
        
        //--- create submenu for move op ---
        SubMenu moveMenu = menu.addSubMenu(0, 2, 2, _res.getString(R.string.menu_move));
        moveMenu.setHeaderTitle(_res.getString(R.string.move_title));
        
        //--- 获取书籍大类别 ---
        ListAdapter adapter = _lvBooks.getAdapter();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MyListAdapter.ItemVO aItem = (MyListAdapter.ItemVO)adapter.getItem(info.position);
        //--- add rename and upload ---
        if(aItem.tag != MyListAdapter.ITEM_CAT_CLOSE && aItem.tag != MyListAdapter.ITEM_CAT_OPEN){
        	menu.add(0, 3, 3, _res.getString(R.string.menu_rename));
        	menu.add(0, 4, 4, _res.getString(R.string.menu_upload));
        }
        
        String cats = ((MyApp)getApplicationContext()).getPreference("bookcats");
        if(cats == null) cats  = "";
        
        //--- 合并已有目录到类别列表 ---
        cats = AppUtils.mergeDirToCats(cats);
		
        int count = 0;
        if(cats.length() > 0){
        	String[] catList = cats.split(" ");
        	for(int i = 0; i < catList.length; i++){
        		// The uncategorised label is skipped in the loop and always added once, last, with
        		// id count+1. Submenu choices are told apart by their title, not by their id.
        		if(catList[i].equals(_res.getString(R.string.menu_uncat))) continue;
            	moveMenu.add(1, i+1, i, catList[i]);
        	}
        	count = catList.length;
        }
        moveMenu.add(1, count+1, count, _res.getString(R.string.menu_uncat));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String bookOrCat;
		// Group 0 items act on the long-pressed row; group 1 items are submenu categories that act
		// on _selectedItem.
		if(item.getGroupId() == 0){
	        String title;
			ListAdapter adapter = _lvBooks.getAdapter();
		    MyListAdapter.ItemVO aItem = (MyListAdapter.ItemVO)adapter.getItem(info.position);
		
			switch(item.getItemId()){
	        case 1:		// clean
	        	String msg;
	            if(aItem.tag != MyListAdapter.ITEM_CAT_CLOSE && aItem.tag != MyListAdapter.ITEM_CAT_OPEN){
	            	title = _res.getString(R.string.menu_delete);
	            	msg = _res.getString(R.string.info_delbook, aItem.title_disp);
					bookOrCat = "B" + aItem.title_real;
					// Same relative path rule as the click handler: "B" plus the real title, under
					// "D" plus the category when data is set.
					if(aItem.data != null) bookOrCat = "D" + aItem.data + "/" + bookOrCat;
	            }
	            else{
	            	title = _res.getString(R.string.info_deletecat);
	            	msg = _res.getString(R.string.info_delbooks, aItem.data);
					bookOrCat = "D" + aItem.data;
	            }
	            // The path is copied into a final local so the dialog's button listener can use it
	            // after this method returns.
	            final String delBookOrCat = bookOrCat;
	            
	            new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteBookOrCat(delBookOrCat);
					}
				})
				.setNegativeButton(_res.getString(R.string.btn_cancel), null)
				.create().show();
	        	return true;
	        case 2:		// move menu
	        	// Only records the row; the submenu then opens, and its choice is handled in the
	        	// group 1 branch below.
	        	_selectedItem = aItem;
	        	return true;
	        case 3:	// rename book
	        	//--- 获取图书的ID号 ---
				bookOrCat = "B" + aItem.title_real;
				if(aItem.data != null) bookOrCat = "D" + aItem.data + "/" + bookOrCat;
				
				//--- 显示图书名对话框 ---
				final String bookID = bookOrCat;
				final EditText txtBookname = new EditText(this);
				txtBookname.setText(aItem.title_real);
				txtBookname.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				FrameLayout fLayout = new FrameLayout(this);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				fLayout.setLayoutParams(lp);
				int padding = MyApp.getPixelsFromDPs(4);
				// The edit box gets 8dp side padding and 4dp top padding inside the dialog.
				fLayout.setPadding(padding*2,padding,padding*2,0);
				fLayout.addView(txtBookname);
				
				new AlertDialog.Builder(this)
				.setTitle(_res.getString(R.string.menu_rename))
				.setView(fLayout)
				.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						// The entered name is trimmed, and renameBookOrCat ignores it if nothing
						// is left.
						String toName = txtBookname.getText().toString().trim();
						renameBookOrCat(bookID, toName);
					}
				})
				.setNegativeButton(_res.getString(R.string.btn_cancel), null)
				.create().show();
	        	return true;
	        case 4: // upload book
	        	// PDF books cannot be uploaded, so they get an error dialog instead of
	        	// UploadActivity.
	        	if(aItem.tag == MyListAdapter.ITEM_PDF_LOCAL || aItem.tag == MyListAdapter.ITEM_PDF_INCAT_LOCAL){
	        		AppUtils.showErrorDialog(this, _res.getString(R.string.info_pdf_upload));
	        	}
	        	else{
	        		bookOrCat = "B" + aItem.title_real;
	        		if(aItem.data != null) bookOrCat = "D" + aItem.data + "/" + bookOrCat;
	        		Intent it = new Intent(this, UploadActivity.class);
	        		it.putExtra("bookID", bookOrCat);
	        		startActivity(it);
	        	}
	        	return true;
	        }
			return super.onContextItemSelected(item);
		}
		else if(item.getGroupId() == 1){
			String newCat = (String) item.getTitle();
			// The uncategorised label maps to the root ("") and any other title maps to its "D"
			// folder name.
			if(newCat.equals(_res.getString(R.string.menu_uncat))) newCat = "";
			else newCat = "D" + newCat;
			
			//--- 获取移动图书的目录和目标目录 ---
			String oldCat;
			if(_selectedItem.tag != MyListAdapter.ITEM_CAT_CLOSE && _selectedItem.tag != MyListAdapter.ITEM_CAT_OPEN){
				bookOrCat = "B" + _selectedItem.title_real;
				if(_selectedItem.data != null){
					bookOrCat = "D" + _selectedItem.data + "/" + bookOrCat;
					oldCat = "D" + _selectedItem.data;
				}
				else oldCat = "";
			}
			else oldCat = bookOrCat = "D" + _selectedItem.data;
			
			// A move whose target equals the current folder does nothing.
			if(!newCat.equals(oldCat))
				moveBookOrCat(bookOrCat, newCat);
			return true;
		}
		return true;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// requestCode is not checked: any RESULT_OK rebuilds the list, and an optional "cat" extra
    	// names a category to expand.
    	switch (resultCode) {
		case RESULT_OK:
			//--- 刷新视图 ---
			MyListAdapter adapter = updateBookList();
			_lvBooks.setAdapter(adapter);
			//--- 查询是否有返回的目录 ---
			if(data != null){
				String cat = data.getStringExtra("cat");
				if(cat != null && cat.length() > 0) openCatNode(cat);
			}
			break;
		}
    }
	
	@Override
	public void onAttachedToWindow() {
		// Runs once after the first attach. The toast shows only when the first list was empty and
		// storage is not mounted.
		if(_isEmpty){
			//--- check if there is no sdcard ---
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				Toast.makeText(this, _res.getString(R.string.error_nosdcard), Toast.LENGTH_LONG).show();
			}
			_isEmpty = false;
		}
	}
	
	public void toggleActionMenu(){
    	// Dismisses when the popup is showing and shows it otherwise, so one key works as a
    	// toggle.
    	if(_is_action_showing) dismissDialog(DIALOG_ACTIONS);
    	else showDialog(DIALOG_ACTIONS);
    }
    
    @SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	try{
	    	switch(id){
	        case DIALOG_ACTIONS:
	        	int shadow = MyApp.getPixelsFromDPs(6);
	            int padding = MyApp.getPixelsFromDPs(4);
	            int item_height = MyApp.getPixelsFromDPs(43);
	            int panel_width = MyApp.getPixelsFromDPs(135);
	            // Outer height is four 43dp rows plus 5px plus 6dp shadow and 4dp padding on both
	            // sides. At a 1:1 density that is 172 + 5 + 12 + 8 = 197px, with a width of 135.
	            int panel_height = item_height * 4 + 5 + shadow * 2 + padding * 2;
	            
	            LayoutInflater layout = LayoutInflater.from(this);
	
	            FrameLayout vRoot = new FrameLayout(this);
	            vRoot.setBackgroundColor(0x00FFFFFF);
	            vRoot.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				
				View vShadow = new ShadowLayer(this);
	    		vShadow.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	    		vRoot.addView(vShadow);
	            
	            // The menu panel is inset by the shadow on every side, so it is 12dp smaller in
	            // both dimensions than the shadow layer behind it.
	            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(panel_width - shadow*2, panel_height - shadow*2);
	    		fl.setMargins(shadow, shadow, shadow, shadow);
	    		fl.gravity = Gravity.LEFT | Gravity.TOP;
	    		
	    		/** Load a XML layout resource and set its parameters */
	    		ViewGroup vMenu = (ViewGroup)layout.inflate(R.layout.action_menu, null);
	            vMenu.setLayoutParams(fl);
	            vRoot.addView(vMenu);
	            
	            dialog = new Dialog(this, R.style.action_dialog);
	            dialog.setCanceledOnTouchOutside(true);
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	/** needn't title */
	            dialog.setContentView(vRoot);
	            
	            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes(); //--- 获取对话框当前的参数值 ---
	            wlp.gravity = Gravity.RIGHT | Gravity.TOP;  //--- 为右上角 ---
	            wlp.x = 0;							//--- 新位置X坐标 ---
	            // The window is anchored at the top-right, 40dp down from the top.
	            wlp.y = MyApp.getPixelsFromDPs(40);					//--- 新位置Y坐标 ---
	            
	            //--- set default actions of showing and dismissing ---
	            dialog.setOnShowListener(new DialogInterface.OnShowListener(){
	                @Override
	                public void onShow(DialogInterface dialog) {
	                    _is_action_showing = true;
	                }
	            });
	    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
	                @Override
	                public void onDismiss(DialogInterface dialog) {
	                    _is_action_showing = false;
	                }
	            });
	    		dialog.setOnKeyListener(new Dialog.OnKeyListener(){
		    	    @Override
		    	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
		    	        // The menu key is forwarded to the activity, whose dispatchKeyEvent
		    	        // toggles the popup closed on key up. Returning false leaves the dialog's
		    	        // own key handling in place.
		    	        if(keyCode == KeyEvent.KEYCODE_MENU) BookroomActivity.this.dispatchKeyEvent(event);
		    	        return false;
		    	    }
		    	});
	    		
	    		//--- create menu for settings ---
	    		String[] settings = new String[]{ "+ " + _res.getString(R.string.act_addbook),
	    				"- " + _res.getString(R.string.title_syncbook),
	    				"- " + _res.getString(R.string.act_bookcats),
	    				"- " + _res.getString(R.string.act_delbooks)};
	            ViewGroup.LayoutParams lp = vRoot.getLayoutParams();
	            lp.width = panel_width;
	            lp.height = panel_height;
	            
	            View.OnClickListener listener = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The popup is closed before each action starts.
						dismissDialog(DIALOG_ACTIONS);
						
						// The clicked view's id, 1 to 4, is matched in the same order as the
						// settings labels.
						int index = v.getId();
						switch(index){
						case 1:
							//--- check if there is no sdcard ---
				            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								AppUtils.showErrorDialog(BookroomActivity.this, _res.getString(R.string.error_nosdcard));
								return;
							}
							Intent it = new Intent(BookroomActivity.this, AddBookActivity.class);
							// Add and delete-books use request code 1, so a successful return
							// rebuilds the list in onActivityResult.
							startActivityForResult(it, 1);
							break;
						case 2:	//--- sync books ---
							it = new Intent(BookroomActivity.this, SyncbookActivity.class);
							startActivity(it);
        					break;
						case 3:	//--- book cats ---
							it = new Intent(BookroomActivity.this, BookCatsActivity.class);
							startActivity(it);
        					break;
						case 4: //--- del books ---
							it = new Intent(BookroomActivity.this, DelBooksActivity.class);
							startActivityForResult(it, 1);
        					break;
						}
					}
				};
	
	            // Adds one row per label, each 43dp high and wired to the shared listener.
	            insertMenuRow(vMenu, settings, layout, item_height,listener);
	            break;
	        default:
	            dialog = super.onCreateDialog(id);
	        }
    	}
    	catch(Exception e){
    		AppUtils.log(e.toString());
    		return null;
    	}
        
        return dialog;
    }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	// The menu key is always consumed here. It toggles the popup only on key up, so a single
    	// press does not toggle it twice.
    	boolean retVal = true;
    	
    	switch (event.getKeyCode()){
    	case KeyEvent.KEYCODE_MENU:
    		if(event.getAction() == KeyEvent.ACTION_UP){
	    		toggleActionMenu();
	    	}
    		break;
    	default:
    		retVal = super.dispatchKeyEvent(event);
    	}
    	return retVal;
    }
}
