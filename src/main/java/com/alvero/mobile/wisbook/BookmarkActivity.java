/*
 * Shows the user's recent books and bookmarks in one list and opens a picked entry in a reader.
 * Each resume, updateMarkList builds a new adapter from MyApp.recents and MyApp.bookmarks. Each
 * entry there is a "data__title" string, which addMarksToList splits into rows tagged as local
 * PDF, local book or online book, placed under two label rows. A click goes through openBook,
 * which records the title with saveRecentClicks and then starts PDFActivity or ChapterActivity.
 * The context menu deletes an entry and rebuilds the list, and onAttachedToWindow shows an upgrade
 * note when the stored "version" preference differs from MyApp.VERSION.
 */
package com.alvero.mobile.wisbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.mobile.wisbook.book.ChapterActivity;
import com.alvero.mobile.wisbook.book.PDFActivity;

import java.util.ArrayList;
import java.util.List;

public class BookmarkActivity extends BaseActivity
{
	/**
	 * Replaced with a new adapter on every rebuild, so rows are never edited in place.
	 */
	private ListView	_lvMarks	= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mylist);

		_act = "mark";

		_lvMarks = (ListView) findViewById(R.id.listview1);
		_lvMarks.setDividerHeight(1);
		_lvMarks.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Registered so that a long press opens the delete menu built in onCreateContextMenu.
		registerForContextMenu(_lvMarks);
		_lvMarks.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				MyListAdapter.ItemVO aItem = (MyListAdapter.ItemVO) parent.getAdapter().getItem(position);
				// Rows with null data, such as the placeholder, and the tag-1 labels do nothing on click.
				if (aItem.data != null && aItem.tag != MyListAdapter.ITEM_GROUP_LIGHT)
					openBook(aItem);
			}
		});

		// With the "creating" extra, the upgrade runs first, and auto-login is tried only when
		// doUpgrade returns false.
		Intent aIt = getIntent();
		boolean isCreating = aIt.getBooleanExtra("creating", false);
		if (isCreating)
		{
			boolean isDone = MyTabActivity.doUpgrade(this);
			if (isDone == false)
				MyTabActivity.doAutoLogin(this);
		}

	}

	/**
	 * A title not yet in recentClicks is appended and saved. For a title already there, the
	 * bookmark is saved only when AppUtils.getItem finds no "__"+title entry in the bookmarks
	 * list.
	 */
	private void saveRecentClicks(String title, String bookmark)
	{
		MyApp app = (MyApp) getApplicationContext();
		int idx = app.recentClicks.indexOf(title);
		if (idx < 0)
		{
			app.recentClicks.add(title);
			app.saveRecentClicks();
		}
		else
		{
			String k = "__" + title;
			String str = AppUtils.getItem(k, app.bookmarks);
			if (str == null)
				app.saveBookmark(bookmark, title);
		}
	}

	/**
	 * The data string is "store_href", split at its first "_". For data "xy_12/34", store is "xy",
	 * href "12/34", bookid "12" and chapterid "34". For store "lc", the whole href is the chapter
	 * and title_real is the book id.
	 */
	private void openBook(MyListAdapter.ItemVO aItem)
	{
		int p = aItem.data.indexOf("_");
		String href = aItem.data.substring(p + 1);

		if (aItem.tag == MyListAdapter.ITEM_PDF_LOCAL)
		{
			// When checkPDFLib returns false, no reader is started and the click is not recorded.
			if (AppUtils.checkPDFLib(this))
			{
				String title = aItem.title_disp;
				saveRecentClicks(title, aItem.data);

				Intent it = new Intent(this, PDFActivity.class);
				it.putExtra("chapterID", href);
				it.putExtra("bookName", title);
				startActivity(it);
			}
		}
		else
		{
			String bookid = null;
			String chapterid = href;

			String store = aItem.data.substring(0, p);
			if (store.equals("lc") == false)
			{
				MyApp app = (MyApp) getApplicationContext();
				if (app.u_id == null)
				{
					// Not logged in: show DIALOG_LOGIN and open nothing.
					showDialog(DIALOG_LOGIN);
					return;
				}

				// An online href is split at its first "/" into the book id and the chapter id.
				p = href.indexOf("/");
				bookid = href.substring(0, p);
				chapterid = href.substring(p + 1);
			}
			else
				bookid = aItem.title_real;

			String title = aItem.title_disp;
			saveRecentClicks(title, aItem.data);

			Intent it = new Intent(this, ChapterActivity.class);
			it.putExtra("store", store);
			it.putExtra("id", chapterid);
			it.putExtra("bookID", bookid);
			it.putExtra("bookName", title);
			it.putExtra("title", title);
			startActivity(it);
		}
	}

	/**
	 * The inflated help view has no parent root, which is why the lint check is suppressed.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void onAttachedToWindow()
	{
		SharedPreferences aPrefs = MyApp.getSharedPreferences();
		String s = aPrefs.getString("version", null);
		if ((s == null) || (s.equals(MyApp.VERSION) == false))
		{
			// A null stored version is a first run, so no note is shown and the current version is
			// simply stored.
			if (s != null)
			{
				LayoutInflater factory = LayoutInflater.from(this);
				View vRoot = factory.inflate(R.layout.help, null);
				TextView aTV = (TextView) vRoot.findViewById(R.id.help_txt);
				String msg = _res.getString(R.string.upgrade_msg);
				// Html.fromHtml folds raw newlines into spaces, so line breaks must be turned into
				// <br> tags to survive.
				msg = msg.replace("\n", "<br>");
				aTV.setText(Html.fromHtml(msg));

				Dialog aHelpDlg = new AlertDialog.Builder(this)
				                                 .setTitle(_res.getString(R.string.upgrade_title))
				                                 .setIcon(R.drawable.wisbook)
				                                 .setView(vRoot)
				                                 .setNegativeButton(_res.getString(R.string.btn_close), null)
				                                 .create();

				aHelpDlg.show();

			}

			SharedPreferences.Editor editor = aPrefs.edit();
			editor.putString("version", MyApp.VERSION);
			editor.commit();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebuilt on every resume, so that marks added or removed in the reader screens show up
		// here.
		MyListAdapter adp = updateMarkList();
		_lvMarks.setAdapter(adp);

	}

	/**
	 * Performs the same rebuild as onResume, for callers that change the marks while this screen
	 * is visible.
	 */
	public void refreshList()
	{
		MyListAdapter adp = updateMarkList();
		_lvMarks.setAdapter(adp);
	}

	/**
	 * Each mark is split at its last "__" into data and title, and marks without "__" are skipped.
	 * For example, "lc/a.pdf*3__My Book" gives data "lc/a.pdf*3" and title "My Book"; the text
	 * before "*" ends in ".pdf", so the row is a local PDF. An empty list adds a single
	 * placeholder row whose data is null. A non-empty list whose marks all lack "__" adds no rows
	 * at all.
	 */
	private void addMarksToList(ArrayList<MyListAdapter.ItemVO> list, List<String> marks)
	{
		MyListAdapter.ItemVO aItem = null;
		String[] sPart = { null, null };
		int cnt = marks.size();
		if (cnt > 0)
		{
			int i, p;
			String tmpStr;
			for (i = 0; i < cnt; i++)
			{
				tmpStr = marks.get(i);
				// Splitting at the last "__" lets the data part contain "__" but not the title.
				p = tmpStr.lastIndexOf("__");
				if (p >= 0)
				{
					sPart[0] = tmpStr.substring(0, p);
					sPart[1] = tmpStr.substring(p + 2);

					aItem = new MyListAdapter.ItemVO();
					aItem.title_real = sPart[1];
					aItem.title_disp = aItem.title_real;
					aItem.data = sPart[0];
					if (aItem.data.startsWith("lc"))
					{
						tmpStr = aItem.data;
						// Anything from the first "*" onward is ignored when testing for the
						// ".pdf" extension.
						p = tmpStr.indexOf("*");
						if (p > 0)
							tmpStr = tmpStr.substring(0, p);

						if (tmpStr.toLowerCase().endsWith(".pdf"))
							aItem.tag = MyListAdapter.ITEM_PDF_LOCAL;
						else
							aItem.tag = MyListAdapter.ITEM_BOOK_LOCAL;
					}
					else
						aItem.tag = MyListAdapter.ITEM_BOOK_ONLINE;

					list.add(aItem);
				}
			}
		}
		else
		{
			aItem = new MyListAdapter.ItemVO();
			aItem.title_real = _res.getString(R.string.info_none);
			aItem.title_disp = aItem.title_real;
			aItem.tag = MyListAdapter.ITEM_BOOK_NONE;
			list.add(aItem);
		}
	}

	/**
	 * Rows come in this order: Recents label, recent entries, Bookmarks label, bookmark entries.
	 * The labels carry non-null data but tag ITEM_GROUP_LIGHT, which the click handler skips.
	 */
	private MyListAdapter updateMarkList()
	{
		ArrayList<MyListAdapter.ItemVO> list = new ArrayList<MyListAdapter.ItemVO>();
		MyListAdapter.ItemVO aItem = null;

		// Add "Recents" label item.
		aItem = new MyListAdapter.ItemVO();
		aItem.title_real = _res.getString(R.string.lbl_recents);
		aItem.title_disp = aItem.title_real;
		aItem.data = "label_recent";
		aItem.tag = MyListAdapter.ITEM_GROUP_LIGHT;
		list.add(aItem);

		MyApp app = (MyApp) getApplicationContext();
		addMarksToList(list, app.recents);

		// Add "Bookmarks" label item.
		aItem = new MyListAdapter.ItemVO();
		aItem.title_real = _res.getString(R.string.lbl_bookmarks);
		aItem.title_disp = aItem.title_real;
		aItem.data = "label_bookmark";
		aItem.tag = MyListAdapter.ITEM_GROUP_LIGHT;
		list.add(aItem);
		addMarksToList(list, app.bookmarks);

		// Fill this list to the last row of screen.
		MyListAdapter listAdp = new MyListAdapter(this, list);
		listAdp.setPaddingTop(MyApp.getPixelsFromDPs(2));
		listAdp.setThumbPadding();
		listAdp.setRowHeight(MyApp.getPixelsFromDPs(47));
		listAdp.fillScreen(_res);

		return listAdp;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(_res.getString(R.string.clean_marks));

		// Item id 1 is the id that onContextItemSelected handles as delete.
		menu.add(Menu.NONE, 1, 1, _res.getString(R.string.menu_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean isDone = true;
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case 1:
			{
				ListAdapter adp = _lvMarks.getAdapter();
				// aInfo.position indexes the adapter in use when the menu opened, which is the one
				// being read here.
				MyListAdapter.ItemVO aItem = (MyListAdapter.ItemVO) adp.getItem(aInfo.position);
				if (aItem.data != null)
				{
					MyApp aApp = (MyApp) getApplicationContext();
					// The entry is removed by its "__"+title key from both lists before saving.
					// Data not starting with "lc" also sets isOnlineModified.
					AppUtils.removeItem("__" + aItem.title_real, aApp.recents);
					AppUtils.removeItem("__" + aItem.title_real, aApp.bookmarks);
					aApp.saveBookmarks();
					if (aItem.data.startsWith("lc") == false)
						aApp.isOnlineModified = true;

					adp = updateMarkList();
					_lvMarks.setAdapter(adp);

					// The list is rebuilt first, and only then is the title dropped from
					// recentClicks and saved.
					aApp.recentClicks.remove(aItem.title_real);
					aApp.saveRecentClicks();
				}
				break;
			}
			default:
			{
				isDone = super.onContextItemSelected(item);
				break;
			}
		}

		return isDone;
	}
}
