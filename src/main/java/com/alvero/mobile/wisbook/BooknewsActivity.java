/*
 * Builds the tools-and-community tab. Tool rows come from the booktools string resource, and
 * channel rows come from XML cached in preferences or, failing that, from the channels.xml asset.
 * Clicks dispatch on row tag to the login or profile dialog, the notebook, the charset menu, help,
 * ChannelActivity, a market intent or launchMyBrowser. onResume calls updateChannels first;
 * updateLoginInfo, updateSMS and addUpgradeMsg then patch rows of the current adapter in place and
 * expect one to be set. _selectedItem carries a pending action from a click to the context menu or
 * to the next login refresh.
 */
package com.alvero.mobile.wisbook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alvero.mobile.wisbook.comm.ChannelActivity;
import com.alvero.mobile.wisbook.comm.NotebookActivity;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BooknewsActivity extends BaseActivity
{
	private ListView	_lvNewsGroup		= null;

	/**
	 * Records which action is pending. LANG makes the context menu list the charsets, LOGIN makes
	 * updateLoginInfo open DIALOG_PROFILE once logged in, and -1 means none.
	 */
	private int			_selectedItem		= -1;
	private final static int	SELECTED_ITEM_LANG	= 1;
	private final static int	SELECTED_ITEM_LOGIN	= 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mylist);

		_act = "news";

		_lvNewsGroup = (ListView) findViewById(R.id.listview1);
		_lvNewsGroup.setDividerHeight(1);
		_lvNewsGroup.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(_lvNewsGroup);

		// Returning true consumes the long press, so the list shows no context menu for it. The
		// charset menu appears only through showContextMenu from the "lang" tool.
		_lvNewsGroup.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				_selectedItem = -1;
				return true;
			}
		});

		_lvNewsGroup.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Every click clears any pending action before deciding on a new one.
				_selectedItem = -1;

				MyListAdapter adpNews = (MyListAdapter) parent.getAdapter();
				MyListAdapter.ItemVO aItem = adpNews.getItem(position);

				if (aItem.tag == MyListAdapter.ITEM_PROFILE)
				{
					MyApp aApp = (MyApp) getApplicationContext();
					if (aApp.u_id == null)
					{
						_selectedItem = SELECTED_ITEM_LOGIN;
						// The login dialog opens only when no login task exists or the last one
						// has finished. Otherwise setAutorun(false) is called on the running task
						// and a toast is shown.
						if (BaseActivity._loginTask == null
						    || (BaseActivity._loginTask.getStatus() == AsyncTask.Status.FINISHED))
							showDialog(DIALOG_LOGIN);
						else
						{
							_loginTask.setAutorun(false);
							Toast.makeText(BooknewsActivity.this,
							               _res.getString(R.string.info_logining),
							               Toast.LENGTH_SHORT)
							     .show();
						}
					}
					else
						showDialog(DIALOG_PROFILE);
				}
				else if (aItem.tag == MyListAdapter.ITEM_MISC_TOOL)
				{
					if (aItem.data.equals("note"))
					{
						Intent it = new Intent(BooknewsActivity.this, NotebookActivity.class);
						startActivity(it);
					}
					else if (aItem.data.equals("lang"))
					{
						_selectedItem = SELECTED_ITEM_LANG;
						// With LANG pending, onCreateContextMenu adds the two charset entries.
						parent.showContextMenu();
					}
					else if (aItem.data.equals("help"))
						AppUtils.showHelpDialog(BooknewsActivity.this);
				}
				else if (aItem.tag == MyListAdapter.ITEM_GROUP_LIGHT)
					return;
				else
				{
					// For channel rows title_real holds the isPub attribute. When it is "false", a
					// login is required and "{uid}" in the url is replaced by the GBK URL-encoded
					// user id. If encoding throws, the url stays unchanged.
					String url = aItem.data;
					if (aItem.title_real != null)
					{
						if (aItem.title_real.equals("false"))
						{
							MyApp aApp = (MyApp) getApplicationContext();
							if (aApp.u_id == null)
							{
								showDialog(DIALOG_LOGIN);
								return;
							}
							else
							{
								try
								{
									url = url.replace("{uid}", URLEncoder.encode(aApp.u_id, "GBK"));
								}
								catch (Exception e)
								{
									// Do nothing here.
								}
							}
						}
					}

					if (aItem.tag == MyListAdapter.ITEM_CHANNEL)
					{
						Intent it = new Intent(BooknewsActivity.this, ChannelActivity.class);
						it.putExtra("url", url);
						it.putExtra("style", aItem.text);
						it.putExtra("title", aItem.title_disp);
						startActivity(it);
					}
					else if (url.startsWith("market://"))
					{
						Uri u = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						startActivity(it);
					}
					else
						AppUtils.launchMyBrowser(url, BooknewsActivity.this);
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		updateChannels();
		updateLoginInfo();
		updateSMS();
		addUpgradeMsg();
	}

	/**
	 * Cached channels count as valid only when the stored "newsid" is at least this stamp.
	 */
	private long getChannelsStamp()
	{
		return AppUtils.getTimeStamp("2013-08-23 18:00");
	}

	/**
	 * A missing or empty "newsid" makes the cache invalid.
	 */
	private boolean isChannelsValid()
	{
		long cutoff = getChannelsStamp();

		SharedPreferences aPrefs = MyApp.getSharedPreferences();
		String s = aPrefs.getString("newsid", null);
		if (s != null)
		{
			if (s.length() > 0)
			{
				if (Long.parseLong(s) >= cutoff)
					return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds only when the cache is valid or no adapter exists yet. With an invalid cache and an
	 * existing adapter it leaves the list untouched.
	 */
	public void updateChannels()
	{
		if (isChannelsValid() || (_lvNewsGroup.getAdapter() == null))
		{
			String str = _res.getString(R.string.booktools);
			ArrayList<String> splits = new ArrayList<String>();
			// Each booktools part is "key=label": the key becomes data and the label the title.
			// For "note=Notes", data is "note", and the key "lgn" makes the profile row.
			AppUtils.split(str, "||", splits);

			ArrayList<MyListAdapter.ItemVO> list = new ArrayList<MyListAdapter.ItemVO>();
			int p;
			MyListAdapter.ItemVO aItem = new MyListAdapter.ItemVO();
			aItem.title_disp = _res.getString(R.string.misc_tool);
			aItem.tag = MyListAdapter.ITEM_GROUP_LIGHT;
			list.add(aItem);

			MyApp app = (MyApp) getApplicationContext();
			int i;
			for (i = 0; i < splits.size(); i++)
			{
				str = splits.get(i);
				p = str.indexOf('=');
				aItem = new MyListAdapter.ItemVO();
				aItem.title_real = str.substring(p + 1);
				aItem.title_disp = aItem.title_real;
				aItem.data = str.substring(0, p);
				if (aItem.data.equals("lgn"))
				{
					aItem.tag = MyListAdapter.ITEM_PROFILE;
					if (app.u_id == null)
						aItem.text = _res.getString(R.string.info_login_no);
					else
						aItem.text = _res.getString(R.string.info_login_yes);
				}
				else
					aItem.tag = MyListAdapter.ITEM_MISC_TOOL;

				list.add(aItem);
			}

			aItem = new MyListAdapter.ItemVO();
			aItem.title_disp = _res.getString(R.string.misc_comm);
			aItem.tag = MyListAdapter.ITEM_GROUP_LIGHT;
			list.add(aItem);

			Element aRoot = null;
			SharedPreferences aPrefs = MyApp.getSharedPreferences();
			// A cache that fails to parse is removed and "newsid" is set to "0". The asset
			// fallback below then runs because str is null.
			try
			{
				str = aPrefs.getString("channels", null);
				if ((str != null) && (str.length() > 0))
					aRoot = XMLUtils.parseXMLStr(str, "UTF-8");
			}
			catch (Exception e)
			{
				str = null;
				AppUtils.log(e.toString());
				SharedPreferences.Editor editor = aPrefs.edit();
				editor.remove("channels");
				editor.putString("newsid", "0");
				editor.commit();
			}

			// Fall back to the bundled channel list when none is cached.
			if ((str == null) || (str.length() == 0))
			{
				try
				{
					InputStream is = this.getAssets().open("channels.xml");
					try
					{
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						try
						{
							byte[] data = new byte[8 * 1024];
							int len;
							while ((len = is.read(data, 0, data.length)) != -1)
								os.write(data, 0, len);

							str = new String(os.toByteArray(), "UTF-8");
							// Drops anything before the XML declaration, such as a byte-order mark
							// at index 0.
							p = str.indexOf("<?xml");
							if (p > 0)
								str = str.substring(p);

							SharedPreferences.Editor editor = aPrefs.edit();
							editor.putString("channels", str);
							// Stores the stamp with the copy so that isChannelsValid passes on
							// later resumes.
							editor.putString("newsid", String.valueOf(getChannelsStamp()));
							editor.commit();
						}
						finally
						{
							os.close();
						}
					}
					finally
					{
						is.close();
					}

					aRoot = XMLUtils.parseXMLStr(str, "UTF-8");
				}
				catch (Exception e)
				{
					AppUtils.log(e.toString());
				}
			}

			if (aRoot != null)
			{
				NodeList links = aRoot.getElementsByTagName("link");
				if (links != null)
				{
					Element node;
					String localName = _res.getString(R.string.info_sms);
					for (i = 0; i < links.getLength(); i++)
					{
						node = (Element) links.item(i);
						aItem = new MyListAdapter.ItemVO();
						// Each later test overrides the tag: forum, then forum link when isPub is
						// "true", then channel when a style exists, then SMS when the name equals
						// info_sms.
						aItem.title_disp = AppUtils.toLocaleStr(node.getAttribute("name"), "GBK");
						aItem.title_real = node.getAttribute("isPub");
						aItem.data = node.getAttribute("url");
						aItem.tag = MyListAdapter.ITEM_FORUM;
						if ((aItem.title_real != null) && (aItem.title_real.equals("true")))
							aItem.tag = MyListAdapter.ITEM_FORUM_LINK;
						// A link with a style is an RSS channel, opened in ChannelActivity with that style.
						if (node.hasAttribute("style"))
						{
							aItem.text = node.getAttribute("style");
							aItem.tag = MyListAdapter.ITEM_CHANNEL;
						}
						if (aItem.title_disp.equals(localName))
						{
							// The SMS row shows the unread count only when it is above zero.
							if (app.u_sms > 0)
								aItem.text = String.valueOf(app.u_sms);
							aItem.tag = MyListAdapter.ITEM_SMS;
						}

						list.add(aItem);
					}
				}

				// Fill items to the last row of screen.
				MyListAdapter adpList = new MyListAdapter(this, list);
				adpList.setPaddingTop(MyApp.getPixelsFromDPs(2));
				adpList.setRowHeight(MyApp.getPixelsFromDPs(47));
				adpList.fillScreen(_res);
				// When neither the cache nor the asset parses, no adapter is set here.
				_lvNewsGroup.setAdapter(adpList);
			}
		}
	}

	/**
	 * Writes the current count into the first ITEM_SMS row and redraws it. Nothing changes when
	 * the count is zero or less.
	 */
	public void updateSMS()
	{
		MyApp app = (MyApp) getApplicationContext();
		if (app.u_sms <= 0)
			return;

		MyListAdapter adp = (MyListAdapter) _lvNewsGroup.getAdapter();
		MyListAdapter.ItemVO aItem;
		int cnt = adp.getCount();
		for (int i = 0; i < cnt; i++)
		{
			aItem = adp.getItem(i);
			if (aItem.tag == MyListAdapter.ITEM_SMS)
			{
				aItem.text = String.valueOf(app.u_sms);
				adp.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Runs only when logged in. It marks the first profile row as logged in, then opens
	 * DIALOG_PROFILE if a login from this screen is pending.
	 */
	public void updateLoginInfo()
	{
		MyApp app = (MyApp) getApplicationContext();
		if (app.u_id == null)
			return;

		MyListAdapter adp = (MyListAdapter) _lvNewsGroup.getAdapter();
		MyListAdapter.ItemVO aItem;
		int cnt = adp.getCount();
		for (int i = 0; i < cnt; i++)
		{
			aItem = adp.getItem(i);
			if (aItem.tag == MyListAdapter.ITEM_PROFILE)
			{
				aItem.text = _res.getString(R.string.info_login_yes);
				adp.notifyDataSetChanged();
				break;
			}
		}

		// Login was requested from this screen, so carry on to DIALOG_PROFILE.
		if (_selectedItem == SELECTED_ITEM_LOGIN)
		{
			_selectedItem = -1;
			showDialog(DIALOG_PROFILE);
		}
	}

	/**
	 * Finds the first row whose title starts with info_sms, walks back to the nearest label and
	 * inserts the upgrade row just below it. For rows [label, A, SMS] the result is [label,
	 * upgrade, A, SMS]. Meeting a row already titled with the message stops the walk, so repeated
	 * resumes add no duplicate.
	 */
	public void addUpgradeMsg()
	{
		MyApp app = (MyApp) getApplicationContext();
		if (app.upgrade_msg == null)
			return;

		MyListAdapter adp = (MyListAdapter) _lvNewsGroup.getAdapter();
		MyListAdapter.ItemVO aItem;
		int cnt = adp.getCount();
		int i;
		String localName = _res.getString(R.string.info_sms);
		int p = -1;
		for (i = 0; i < cnt; i++)
		{
			aItem = adp.getItem(i);
			if (aItem.title_disp.startsWith(localName))
			{
				p = i;
				break;
			}
		}

		if (p < 0)
			return;

		for (i = p - 1; i >= 0; i--)
		{
			aItem = adp.getItem(i);
			if (aItem.tag == MyListAdapter.ITEM_GROUP_LIGHT)
			{
				aItem = new MyListAdapter.ItemVO();
				aItem.title_disp = app.upgrade_msg;
				aItem.title_real = "true";
				aItem.data = "market://search?q=wisbook";
				aItem.tag = MyListAdapter.ITEM_SMS;
				adp.addItem(i + 1, aItem);
				adp.notifyDataSetChanged();
				break;
			}
			else if (aItem.title_disp.equals(app.upgrade_msg))
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Charset entries are added only for a pending LANG action. Otherwise the menu gets only
		// what the base class adds.
		if (_selectedItem == SELECTED_ITEM_LANG)
		{
			menu.setHeaderTitle(_res.getString(R.string.title_locale));

			menu.add(Menu.NONE, 1, 1, _res.getString(R.string.menu_gbk));
			menu.add(Menu.NONE, 2, 2, _res.getString(R.string.menu_big5));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean isDone = true;
		SharedPreferences aPrefs = MyApp.getSharedPreferences();
		// Ids 1 and 2 store "GBK" or "BIG5" under "charset" and then show the info_restart
		// message.
		switch (item.getItemId())
		{
			case 1:
			{
				SharedPreferences.Editor editor = aPrefs.edit();
				editor.putString("charset", "GBK");
				editor.commit();
				AppUtils.showErrorDialog(this, _res.getString(R.string.info_restart));
				break;
			}
			case 2:
			{
				SharedPreferences.Editor editor = aPrefs.edit();
				editor.putString("charset", "BIG5");
				editor.commit();
				AppUtils.showErrorDialog(this, _res.getString(R.string.info_restart));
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
