/*
 * Shows a store shelf as a table of categories that expand into their books, built from an XML
 * reply fetched from the server. onCreate splits the incoming id into store and shelf, then starts
 * OpenCatTask, which posts the request off the UI thread and keeps the parsed reply in _response.
 * On success, showResult and updateCatList turn that reply into one row per category. Tapping a
 * category toggles it through openCatNode or closeCatNode, which read books from the same
 * _response, and tapping a book starts BookActivity once a user is logged in. The store "my" uses
 * its own reply layout, a manage button and an empty-library message.
 */
package com.alvero.mobile.wisbook.store;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.MyTableLayout;
import com.alvero.mobile.wisbook.MyTableLayout.ItemVO;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.book.BookActivity;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CategoryActivity extends BaseActivity
{
	/**
	 * Table of category rows that open in place to show their books; its rows are rebuilt by
	 * updateCatList.
	 */
	private MyTableLayout _lvCategory = null;
	private String _storeID = null;
	private String _shelfID = null;
	/**
	 * Parsed server reply, written by OpenCatTask and read by showResult, updateCatList and
	 * openCatNode; it stays null unless a reply with result OK arrived.
	 */
	private Element _response = null;
	private AdView _vAd = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.category);
    	_act = "category";

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
		View vMenu = findViewById(R.id.btnMenu);
		vMenu.setVisibility(View.VISIBLE);
		vMenu.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent it = new Intent(CategoryActivity.this, WebSearchActivity.class);
				it.putExtra("isMyLib", true);
				startActivity(it);
			}
		});
		
		ScrollView root = (ScrollView)findViewById(R.id.root);
		_lvCategory = new MyTableLayout(this);
		_lvCategory.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		_lvCategory.setItemClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Each row's tag holds its ItemVO, whose tag field marks a closed category, an
				// open one or a book, so this one listener either toggles the row or opens the
				// book.
				ItemVO aItem = (ItemVO)v.getTag();
				if(aItem.tag == MyTableLayout.ITEM_CAT_CLOSE)
				{
					openCatNode(v, aItem);
				}
				else if(aItem.tag == MyTableLayout.ITEM_CAT_OPEN)
				{
					closeCatNode(v, aItem);
				}
				else if(aItem.tag == MyTableLayout.ITEM_BOOK_STORE)
				{
					openBook(aItem);
				}
			}
		});

		root.addView(_lvCategory);

		Intent it = getIntent();
		_storeID = it.getStringExtra("id");
		
		// The id extra is store and shelf joined at the first underscore and must contain one,
		// e.g. "2w_15" gives store "2w" and shelf "15".
		int p = _storeID.indexOf('_');
		_shelfID = _storeID.substring(p+1);
		_storeID = _storeID.substring(0, p);
		TextView tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setText(it.getStringExtra("title"));
		
		// Only the personal library "my" shows the manage button, which opens the management page
		// through AppUtils.launchMyBrowser.
		if(_storeID.equals("my"))
		{
			Button btnManage = (Button)findViewById(R.id.btnManage);
			((View)btnManage.getParent()).setVisibility(View.VISIBLE);
			btnManage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String url = "http://" + MyApp.web_host + "/wisbook/books_my.jsp?act=man";
					AppUtils.launchMyBrowser(url, CategoryActivity.this);
				}
			});
		}
		// The table stays empty until the task succeeds and onPostExecute calls showResult.
		new OpenCatTask().execute((String[])null);
		
		MyApp appCtx = (MyApp)getApplicationContext();
		_vAd = appCtx.showAdMob(this);
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		if(_vAd != null)
			_vAd.resume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		if(_vAd != null)
			_vAd.pause();
	}

	@Override 
	public void onDestroy()
	{
		if (_vAd != null)
		{
			_vAd.removeAllViews();
			_vAd.destroy();
		}
		super.onDestroy();
	}
	private void openBook(ItemVO aItem)
	{
		MyApp appCtx = (MyApp)getApplicationContext();
		if(appCtx.u_id == null)
		{
			// Not logged in yet
			showDialog(DIALOG_LOGIN);
		}
		else
		{
			appCtx.chapterIndex = -1;
			Intent it = new Intent(this, BookActivity.class);
			it.putExtra("store", _storeID);
			it.putExtra("bookName", aItem.title_disp);
			// bookID is the row's data, which for the "2w" store already carries the category
			// prefix built in openCatNode.
			it.putExtra("bookID", aItem.data);
			startActivity(it);
		}
	}

	private void showResult()
	{
		// For "my", a reply with no book elements shows the upload hint, formatted with the web
		// host, and leaves the table unbuilt.
		if(_storeID.equals("my"))
		{
			NodeList books = _response.getElementsByTagName("book");
			if(books == null || books.getLength() == 0)
			{
		        String msg = _res.getString(R.string.info_upload, MyApp.web_host);
				AppUtils.showError(this, msg);
				return;
			}
		}
		updateCatList();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilds the rows so the column count follows the new screen width, e.g. after a
		// rotation.
		updateCatList();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean ret = true;
		switch(event.getKeyCode())
		{
			// The search key opens the library search and is consumed here instead of being passed
			// to super.
			case KeyEvent.KEYCODE_SEARCH:
			{
				Intent it = new Intent(this, WebSearchActivity.class);
				it.putExtra("isMyLib", true);
				startActivity(it);
				break;
			}
			default:
				ret = super.dispatchKeyEvent(event);
				break;
		}
		return ret;
	}
	
	private void updateCatList()
	{
		if(_response != null)
		{
			// Columns follow the width in dp: above 800 gives 3, above 500 gives 2, anything else
			// 1, so a 600 dp screen shows two columns.
			Display d = getWindowManager().getDefaultDisplay();
			int w = MyApp.getDPsFromPixels(d.getWidth());
			if(w > 800)
				_lvCategory.setColumns(3);
			else if(w > 500)
				_lvCategory.setColumns(2);
			else
				_lvCategory.setColumns(1);
			
			ArrayList<ItemVO> items = new ArrayList<ItemVO>();
			if(_storeID.equals("my"))
			{
				Element elem = XMLUtils.getSubElement(_response, "cats");
				
				if(elem != null)
				{
					// For "my" the categories come as one space-separated text; empty tokens from
					// repeated spaces are skipped, and an empty text splits into a single empty
					// token, so the table ends up with no rows.
					String[] cats = XMLUtils.getElementText(elem).split(" ");
					int count = cats.length;
					
					if(count > 0)
					{
						for(int i=0; i<count; i++)
						{
							if(cats[i].length() == 0)
								continue;

							ItemVO item = new ItemVO();
							item.data = cats[i];
							item.title_real = cats[i];
							item.title_disp = item.title_real;
							item.tag = MyTableLayout.ITEM_CAT_CLOSE;
							items.add(item);
						}
					}
					else
						AppUtils.showError(this, _res.getString(R.string.error_emptycat));
				}
				else
					AppUtils.showError(this, _res.getString(R.string.error_emptycat));
			}
			else
			{
				// Other stores list cat elements; categories holding no book are left out, and
				// each row's key is the id attribute or, when it is absent, the name, the same key
				// openCatNode matches.
				NodeList cats = _response.getElementsByTagName("cat");
				if(cats != null)
				{
					int count = cats.getLength();
					if(count > 0)
					{
						for(int i=0; i<count; i++)
						{
							Element cat = (Element)cats.item(i);
							NodeList books = cat.getElementsByTagName("book");
							if(books == null || books.getLength() == 0)
								continue;
							ItemVO item = new ItemVO();
							item.title_real = cat.getAttribute("name");
							// Only the shown title goes through toLocaleStr with GBK; title_real
							// keeps the name as received.
							item.title_disp = AppUtils.toLocaleStr(item.title_real, "GBK");
							if(cat.hasAttribute("id"))
								item.data = cat.getAttribute("id");
							else
								item.data = item.title_real;
							item.tag = MyTableLayout.ITEM_CAT_CLOSE;
							items.add(item);
						}
					}
					else
						AppUtils.showError(this, _res.getString(R.string.error_emptycat));
				}
				else
					AppUtils.showError(this, _res.getString(R.string.error_emptycat));
			}
			_lvCategory.setItems(items);
		}
	}
	private void openCatNode(View vItem, ItemVO aItem)
	{
		if(_storeID.equals("my"))
		{
			// In "my" all books sit flat in the reply and are matched to the category name by
			// their cat attribute; the row is opened whenever the reply holds any book, even if
			// none matches.
			NodeList books = _response.getElementsByTagName("book");
			if(books != null)
			{
				int count = books.getLength();
				if(count > 0)
				{
					ArrayList<ItemVO> items = new ArrayList<ItemVO>();
					for(int i=0; i<count; i++)
					{
						Element book = (Element)books.item(i);
						if(book.getAttribute("cat").equals(aItem.data))
						{
							ItemVO item = new ItemVO();
							item.data = book.getAttribute("id");
							item.title_real = XMLUtils.getElementText(book);
							item.title_disp = item.title_real;
							item.tag = MyTableLayout.ITEM_BOOK_STORE;
							
							items.add(item);
						}
					}
					_lvCategory.openItem(vItem, items);
				}
			}
		}
		else
		{
			NodeList cats = _response.getElementsByTagName("cat");
			if(cats != null)
			{
				int count = cats.getLength();
				for(int i=0; i<count; i++)
				{
					Element cat = (Element)cats.item(i);
					String catID;
					
					if(cat.hasAttribute("id"))
						catID = cat.getAttribute("id");
					else
						catID = cat.getAttribute("name");
					if(catID.equals(aItem.data))
					{
						NodeList books = cat.getElementsByTagName("book");
						if(books != null)
						{
							count = books.getLength();
							if(count > 0)
							{
								ArrayList<ItemVO> items = new ArrayList<ItemVO>();
								for(int k=0; k<count; k++)
								{
									Element book = (Element)books.item(k);
									ItemVO item = new ItemVO();
									// For the "2w" store the book key also carries its category,
									// e.g. category "7" and book "42" give "7_42".
									if(_storeID.equals("2w"))
										item.data = aItem.data + "_" + book.getAttribute("id");
									else
										item.data = book.getAttribute("id");
									item.title_real = XMLUtils.getElementText(book);
									item.title_disp = AppUtils.toLocaleStr(item.title_real, "GBK");
									item.tag = MyTableLayout.ITEM_BOOK_STORE;
									items.add(item);
								}
								_lvCategory.openItem(vItem, items);
							}
						}
						// count now holds the book total instead of the category total, so the
						// loop must stop here; only the first matching category is opened.
						break;
					}
				}
			}
		}
		// The row is marked open and its icon updated even when no books were added, so the next
		// tap goes to closeCatNode.
		aItem.tag = MyTableLayout.ITEM_CAT_OPEN;
		_lvCategory.updateItemIcon(vItem, aItem);
	}
	private void closeCatNode(View vItem, ItemVO aItem)
	{
		_lvCategory.closeItem(vItem);
		aItem.tag = MyTableLayout.ITEM_CAT_CLOSE;
		_lvCategory.updateItemIcon(vItem, aItem);
	}
	
	private class OpenCatTask extends AsyncTask<String, Integer, String>
	{
		protected void onPreExecute()
		{
			OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the request and closes the activity.
					cancel(true);
					CategoryActivity.this.finish();
				}
			};
			_progressDialog = ProgressDialog.show(CategoryActivity.this, null, _res.getString(R.string.info_receiving) + "...", true, true, cancelListener);
		}
		
		protected String doInBackground(String... values)
		{
			String result = null;
			try
			{
				String url = "/wisbook/delivery_m.jsp";
				ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("act", "_bks"));
				nameValuePairs.add(new BasicNameValuePair("room", _storeID));
				// The shelf id is sent for every store except "my".
				if(!_storeID.equals("my"))
					nameValuePairs.add(new BasicNameValuePair("sid", _shelfID));
				
				MyHttpClient httpClient = MyHttpClient.getInstance();
				// _response is set here on the worker thread and read on the UI thread only from
				// onPostExecute onward.
				_response = httpClient.post(url, nameValuePairs, _res);
				
				if(_response != null)
				{
					result = _response.getAttribute("result");
					// A missing result attribute reads as an empty string and counts as a failure;
					// the reply's msg text then becomes the result, and _response is cleared so
					// that no list is built from it.
					if(!result.equals("OK"))
					{
						result = AppUtils.toLocaleStr(XMLUtils.getSubElementText(_response, "msg"), "GBK");
						_response = null;
					}
				}
			} 
			catch(Exception e)
			{
				// Exceptions are reported through their message, or their name when it is null. A
				// null response leads to no dialog in onPostExecute.
				result = (e.getMessage() != null) ? e.getMessage() : e.toString();
			}
			return result;
		}

		protected void onPostExecute(String result) 
		{
			_progressDialog.dismiss();
			if(result != null)
			{
				// Only the literal OK builds the list; any other text, whether a server message or
				// an exception's text, is shown as an error.
				if(result.equals("OK"))
				{
					showResult();
				}
				else
				{
					AppUtils.showError(CategoryActivity.this, result);
				}
			}
		}	
	}
}
