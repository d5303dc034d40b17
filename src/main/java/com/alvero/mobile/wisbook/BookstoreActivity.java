/*
 * Builds the bookstore list screen, fills it with stores, and handles what each row does when
 * tapped or long-pressed. Stores come from a "||"-separated resource string and from the OPDS, web
 * and user-defined store strings held by the application object. Tapping a closed store row
 * fetches that store's shelf list in an OpenStoreTask, caches the XML in _responses, and inserts
 * the shelves as category rows beneath it; tapping again removes them. User-defined stores are
 * added, edited and deleted through a dialog and a context menu, and each change is written back
 * to the "store_others" preference. A delayed handler message clears each cached response after
 * half an hour.
 */
package com.alvero.mobile.wisbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alvero.mobile.wisbook.MyListAdapter.ItemVO;
import com.alvero.mobile.wisbook.store.CategoryActivity;
import com.alvero.mobile.wisbook.store.DLBrowserActivity;
import com.alvero.mobile.wisbook.store.OpdsActivity;
import com.alvero.mobile.wisbook.store.WebSearchActivity;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookstoreActivity extends BaseActivity {

	/**
	 * Id passed to showDialog, onCreateDialog and onPrepareDialog for the add/edit store dialog.
	 */
	private static final int DIALOG_STORE = 11;
	private static final int MSG_RESET_CAT = 1;
	private ListView _lvBookStore = null;
	/**
	 * Cached shelf-list XML per store, indexed by the number after the "_" in a store row's data;
	 * a null slot means the next open must fetch again.
	 */
	public Element[] _responses = null;
	/**
	 * Set by the long-click listener and by tapping the add row; the dialog, context menu, update
	 * and delete code only act when it is above 0, which leaves out the header row at 0.
	 */
	private int _selectedIndex = -1;	//长按选中的菜单项
	/**
	 * Receives the MSG_RESET_CAT messages scheduled in OpenStoreTask.onPostExecute.
	 */
	private Handler _handler = new MyHandler(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mylist);
        _act = "store";
        
        //组装可用书店及其它标识信息
        String bookstores = _res.getString(R.string.bookstores);
		// Each entry has the form "id=Title__Brief", and entries are separated by "||".
		ArrayList<String> stores = new ArrayList<String>();
		AppUtils.split(bookstores, "||", stores);    //可用书店清单
        ArrayList<ItemVO> items = new ArrayList<ItemVO>();
        ItemVO item = new ItemVO();
        item.title_real = _res.getString(R.string.store_system);
        item.title_disp = item.title_real;
        item.data = "label_recent";
        item.tag = MyListAdapter.ITEM_GROUP_LIGHT;
        items.add(item);
        for (int i = 0; i < stores.size(); i++) {
        	String value = stores.get(i);
        	int p = value.indexOf('=');
        	item = new ItemVO();
	        // For an entry "cn=Foo__Bar", p is 2, so title_real is "Foo" and text is "Bar".
	        item.title_real = value.substring(p+1, value.indexOf("__"));
	        item.title_disp = item.title_real;
	        item.text = value.substring(value.indexOf("__")+2);
	        // The store id, then "_", then the entry's position in the resource list, e.g. "cn_1".
	        // openStoreNode later splits this string to find the store id and the _responses slot.
	        item.data = value.substring(0, p)+"_"+i;
	        if (value.startsWith("my=")) {
	        	item.tag = MyListAdapter.ITEM_STORE_MYSHELF;
	        } else if (value.startsWith("os=")) {
	        	item.tag = MyListAdapter.ITEM_STORE_SEARCH;
	        } else if (value.startsWith("ad=")) {
	        	item.tag = MyListAdapter.ITEM_STORE_ADD;
	        } else {
	        	item.tag = MyListAdapter.ITEM_STORE_CLOSE;
	        }
	        items.add(item);
        }
        item = new ItemVO();
        item.title_real = _res.getString(R.string.store_others);
        item.title_disp = item.title_real;
        item.data = "label_recent";
        item.tag = MyListAdapter.ITEM_GROUP_LIGHT;
        // Inserts the second group label at index 5, after the first label and the first four
        // stores. This is done before loadStores runs, so the label stays in that place.
        items.add(5, item);
        MyApp appCtx = (MyApp)getApplicationContext();
        String opdsStores = appCtx.getOpdsStores();
        if (opdsStores!=null && opdsStores.length()>0) {
        	// Each loadStores call inserts its rows just before the list's final row. As a result
        	// the OPDS, web and user-defined stores appear in that order, and the final row stays
        	// last.
        	loadStores(items, opdsStores, MyListAdapter.ITEM_STORE_WEB);
        }
        String webStores = appCtx.getWebStores();
        if (webStores!=null && webStores.length()>0) {
        	loadStores(items, webStores, MyListAdapter.ITEM_STORE_WEB);
        }
        String otherStores = appCtx.getPreference("store_others");	//有序保存
        if (otherStores!=null && otherStores.length()>0) {
        	loadStores(items, otherStores, MyListAdapter.ITEM_STORE_OTHER);	//可设置
        }

        //使用列表适配器
        MyListAdapter adapter = new MyListAdapter(this, items);
        adapter.setPaddingTop(MyApp.getPixelsFromDPs(2));
        adapter.setRowHeight(MyApp.getPixelsFromDPs(59));
        // All rows must be in place before the adapter is attached, since store expansion later
        // inserts into this same adapter by position.
        adapter.fillScreen(_res);
		
        _lvBookStore = (ListView)findViewById(R.id.listview1);
        _lvBookStore.setDividerHeight(1);					//列表行之间线间距必须设
		_lvBookStore.setAdapter(adapter);
		_lvBookStore.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		//设置右键菜单
		registerForContextMenu(_lvBookStore);
		//记录长按的列索引
		_lvBookStore.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				_selectedIndex = position;
				return false;	//长按事件继续传播到上下文菜单
			}
		});
		//点击不同项采取相应动作
        _lvBookStore.setOnItemClickListener(new OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
        		MyListAdapter adapter = (MyListAdapter)parent.getAdapter();
        		ItemVO aItem = adapter.getItem(position);
        		// The row's tag decides the action. A closed store toggles to open and back, and
        		// category rows and others fall through to openCategory.
        		switch (aItem.tag) {
        		case MyListAdapter.ITEM_GROUP_LIGHT:		// labels and the filler rows open nothing
        		case MyListAdapter.ITEM_EMPTY_CELL:
        			break;
        		case MyListAdapter.ITEM_STORE_CLOSE:
        			openStoreNode(adapter, position, aItem);
        			break;
        		case MyListAdapter.ITEM_STORE_OPEN:
        			closeStoreNode(adapter, position, aItem);
        			break;
            	case MyListAdapter.ITEM_STORE_SEARCH:
            		Intent it = new Intent(BookstoreActivity.this, WebSearchActivity.class);
            		startActivity(it);
            		break;
        		case MyListAdapter.ITEM_STORE_WEB:
        			//已转换为当前区域内容，无需再编码
					String url = aItem.data;
        			if (url.startsWith("opds:")) {
        	    		Intent it2 = new Intent(BookstoreActivity.this, OpdsActivity.class);
        	    		it2.putExtra("id", aItem.title_real);
        	    		it2.putExtra("title", aItem.title_disp);
        	    		url = url.replace("opds://", "http://");
        	    		it2.putExtra("url", url);
        	    		it2.putExtra("isRoot", true);
        	    		//转入OPDS站浏览界面
        	    		startActivity(it2);
        			} else {
						Intent it2 = new Intent(BookstoreActivity.this, DLBrowserActivity.class);
						it2.putExtra("url", url);
						startActivity(it2);
					}
					break;
        		// User-defined rows open the same way as web rows. They differ only in the context
        		// menu and the edit dialog.
        		case MyListAdapter.ITEM_STORE_OTHER:	//可右键菜单设置
        			url = aItem.data;
        			if (url.startsWith("opds:")) {
        	    		Intent it2 = new Intent(BookstoreActivity.this, OpdsActivity.class);
        	    		it2.putExtra("id", aItem.title_real);
        	    		it2.putExtra("title", aItem.title_disp);
        	    		url = url.replace("opds://", "http://");
        	    		it2.putExtra("url", url);
        	    		it2.putExtra("isRoot", true);
        	    		startActivity(it2);
        			} else {
						Intent it2 = new Intent(BookstoreActivity.this, DLBrowserActivity.class);
						it2.putExtra("url", url);
						startActivity(it2);
					}
        			break;
                case MyListAdapter.ITEM_STORE_ADD:
					// Stored so that onPrepareDialog sees the add row and clears the form, and so
					// that updateOtherStores inserts a new row at this position.
					_selectedIndex = position;
					showDialog(DIALOG_STORE);
					break;
        		default:
        			// Reached by ITEM_CATEGORY rows, which openStoreNode inserts, and by any tag
        			// not listed above.
        			openCategory(aItem);
        		}
			}
        });
        
		// Two slots, one for each store index that openStoreNode may look up.
		_responses = new Element[2];
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	_handler.removeMessages(MSG_RESET_CAT);	// the delayed reset message holds this activity
    }
    
    /**
     * Starts CategoryActivity with the row's "storeID_categoryID" data as the id and its display
     * title. For "my_" rows the login dialog is shown first when no user id is set.
     */
    private void openCategory(ItemVO aItem) {
    	//防范未登录时打开常用夹
		MyApp appCtx = (MyApp)getApplicationContext();
		// Rows whose data starts with "my_" need a logged-in user. Without one, DIALOG_LOGIN is shown
		// instead.
		if (appCtx.u_id==null && aItem.data.startsWith("my_")) {
    		showDialog(DIALOG_LOGIN);	//登录对话框
		} else {
			//aItem.data = 书店ID+"_"+分类ID
			Intent it = new Intent(BookstoreActivity.this, CategoryActivity.class);
			it.putExtra("id", aItem.data);
			it.putExtra("title", aItem.title_disp);
			startActivity(it);
		}
    }
    
	/**
	 * The first call for a store has no cached response, so it only starts OpenStoreTask. That
	 * task calls this method again on success, and the cached branch then inserts the shelf rows
	 * and marks the store open.
	 */
	private void openStoreNode(MyListAdapter adapter, int position, ItemVO aItem) {
		int p = aItem.data.indexOf('_');
		String storeID = aItem.data.substring(0, p);
		// With data "cn_1", storeID is "cn" and index is 1, which selects _responses[1].
		int index = Integer.parseInt(aItem.data.substring(p+1));
		if (_responses[index] == null) {
			new OpenStoreTask().execute(position, index);	//传"参数1、参数2..."
		} else {
			NodeList shelfs = _responses[index].getElementsByTagName("shelf");
			if (shelfs != null) {
	    		int count = shelfs.getLength();
	        	//可更新索引号，整个列表是一整体
				for (int i = 0, t = position+1; i < count; i++, t++) {
					Element shelf = (Element)shelfs.item(i);
					ItemVO item = new ItemVO();
					item.title_real = shelf.getAttribute("name");
					if (storeID.equals("my")) {		//常用夹，不需再编码
						item.title_disp = item.title_real;
					} else {
						// Shelf names from other stores are converted from GBK. Names in the "my"
						// folder are used as they are.
						item.title_disp = AppUtils.toLocaleStr(item.title_real, "GBK");
					}
					//常用夹中，可能无ID属性
					if (shelf.hasAttribute("id")) {
						item.data = storeID+"_"+shelf.getAttribute("id");
					} else {
						// The "my" folder's shelves may lack an id attribute, so the shelf name
						// becomes the category key.
						item.data = storeID+"_"+item.title_real;
					}
					item.tag = MyListAdapter.ITEM_CATEGORY;
					adapter.addItem(t, item);
				}
			}
			// Switching the tag makes the next tap on this row go to closeStoreNode.
			aItem.tag = MyListAdapter.ITEM_STORE_OPEN;
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Deletes the run of ITEM_CATEGORY rows right below the store. Each removal shifts the next
	 * row into position t, so t never advances. The loop stops at the first row with another tag
	 * or when t reaches the end of the list.
	 */
	private void closeStoreNode(MyListAdapter adapter, int position, ItemVO aItem) {
    	int t = position+1;	//可更新索引号，整个列表是一整体
    	while (adapter.getItem(t).tag == MyListAdapter.ITEM_CATEGORY) {
			adapter.removeItem(t);
			if (t >= adapter.getCount()) {
				break;
			}
		}
    	aItem.tag = MyListAdapter.ITEM_STORE_CLOSE;
    	adapter.notifyDataSetChanged();
	}
	
	//从书店串中读取网址、显示名称和简介
	private void loadStores(ArrayList<ItemVO> items, String data, int tag) {
		// New rows go before the current last item. count++ keeps them in the order they appear in
		// data.
		int count = items.size()-1;
		ArrayList<String> stores = new ArrayList<String>();
		AppUtils.split(data, "||", stores);
        for (int i = 0; i < stores.size(); i++) {
        	String store = stores.get(i).trim();
        	if (store.length()==0) {
        		continue;
        	}
        	String[] values = store.split("__");
        	ItemVO item = new ItemVO();
        	item.title_real = values[1];
        	item.text = values.length>2?values[2]:"";	//简介可能为空
        	item.tag = tag;
        	if (tag==MyListAdapter.ITEM_STORE_OTHER) {	//已在右键菜单设置时完成！
        		item.title_disp = item.title_real;	//设置完已toLocal
        	} else {
        		// Only OPDS and web store strings are converted from GBK. User-defined entries
        		// were saved already in display form by saveOtherStores.
        		item.title_disp = AppUtils.toLocaleStr(item.title_real, "GBK");
        		item.text = AppUtils.toLocaleStr(item.text, "GBK");
        	}
        	if (item.text.length()==0) {	//简介为空时用显示名
        		item.text = item.title_disp;
        	}
        	item.data = values[0];
        	// The url goes into data, which the click handler reads to choose between OPDS and
        	// download browsing.
        	items.add(count++, item);
        }
	}
	
	//增加或修改其它书店
	private void updateOtherStores(String title, String brief, String url) {
		// With _selectedIndex on the final row, a new ITEM_STORE_OTHER row is inserted there and
		// the final row moves down one place. Any other position edits the row already in that
		// place.
		if (_selectedIndex>0) {
			MyListAdapter adapter = (MyListAdapter)_lvBookStore.getAdapter();
			ItemVO item;
			if (_selectedIndex==adapter.getCount()-1) {
				item = new ItemVO();
				item.tag = MyListAdapter.ITEM_STORE_OTHER;
				adapter.addItem(_selectedIndex, item);
			} else {
				item = adapter.getItem(_selectedIndex);
			}
			item.title_real = title;	//标题名
			item.title_disp = item.title_real;
			item.data = url;		//网址
			if (brief.length()==0) {	//用标题名重定义之
				item.text = item.title_disp;
			} else {
				item.text = brief;	//简介，无需再编码
			}
			// The list is refreshed first, then every user-defined row is written back through
			// saveOtherStores.
			adapter.notifyDataSetChanged();
			//保存到全局共享中
			saveOtherStores(adapter);
		}
	}
	
	//所有用户自定义书店，save to global, shared variable
	private void saveOtherStores(MyListAdapter adapter) {
		// Writes every ITEM_STORE_OTHER row, in list order, as "url__title__brief" joined with
		// "||". This is the same format loadStores reads at startup, so the saved order is kept.
		StringBuilder sbuf = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			ItemVO item = adapter.getItem(i);
			if (item.tag == MyListAdapter.ITEM_STORE_OTHER) {	//itemTag等于其它书店?
				if (sbuf.length()>0) {
					sbuf.append("||");
				}
				sbuf.append(item.data)
					.append("__").append(item.title_disp)	//标题显示名
					.append("__").append(item.text);		//简介显示名
			}
		}
		MyApp appCtx = (MyApp)getApplicationContext();
		appCtx.setPreference("store_others", sbuf.toString());
		// The new string replaces the whole "store_others" preference, so a deleted row disappears
		// on the next load.
		appCtx.saveProps();
	}
    
    /**
     * Runs before each showing of DIALOG_STORE. onCreateDialog builds the view only once, so the
     * fields are reset or filled here from the row at _selectedIndex.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_STORE:
			//当长按对话框中项目时，通过_selectedIndex保存查询对象
			if (_selectedIndex>0) {
				MyListAdapter adapter = (MyListAdapter)_lvBookStore.getAdapter();
				ItemVO aItem = adapter.getItem(_selectedIndex);
	            EditText txtTitle = (EditText)dialog.findViewById(R.id.txtTitle);		//标题
	            EditText txtBrief = (EditText)dialog.findViewById(R.id.txtBrief);		//简介
	            EditText txtURL = (EditText)dialog.findViewById(R.id.txtURL);			//网址
	            CheckBox chkOPDS = (CheckBox)dialog.findViewById(R.id.chkOPDS);			//是否OPDS站
	            Button btnOK = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);	//确定按钮
	    		if (aItem.tag == MyListAdapter.ITEM_STORE_ADD) {	//添加自定义书店
	    			dialog.setTitle(_res.getString(R.string.store_add));
	    			txtTitle.setText("");
	    			txtBrief.setText("");
	    			txtURL.setText("");
	    			chkOPDS.setChecked(false);
	    			btnOK.setEnabled(true);		//无条件
	    		} else if (aItem.tag==MyListAdapter.ITEM_STORE_WEB || aItem.tag==MyListAdapter.ITEM_STORE_OTHER) {		//44既可点击又可编辑
	    			dialog.setTitle(_res.getString(R.string.store_edit));
	    			txtTitle.setText(aItem.title_disp);	//title_real
	    			txtBrief.setText(aItem.text);
					txtURL.setText(aItem.data.replace("opds://", "http://"));	//数据地址
	    			if (aItem.data.startsWith("opds:")) {
	    				chkOPDS.setChecked(true);
	    			} else {
	    				chkOPDS.setChecked(false);
	    			}
	    			if (aItem.tag==MyListAdapter.ITEM_STORE_OTHER) {		//用户自定义书店
	    				btnOK.setEnabled(true);
	    			} else {
	    				btnOK.setEnabled(false);
	    			}
				}
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	
	/**
	 * The OK handler saves only when both title and url are non-empty. Otherwise it returns
	 * without changing the list.
	 */
	@SuppressLint("InflateParams")
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog newDialog = null;
    	switch(id) {
    	//编辑自定义书店
		case DIALOG_STORE:
	    	final View vStore = LayoutInflater.from(this).inflate(R.layout.store_details, null);
			newDialog = new AlertDialog.Builder(BookstoreActivity.this)
				.setTitle(_res.getString(R.string.store_add))
				.setView(vStore)
				.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            EditText txtTitle = (EditText)vStore.findViewById(R.id.txtTitle);		//标题
					String title = txtTitle.getText().toString().trim();
					if (title.length()>0) {
			            EditText txtURL = (EditText)vStore.findViewById(R.id.txtURL);			//网址
			            CheckBox chkOPDS = (CheckBox)vStore.findViewById(R.id.chkOPDS);			//是否OPDS站
						String url = txtURL.getText().toString().trim();
						if (url.length()>0) {
							if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
								url = "http://"+url;
							}
							if (chkOPDS.isChecked()) {
								url = url.replace("http://", "opds://");
							}
				            EditText txtBrief = (EditText)vStore.findViewById(R.id.txtBrief);		//简介
							String brief = txtBrief.getText().toString().trim();
							// '|' and '_' are swapped out because saveOtherStores joins fields
							// with "__" and entries with "||". Left in a title or brief, they
							// would split the entry wrongly on reload.
							brief = brief.replace('|', '/').replace('_', '-');	//简单过滤掉这2个字符
							//保存的，暂时不encoding
							title = title.replace('|', '/').replace('_', '-');	//简单过滤掉这2个字符
							updateOtherStores(title, brief, url);
						}
					}
				}
			})
			.setNegativeButton(_res.getString(R.string.btn_cancel), null)
			.create();
    		break;
    	default:
    		newDialog = super.onCreateDialog(id);
    	}
    	return newDialog;
    }
    	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// _selectedIndex comes from the long-click listener, which returns false so that this menu
    	// still opens. Web rows get Edit only, and user-defined rows get Edit and Delete.
    	if (_selectedIndex>0) {
    		MyListAdapter adapter = (MyListAdapter)_lvBookStore.getAdapter();
	    	ItemVO aItem = adapter.getItem(_selectedIndex);
	    	if (aItem.tag == MyListAdapter.ITEM_STORE_WEB) {
				menu.setHeaderTitle(_res.getString(R.string.store_edit));
				menu.add(Menu.NONE, Menu.FIRST, 1, _res.getString(R.string.menu_edit));
			} else if (aItem.tag == MyListAdapter.ITEM_STORE_OTHER) {
				menu.setHeaderTitle(_res.getString(R.string.store_edit));
				menu.add(Menu.NONE, Menu.FIRST, 1, _res.getString(R.string.menu_edit));
				menu.add(Menu.NONE, Menu.FIRST+1, 2, _res.getString(R.string.menu_delete));
			}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
    	switch (item.getItemId()) {
    	case Menu.FIRST+0:
    		// Edit reuses the store dialog, which onPrepareDialog fills from the row at
    		// _selectedIndex.
    		showDialog(DIALOG_STORE);
    		break;
    	case Menu.FIRST+1:
    		//取得当前分类项信息
    		final MyListAdapter adapter = (MyListAdapter)_lvBookStore.getAdapter();
    		final ItemVO aItem = adapter.getItem(info.position);
        	Dialog dialog = new AlertDialog.Builder(BookstoreActivity.this)
				.setTitle(_res.getString(R.string.menu_delete))
				.setMessage(_res.getString(R.string.info_delstore, aItem.title_disp))	//显示名称
				.setPositiveButton(_res.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletion runs only after the user confirms. It removes the three
						// per-store login keys, named by the store's title_real, then the row
						// itself, and then saves the remaining user-defined stores.
						if (aItem.tag == MyListAdapter.ITEM_STORE_OTHER) {
							if (_selectedIndex>0) {
				    			MyListAdapter adapter = (MyListAdapter)_lvBookStore.getAdapter();
				    			ItemVO aItem = adapter.getItem(_selectedIndex);
								SharedPreferences prefs = MyApp.getSharedPreferences();
								Editor data = prefs.edit();
								//clear to initial (has 3 keys: userid/pwd/autosave)
								data.remove(aItem.title_real+"_userid");
								data.remove(aItem.title_real+"_pwd");
								data.remove(aItem.title_real+"_autosave");
								data.commit();
							}
							adapter.removeItem(_selectedIndex);
							adapter.notifyDataSetChanged();
							saveOtherStores(adapter);
						}
					}
				})
				.setNegativeButton(_res.getString(R.string.btn_cancel), null)
				.create();
			dialog.show();
    		break;
    	default:
    		handled = super.onContextItemSelected(item);
    	}
    	return handled;
    }
    
	//定时清除缓存的书店分类响应
	static class MyHandler extends Handler {
		/**
		 * Holds the activity so that a message can clear its cache. onDestroy removes any pending
		 * reset message.
		 */
		BookstoreActivity mActivity;
		
		MyHandler(BookstoreActivity act) {
			mActivity = act;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESET_CAT:
				// arg1 is the _responses slot. Clearing it makes the next tap on that store fetch
				// the shelf list again.
				mActivity._responses[msg.arg1] = null;
				break;
			}
		}
	}//end MyHandler......
	
	//后台请求书店的分类清单
	private class OpenStoreTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Copied from the execute arguments (list position, cache slot) so that onPostExecute can
		 * check the same row.
		 */
		private int position = 0;
		private int index = 0;
		
		@Override
		protected void onPreExecute() {
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also cancels the task.
					cancel(true);
				}
			};
			_progressDialog = ProgressDialog.show(BookstoreActivity.this, null, 
					_res.getString(R.string.info_receiving)+"...", true, true, cancelListener);
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			position = params[0];
			index = params[1];
			MyListAdapter adapter = (MyListAdapter)_lvBookStore.getAdapter();
			// The row is checked again in the background, so nothing is fetched if the list has
			// changed and this position no longer holds a closed store.
			if (position < adapter.getCount()) {
				ItemVO aItem = adapter.getItem(position);
				if (aItem.tag == MyListAdapter.ITEM_STORE_CLOSE) {
					//aItem.data = 书店ID+"_"+响应索引
					int p = aItem.data.indexOf('_');
					String storeID = aItem.data.substring(0, p);
					try {
						// The request is built from the store id in the row's data.
						String url = "/wisbook/delivery_m.jsp?act=_cat&room="+storeID;
						MyHttpClient httpClient = MyHttpClient.getInstance();
						_responses[index] = httpClient.get(url, _res);
						if (_responses[index]!=null) {
							result = _responses[index].getAttribute("result");
							// When the result attribute is not "OK", the text of the "msg"
							// element, converted from GBK, becomes the error shown to the user,
							// and the slot is emptied so nothing invalid stays cached.
							if (!result.equals("OK")) {
								result = AppUtils.toLocaleStr(XMLUtils.getSubElementText(_responses[index], "msg"), "GBK");
								_responses[index] = null;
							}
						}
					} catch (Exception e) {
						// The exception message becomes the result and is shown as an error. A
						// null result, meaning no response or no matching row, shows nothing.
						result = e.getMessage();
					}
				}
			}	//if
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed whether the request succeeded or failed.
			if (_progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
			if (result != null) {
				if (result.equals("OK")) {
					MyListAdapter adapter = (MyListAdapter)_lvBookStore.getAdapter();
					if (position < adapter.getCount()) {
						ItemVO aItem = adapter.getItem(position);
						if (aItem.tag == MyListAdapter.ITEM_STORE_CLOSE) {
								int p = aItem.data.indexOf('_');
								// The store is opened only if the row at this position is still
								// closed and still points at the same cache slot. Either way, the
								// cache expiry below is still scheduled.
								if (index == Integer.parseInt(aItem.data.substring(p+1))) {
									openStoreNode(adapter, position, aItem);
								}
						}
					}
					//定时失效，时延：0.5小时
					Message msg = Message.obtain();
					msg.what = MSG_RESET_CAT;
					msg.arg1 = index;
					// 30*60*1000 ms is 1,800,000 ms, or half an hour. After that, MyHandler clears
					// this slot.
					_handler.sendMessageDelayed(msg, 30*60*1000L);
				} else {
					AppUtils.showErrorDialog(BookstoreActivity.this, result);
				}
			}
		}
	}//end OpenStoreTask......
}
