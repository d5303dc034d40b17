/*
 * Holds the reader's process-wide state and settings: display density tuning, the text charset and
 * locale, preferences, the current book's chapter list, recent books, bookmarks, usage counters
 * and banner ads. onCreate must run first, because it sets the static preferences and resources
 * that the other methods use; initApp then picks the charset, loads the properties file from
 * external storage and reloads the stored lists. Preferences are written to SharedPreferences and
 * mirrored into that properties file, and reads fall back to the file when SharedPreferences has
 * no value. The getChaptersFrom methods each rebuild the shared chapters list from a different
 * source, and getNextSameChapter reads it. Recents, bookmarks and stats are stored as strings
 * joined with "||", and non-local bookmarks are also posted to the server on a background thread.
 */
package com.alvero.mobile.wisbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.artifex.mupdf.OutlineItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.book.BookLoad;
import com.alvero.mobile.wisbook.store.DownloadManager;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyApp extends Application {

	public final static String VERSION = "4.7";
	
	/**
	 * Prefix for bookmarks of local books; saveRecent tests for "lc_", and getBookmarkParams
	 * leaves out any entry starting with "lc".
	 */
	public final static String BOOK_LOCAL = "lc";
	/**
	 * Chapter type values stored under "type": "sec" marks a top-level entry that has children,
	 * "com" an ordinary entry, and "par" a third-level entry.
	 */
	public final static String CHAPTER_SECTION = "sec";
	public final static String CHAPTER_COMMON = "com";
	public final static String CHAPTER_PART = "par";

	/**
	 * Replaced by initApp from the saved preference or the device locale, and it decides which
	 * Chinese locale the resources use.
	 */
	public static String CHARSET = "GBK"; // GBK or BIG5
	public static String web_src = "http://www.publisher.example/wisbook/";

	/**
	 * Replaced in initApp by the "web_host" preference when that value is not blank.
	 */
	public static String web_host = "www.bookhost.example";
	public static String loginID = null;
	public static File bookDir = null;

	/**
	 * Set in onCreate after any forced density has been applied, so pixel conversions follow the
	 * soft scale.
	 */
	public static float scale = 1f;
	public static int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
	/**
	 * Greater than 1 when a low-density large screen is made to render at density 1.5;
	 * onConfigurationChanged checks it again later.
	 */
	public static float softScale = 1f;
	public static int title_height = 0;
	/**
	 * Set in onCreate when the shorter screen side is more than 702 pixels; it chooses the banner
	 * size in createAdView.
	 */
	public static boolean is_tablet = false;
	/**
	 * Chosen in onCreate by density and appended to a book folder path to locate that book's cover
	 * thumbnail.
	 */
	public static String cover_file = null;
	
	/**
	 * Assigned only in onCreate, so it is null before the application is created.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Creates the books folder on first use. If a plain file already sits at that path, it is
	 * deleted and the folder is made in its place. The result of mkdirs is not checked.
	 */
	public static File getBookDir() {
		if (bookDir == null) {
			bookDir = new File(AppUtils.getSdcardPath() + "/wisbook/books");
			if (!bookDir.exists()) {
				bookDir.mkdirs();
			} else if (bookDir.isFile()) {
				bookDir.delete();
				bookDir.mkdirs();
			}
		}
		return bookDir;
	}

	/**
	 * Set by saveRecent for non-local books; cleared after the server accepts the bookmarks, or by
	 * clearData.
	 */
	public boolean isOnlineModified = false;

	/**
	 * Set here only by getChaptersFromPDF, to the outline entry that holds the current page.
	 */
	public int chapterIndex = -1;
	public String book_credits = null;
	public String book_lang = null;
	public String book_reviews = null;
	public String book_xml = null;
	public CharSequence chapter_content = null;
	/**
	 * cleanTempImages recycles these bitmaps and then sets the field to null, so a new map has to
	 * be assigned before it is used again.
	 */
	public Map<String, Drawable> temp_images = null;
	/**
	 * Entries have the form "<bookmark>__<bookName>", newest first, and saveRecent keeps at most
	 * 6. The list is synchronized because saveOnlineBookmarks reads it on a worker thread.
	 */
	public List<String> recents = Collections
			.synchronizedList(new ArrayList<String>());
	/**
	 * Same entry form as recents; saveBookmark keeps at most 10, newest first.
	 */
	public List<String> bookmarks = Collections
			.synchronizedList(new ArrayList<String>());
	/**
	 * Bare book names; saveRecentClicks drops any name that no longer appears in recents.
	 */
	public ArrayList<String> recentClicks = new ArrayList<String>();
	public String book_id = null; // {room}_{book_id}
	public String book_path = null; // url of the folder in the store

	/**
	 * Each map holds the keys "title", "id" and "type". Every getChaptersFrom method clears the
	 * list and fills it again.
	 */
	public List<HashMap<String, String>> chapters = Collections
			.synchronizedList(new ArrayList<HashMap<String, String>>());

	/**
	 * Entries have the form "<count>__<hostname>". They are kept in memory and written to
	 * preferences only by clearData.
	 */
	public List<String> stats = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Mirror of the string preferences; it is read from and written to wisbook.props on external
	 * storage.
	 */
	private Properties props = new Properties();
	
	/**
	 * Parsed root of the searches XML, cached by getSearchConfig.
	 */
	private Element searches = null;

	public String u_id = null;
	public String u_pwd = null;
	public long u_ltime = 0;
	public String u_createTime = null;
	public String u_updateTime = null;
	public String u_consume = null;
	public int u_credits = 0;
	public int u_spent = 0;
	public int u_sms = 0;
	public String u_style = null;
	
	/**
	 * Read in onCreate; isAdLocalDisabled measures elapsed time from this value.
	 */
	public long ad_ltime = 0;
	
	public String upgrade_msg = null;
	public boolean tmp_msg_found = false;
	public boolean tmp_bookroom_changed = false;
	public boolean tmp_book_popup = false;
	public boolean tmp_bookroom_showing = false;
	public String tmp_action_data = null;
	public BookroomActivity act_bookroom = null;
	public HashMap<String, String> credentials = null;
	
	private Resources _res = null;
	private DownloadManager _dlManager = null;
	
	
	/**
	 * Called by the system and also by initApp when it switches locale. When soft scaling is on
	 * but the metrics report a density below 1.5, the forced density is applied again before the
	 * configuration is pushed, so that pushing it keeps the soft scale.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig != null) {
			if (_res == null) 
				_res = getResources();
			
			DisplayMetrics metrics = _res.getDisplayMetrics();
			if (softScale > 1f && metrics.density < 1.5f)
				changeDensity(metrics);
			_res.updateConfiguration(newConfig, metrics);
		}
	}

	/**
	 * Rounds half up. With scale 1.5, 11 dp gives 16.5 + 0.5 = 17 pixels.
	 */
	public static int getPixelsFromDPs(int dps) {
		return (int) (dps * scale + 0.5f);
	}

	/**
	 * Subtracts half a pixel and then truncates, which reverses getPixelsFromDPs. With scale 1.5,
	 * 17 pixels gives 16.5 / 1.5 = 11 dp.
	 */
	public static int getDPsFromPixels(int pixels) {
		return (int) ((pixels - 0.5f) / scale);
	}

	@SuppressLint("InlinedApi") 
	@Override
	public void onCreate() {
		super.onCreate();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		_res = getResources();
		DisplayMetrics metrics = _res.getDisplayMetrics();
		if (Math.min(metrics.widthPixels, metrics.heightPixels) > 702)
			is_tablet = true;
		
		// Below high density, a screen whose longer side is over 600 dp gets a soft scale. For a
		// 1024x600 screen at density 1.0, 1024 > 600, so softScale = 1.5 / 1.0 = 1.5.
		if (metrics.densityDpi < DisplayMetrics.DENSITY_HIGH && Math.max(metrics.widthPixels, metrics.heightPixels) > 600*metrics.density) {
			softScale = 1.5f / metrics.density;
		}
		
		// The metrics are forced before scale and densityDpi are read below, so both take the
		// values 1.5 and DENSITY_HIGH.
		if (softScale > 1f) {
			changeDensity(metrics);
			_res.updateConfiguration(_res.getConfiguration(), metrics);
		}
		
		scale = metrics.density;
		densityDpi = metrics.densityDpi;
		if (densityDpi >= DisplayMetrics.DENSITY_HIGH)
			cover_file = "/wisbook_3_cover_h.png";
		else
			cover_file = "/wisbook_3_cover_m.png";

		ad_ltime = prefs.getLong("ad_ltime", 0);
	}
	
	/**
	 * Changes the given metrics object in place so that every density field matches high density
	 * (1.5, 240 dpi).
	 */
	public static void changeDensity(DisplayMetrics metrics) {
		metrics.density = 1.5f;
		metrics.scaledDensity = metrics.density;
		metrics.densityDpi = DisplayMetrics.DENSITY_HIGH;
		metrics.xdpi = metrics.densityDpi;
		metrics.ydpi = metrics.densityDpi;
	}	
	
	public static SharedPreferences getSharedPreferences() {
		return prefs;
	}

	/**
	 * Returns the info_locale string only when no charset is saved and the device language is not
	 * Chinese; in every other case it returns null. A saved charset always wins. zh-CN and zh-SG
	 * map to GBK and any other Chinese locale maps to BIG5, and these choices are not saved. For a
	 * non-Chinese device the current CHARSET is kept and saved, so the next start takes the
	 * saved-charset path.
	 */
	public String initApp() {
		String result = null;
		String charset = prefs.getString("charset", null);
		if (charset != null && charset.length() > 0) {
			CHARSET = charset;
			if (charset.equals("GBK"))
				Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			else
				Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		} else {
			Locale loc = Locale.getDefault();
			String country = loc.getCountry();
			if (loc.getLanguage().equals("zh")) {
				if (country.equals("CN") || country.equals("SG"))
					CHARSET = "GBK";
				else
					CHARSET = "BIG5";
			} else {
				result = _res.getString(R.string.info_locale);
				Editor data = prefs.edit();
				data.putString("charset", CHARSET);
				data.commit();
			}
		}

		tmp_bookroom_changed = false;
		Configuration newConfig = _res.getConfiguration();
		if (CHARSET.equals("GBK")) {
			newConfig.locale = Locale.SIMPLIFIED_CHINESE;
		} else {
			newConfig.locale = Locale.TRADITIONAL_CHINESE;
		}
		// Pushes the chosen locale into the resources, so strings load in the script that matches
		// CHARSET.
		onConfigurationChanged(newConfig);

		getBookDir();

		// The properties file has to load before loadBookmarks, because getPreference falls back
		// to it.
		File f = new File(AppUtils.getSdcardPath() + "/wisbook/wisbook.props");
		if (f.exists()) {
			try {
				FileInputStream in = new FileInputStream(f);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				AppUtils.log(e.toString());
			}
		}

		loadBookmarks();
		loadStats();

		String host = getPreference("web_host");
		if (host != null && host.trim().length() > 0) {
			web_host = host;
		}

		return result;
	}
	
	/**
	 * True only while less than seven days have passed since ad_ltime. An ad_ltime in the future
	 * gives a negative difference, and an ad_ltime of 0 gives a very large one, so both return
	 * false.
	 */
	public boolean isAdLocalDisabled() {
		long stamp = System.currentTimeMillis() - ad_ltime;
		return stamp > 0 && stamp < ad_duration;
	}

	public String getWebStores() {
		String xmlStr = getSearchesXMLStr();
		if (xmlStr == null || xmlStr.length() <= 0)
			return null;
		else
			return AppUtils.getElementText("stores", xmlStr);
	}
	
	public String getOpdsStores() {
		String xmlStr = getSearchesXMLStr();
		if (xmlStr == null || xmlStr.length() <= 0)
			return null;
		else
			return AppUtils.getElementText("opds", xmlStr);
	}
	
	/**
	 * Any charset other than "GBK" returns the BIG5 host list.
	 */
	public String getSearchHosts(String charset) {
		String xmlStr = getSearchesXMLStr();
		if (xmlStr == null || xmlStr.length() <= 0)
			return null;
		
		if (charset.equals("GBK"))
			return AppUtils.getElementText("hosts_gbk", xmlStr);
		else
			return AppUtils.getElementText("hosts_big5", xmlStr);
	}
	
	/**
	 * A fixed cutoff stamp parsed from a built-in time string; a stored searchid below it makes
	 * the stored searches invalid.
	 */
	private long getSearchesStamp() {
		return AppUtils.getTimeStamp("2014-09-19 12:26");
	}
	
	/**
	 * A missing, empty or unparseable searchid counts as invalid, and so does the "0" that
	 * getSearchConfig writes after a parse failure.
	 */
	private boolean isSearchesValid() {
		long currentStamp = getSearchesStamp();
		String searchid = prefs.getString("searchid", null);
		if (searchid != null) {
			try {
				if (searchid.length() > 0 && Long.parseLong(searchid) >= currentStamp)
					return true;
			} catch (Exception e) {}
		}
		return false;
	}
	
	/**
	 * Uses the stored copy when it is valid and not empty. Otherwise it reads the bundled
	 * searches.xml asset in 8 KB chunks, decodes it as UTF-8 and drops anything before the XML
	 * declaration. Returns null if reading the asset fails.
	 */
	private String getSearchesXMLStr() {
		String xmlStr = null;
		if (isSearchesValid()) {
			xmlStr = prefs.getString("searches", null);
		}
		
		if (xmlStr == null || xmlStr.length() == 0) {
			try {
				InputStream is = getAssets().open("searches.xml");
				try {
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					try {
					    byte[] b = new byte[8192];
					    int c;
					    while ((c = is.read(b, 0, 8192)) != -1) {
					       bout.write(b, 0, c);
					    }
					    xmlStr = new String(bout.toByteArray(), "UTF-8");
					    int index = xmlStr.indexOf("<?xml");
					    if (index > 0)
					    	xmlStr = xmlStr.substring(index);
					} finally {
						bout.close();
					}
				} finally {
					is.close();
				}
			} catch (Exception e) {
				AppUtils.log(e.toString());
			}
		}
		
		return xmlStr;
	}

	/**
	 * Parses again whenever nothing is cached or the stored copy is valid. If parsing fails, the
	 * stored XML is removed and searchid is set to "0", so the next call falls back to the asset;
	 * the element cached earlier, if any, is still returned.
	 */
	public Element getSearchConfig() {
		if (searches == null || isSearchesValid()) {
			String xmlStr = getSearchesXMLStr();
			if (xmlStr != null && xmlStr.length() > 0) {
				try {
					searches = XMLUtils.parseXMLStr(xmlStr, "UTF-8");
				} catch (Exception e) {
					AppUtils.log(e.toString());
					Editor data = prefs.edit();
					data.remove("searches");
					data.putString("searchid", "0");
					data.commit();
				}
			}
		}
		
		return searches;
	}
	
	/**
	 * Requires temp_images to be non-null; cleanChapterData checks this before calling.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void cleanTempImages() {
		Iterator<Entry<String, Drawable>> iter = temp_images.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Entry<String, Drawable> aEntry = iter.next();
			Drawable d = aEntry.getValue();
			if (d != null && d instanceof BitmapDrawable) {
				Bitmap bm = ((BitmapDrawable) d).getBitmap();
				if (bm != null && !bm.isRecycled())
					bm.recycle();
			}
		}
		temp_images.clear();
		temp_images = null;
	}

	public void cleanChapterData() {
		chapter_content = null;
		if (temp_images != null)
			cleanTempImages();
	}

	/**
	 * Recents and bookmarks go through getPreference, so they can come from the properties file;
	 * recentClicks is read only from SharedPreferences.
	 */
	public void loadBookmarks() {
		recents.clear();
		String value = getPreference("recents");
		if (value != null)
			AppUtils.split(value, "||", recents);
		
		bookmarks.clear();
		value = getPreference("bookmarks");
		if (value != null)
			AppUtils.split(value, "||", bookmarks);

		recentClicks.clear();
		value = prefs.getString("recentClicks", null);
		if (value != null)
			AppUtils.split(value, "||", recentClicks);
	}

	private void loadStats() {
		stats.clear();
		String value = prefs.getString("stats", null);
		if (value != null)
			AppUtils.split(value, "||", stats);
	}

	/**
	 * Rewrites the whole properties file from props; failures are only logged.
	 */
	public void saveProps() {
		try {
			FileOutputStream out = new FileOutputStream(AppUtils.getSdcardPath()
					+ "/wisbook/wisbook.props");
			try {
				props.store(out, "Wisbook properties");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			AppUtils.log(e.toString());
		}
	}

	public String getProperty(String name) {
		return props.getProperty(name);
	}

	public void setProperty(String name, String value) {
		props.setProperty(name, value);
	}

	/**
	 * A value missing from SharedPreferences is taken from the properties loaded in initApp.
	 */
	public String getPreference(String name) {
		String value = prefs.getString(name, null);
		if (value == null)
			value = props.getProperty(name);
		return value;
	}

	/**
	 * Commits at once. The props copy reaches disk only when saveProps runs.
	 */
	public void setPreference(String name, String value) {
		Editor data = prefs.edit();
		data.putString(name, value);
		data.commit();
		props.setProperty(name, value);
	}

	/**
	 * Stages the value in the caller's Editor; the caller must commit it and call saveProps.
	 */
	public void setPreference(String name, String value, Editor data) {
		data.putString(name, value);
		props.setProperty(name, value);
	}

	public Editor beginPrefEditor() {
		return prefs.edit();
	}

	/**
	 * Formats u_ltime as yyyy-MM-dd using the default time zone.
	 */
	public String getServerDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(u_ltime);
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormatter.format(cal.getTime());
	}

	/**
	 * Looks at the next one or two chapter entries. If they share chapterID, meaning the same
	 * file, their titles are joined with a space. For index 3, if entries 4 and 5 both match, it
	 * returns "T4 T5". Entry 5 is checked only when entry 4 matched. Returns null when index is
	 * the last entry or the next entry differs.
	 */
	public String getNextSameChapter(int index, String chapterID) {
		String result = null;
		if (index < chapters.size() - 1) {
			HashMap<String, String> chapter = chapters.get(index + 1);
			String id = chapter.get("id");
			if (id.equals(chapterID)) {
				result = chapter.get("title");
				if (index < chapters.size() - 2) {
					HashMap<String, String> chapter1 = chapters.get(index + 2);
					String id1 = chapter1.get("id");
					if (id1.equals(chapterID)) {
						result += " " + chapter1.get("title");
					}
				}
			}
		}
		return result;
	}

	/*
	 * read chapters from data file
	 */
	public int getChaptersFromFile(File fBook, String[] currentID) {
		// Returns the position of the entry whose id equals currentID[0] and writes that entry's
		// title into currentID[1]; returns -1 if there is no match.
		int result = -1;
		chapters.clear();
		if (fBook.exists()) {
			String bookPath = fBook.getAbsolutePath();
			File ncxFile = new File(bookPath + "/toc.ncx");
			if (ncxFile.exists()) {
				try {
					Element root = AppUtils.loadXMLFileTrimNS(ncxFile);
					Element navMap = XMLUtils.getSubElement(root, "navMap");
					NodeList chapterList = navMap.getElementsByTagName("navPoint");
					if (chapterList != null && chapterList.getLength() > 0) {
						int index = 0;
						int count = chapterList.getLength();
						for (int i = 0; i < count; i++) {
							Element elem = (Element) chapterList.item(i);
							Element content = XMLUtils.getSubElement(elem,
									"content");
							String chapterID = content.getAttribute("src");

							String chapterType = CHAPTER_COMMON;
							Element parent = (Element) elem.getParentNode();
							// Entries nested two levels deep are dropped when their src has a '#'
							// after the last '.', that is, a fragment inside a file.
							// "ch1.xhtml#s2" has '#' at 9 and the last '.' at 3, so it is skipped.
							// Entries kept at that depth become parts; second-level entries stay
							// common.
							if (parent.getNodeName().equals("navPoint")) {
								if (parent.getParentNode().getNodeName()
										.equals("navPoint")) {
									int p = chapterID.indexOf('#');
									int p1 = chapterID.lastIndexOf('.');
									if (p >= 0 && p > p1)
										continue;
									else
										chapterType = CHAPTER_PART;
								}
							} else if (parent.getNodeName().equals("navMap")) {
								if (XMLUtils.hasSubElement(elem, "navPoint"))
									chapterType = CHAPTER_SECTION;
							}
							Element navLabel = XMLUtils
									.getSubElement(elem, "navLabel");
							String title = XMLUtils.getSubElementText(navLabel,
									"text");
							// The id is made absolute so it can match a currentID built from the
							// book path.
							chapterID = bookPath + "/" + chapterID;

							HashMap<String, String> item = new HashMap<String, String>();
							item.put("title", title);
							item.put("id", chapterID);
							item.put("type", chapterType);
							chapters.add(item);

							if (currentID != null && currentID[0] != null
									&& chapterID.equals(currentID[0])) {
								result = index;
								currentID[1] = title;
							}
							// index counts only the entries added, so after skips it still matches
							// the position in chapters.
							index++;
						}
					}
					String thumbFile = bookPath + cover_file;
					if (!(new File(thumbFile)).exists()) {
						BookLoad.createCoverThumb(bookPath);
					}
				} catch (Throwable e) {
					AppUtils.log(e.toString());
				}
			} else {
				// Without toc.ncx, each file in the folder with a text-like extension becomes one
				// chapter, and its title is the name without the extension ("01 Intro.txt" gives
				// "01 Intro"). The sort is by string, so "10" comes before "2".
				String[] chapterList = fBook.list();
				if (chapterList != null) {
					Arrays.sort(chapterList);
					int index = 0;
					int count = chapterList.length;
					for (int i = 0; i < count; i++) {
						String tmpStr = chapterList[i].toLowerCase();
						if (tmpStr.endsWith(".txt") || tmpStr.endsWith(".htm")
								|| tmpStr.endsWith(".html")
								|| tmpStr.endsWith(".xhtml")
								|| tmpStr.endsWith(".xml")
								|| tmpStr.endsWith(".wbk")
								|| tmpStr.endsWith(".wbh")) {
							String chapterID = bookPath + "/" + chapterList[i];
							int p = chapterList[i].lastIndexOf('.');
							String title = chapterList[i].substring(0, p);

							HashMap<String, String> item = new HashMap<String, String>();
							item.put("title", title);
							item.put("id", chapterID);
							item.put("type", CHAPTER_COMMON);
							chapters.add(item);

							if (currentID != null && currentID[0] != null
									&& chapterID.equals(currentID[0])) {
								result = index;
								currentID[1] = title;
							}
							index++;
						}
					}
				}
				String thumbFile = bookPath + cover_file;
				if (!(new File(thumbFile)).exists()) {
					BookLoad.createEmptyThumb(bookPath);
				}
			}
		}
		return result;
	}

	/*
	 * read chapters from the xml node
	 */
	public int getChaptersFromXML(String room, String bookID, Element bookNode,
			String[] currentID) {
		// Also sets book_id to "<room>_<bookID>" and book_path from the node's "path" child;
		// book_path is left null for room "2w" or a node with no children. Titles are converted
		// from GBK except in room "my".
		NodeList chapterList;
		int result = -1;

		chapters.clear();
		book_id = room + "_" + bookID;
		book_path = null;
		if (bookNode.hasChildNodes()) {
			if (!room.equals("2w"))
				book_path = XMLUtils.getSubElementText(bookNode, "path");

			if (bookNode.hasAttribute("format")
					&& bookNode.getAttribute("format").equals("E")) {
				chapterList = bookNode.getElementsByTagName("navPoint");
				if (chapterList != null && chapterList.getLength() > 0) {
					int index = 0;
					int count = chapterList.getLength();
					for (int i = 0; i < count; i++) {
						Element elem = (Element) chapterList.item(i);
						Element content = XMLUtils.getSubElement(elem, "content");
						String chapterID = content.getAttribute("src");

						String chapterType = CHAPTER_COMMON;
						Element parent = (Element) elem.getParentNode();
						if (parent.getNodeName().equals("navPoint")) {
							if (parent.getParentNode().getNodeName()
									.equals("navPoint")) {
								// Unlike the file version, a deep entry is skipped on any '#' in
								// its src.
								int p = chapterID.indexOf('#');
								if (p >= 0)
									continue;
								else
									chapterType = CHAPTER_PART;
							}
						} else if (parent.getNodeName().equals("book")) {
							if (XMLUtils.hasSubElement(elem, "navPoint"))
								chapterType = CHAPTER_SECTION;
						}
						Element navLabel = XMLUtils.getSubElement(elem, "navLabel");
						String title = XMLUtils.getSubElementText(navLabel, "text");
						if (!room.equals("my"))
							title = AppUtils.toLocaleStr(title, "GBK");

						HashMap<String, String> item = new HashMap<String, String>();
						item.put("title", title);
						item.put("id", chapterID);
						item.put("type", chapterType);
						chapters.add(item);

						if (currentID != null && currentID[0] != null
								&& chapterID.equals(currentID[0])) {
							result = index;
							currentID[1] = title;
						}
						index++;
					}
				}
			} else {
				// Non-"E" formats list "chapter" elements, using the "id" attribute or the text
				// itself as the id. Rooms "sh" and "my" strip the extension from the title. The
				// match uses i, which equals the list position because nothing is skipped here.
				chapterList = bookNode.getElementsByTagName("chapter");
				if (chapterList != null) {
					int count = chapterList.getLength();
					for (int i = 0; i < count; i++) {
						Element elem = (Element) chapterList.item(i);
						String title = XMLUtils.getElementText(elem);
						String chapterID;
						if (elem.hasAttribute("id")) {
							chapterID = elem.getAttribute("id");
						} else {
							chapterID = title;
						}

						if (room.equals("sh") || room.equals("my")) {
							int p = title.lastIndexOf('.');
							title = title.substring(0, p);
						}
						if (!room.equals("my"))
							title = AppUtils.toLocaleStr(title, "GBK");

						HashMap<String, String> item = new HashMap<String, String>();
						item.put("title", title);
						item.put("id", chapterID);
						item.put("type", CHAPTER_COMMON);
						chapters.add(item);

						if (currentID != null && currentID[0] != null
								&& chapterID.equals(currentID[0])) {
							result = i;
							currentID[1] = title;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * The first pass considers only levels 0 to 2. It finds the deepest of those levels and sets
	 * chapterIndex to the last entry whose 1-based page is not after pageNo. With pageNo 12 and
	 * 0-based pages 0, 9 and 19, that is entry 1. The second pass stores the 1-based page as the
	 * id. Section and part types are used only when level 2 appears; otherwise every entry is
	 * common. chapterIndex stays unchanged when outline is null.
	 */
	public void getChaptersFromPDF(OutlineItem[] outline, int pageNo) {
		chapters.clear();
		if (outline != null) {
			int count = outline.length; 
			int index = 0;
			int maxLevel = -1;
			chapterIndex = -1;

			for (int i = 0; i < count; i++) {
				if (outline[i].level < 3) {
					if (maxLevel < outline[i].level)
						maxLevel = outline[i].level;
					if (pageNo >= outline[i].page + 1)
						chapterIndex = index;
					index++;
				}
			}

	        for (int i = 0; i < count; i++) {
	        	if (outline[i].level > 2)
	        		continue;

	        	String chapterID = String.valueOf(outline[i].page + 1);
	        	String title = outline[i].title;
				String chapterType;
				if (maxLevel > 1) {
					if (outline[i].level == 0)
						chapterType = CHAPTER_SECTION;
					else if (outline[i].level == 1)
						chapterType = CHAPTER_COMMON;
					else 
						chapterType = CHAPTER_PART;
				} else {
					chapterType = CHAPTER_COMMON;
				}
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("title", title);
				item.put("id", chapterID);
				item.put("type", chapterType);
				chapters.add(item);
	        }
		}
	}

	/**
	 * If removeItem returns an earlier entry such as "4__host", its count is raised to give
	 * "5__host"; otherwise "1__host" is added. The updated entry always moves to the end of the
	 * list.
	 */
	public void saveStats(String hostname) {
		String key = "__" + hostname;
		String value = AppUtils.removeItem(key, stats);
		if (value == null) {
			value = "1" + key;
		} else {
			int p = value.indexOf("__");
			value = String.valueOf(Integer.parseInt(value.substring(0, p)) + 1);
			value += key;
		}
		stats.add(value);
	}

	/**
	 * Moves the book to the front of recents and drops the oldest entry beyond 6. If the book also
	 * has a bookmark whose position differs, that bookmark is updated and moved to the front as
	 * well. Both lists are committed and the properties file is saved. For non-local books this
	 * only sets isOnlineModified; it does not upload.
	 */
	public void saveRecent(String bookmark, String bookName) {
		String key = "__" + bookName;
		String value;

		AppUtils.removeItem(key, recents);
		recents.add(0, bookmark + key);
		if (recents.size() > 6)
			recents.remove(recents.size() - 1);

		Editor data = prefs.edit();

		value = AppUtils.getItem(key, bookmarks);
		if (value != null && !value.equals(bookmark + key)) {
			AppUtils.removeItem(key, bookmarks);
			bookmarks.add(0, bookmark + key);
			setBookmarks(data);
		}

		if (!bookmark.startsWith(BOOK_LOCAL + "_")) 
			isOnlineModified = true;

		setRecents(data);
		if (u_ltime > 0 && u_id != null)
			setPreference("ltime", String.valueOf(u_ltime), data);

		data.commit();
		saveProps();
	}

	/**
	 * Moves the entry to the front and drops the oldest beyond 10, then saves. Non-local bookmarks
	 * also start a background upload.
	 */
	public void saveBookmark(String bookmark, String bookName) {
		String key = "__" + bookName;
		AppUtils.removeItem(key, bookmarks);
		bookmarks.add(0, bookmark + key);
		if (bookmarks.size() > 10)
			bookmarks.remove(bookmarks.size() - 1);

		Editor data = prefs.edit();
		setBookmarks(data);

		if (u_ltime > 0 && u_id != null)
			setPreference("ltime", String.valueOf(u_ltime), data);

		data.commit();
		saveProps();

		if (!bookmark.startsWith(BOOK_LOCAL + "_")) {
			asynSaveBookmarks();
		}
	}

	/**
	 * Renames or moves a book in both lists, each at its old position. When toPath is null, the
	 * matching entries are removed and not replaced. Saves only if a list held the book.
	 */
	public void updateBookmark(String bookname, String toName, String fromPath, String toPath) {
		String key = "__" + bookname;
		boolean isDone = false;
		int index = AppUtils.getItemIndex(key, recents);
		String tmpStr;
		if (index >= 0) {
			tmpStr = AppUtils.removeItem(key, recents);
			if (toPath != null) {
				tmpStr = tmpStr.replace(fromPath, toPath);
				if (toName != null)
					tmpStr = tmpStr.replace(key, "__" + toName);
				recents.add(index, tmpStr);
			}
			isDone = true;
		}
		
		index = AppUtils.getItemIndex(key, bookmarks);
		if (index >= 0) {
			tmpStr = AppUtils.removeItem(key, bookmarks);
			if (toPath != null) {
				tmpStr = tmpStr.replace(fromPath, toPath);
				if (toName != null)
					tmpStr = tmpStr.replace(key, "__" + toName);
				bookmarks.add(index, tmpStr);
			}
			isDone = true;
		}
		
		if (isDone)
			saveBookmarks();
	}
	
	public void saveRecentClicks() {
		// Goes backwards so that removing an entry does not shift the entries not yet checked.
		for (int i = recentClicks.size() - 1; i >= 0; i--) {
			String bookName = recentClicks.get(i);
			if (AppUtils.getItem("__" + bookName, recents) == null) {
				recentClicks.remove(i);
			}
		}
		Editor data = prefs.edit();
		String value = AppUtils.join(recentClicks, "||");
		if (value.indexOf("||") == 0)
			value = value.substring(2);
		data.putString("recentClicks", value);
		data.commit();
	}

	/**
	 * Starts a new thread on every call; the upload runs off the calling thread.
	 */
	private void asynSaveBookmarks() {
		Thread thread = new Thread(saveBookmarksTask);
		thread.start();
	}

	private void setBookmarks(Editor data) {
		String value = AppUtils.join(bookmarks, "||");
		if (value.indexOf("||") == 0)
			value = value.substring(2);
		setPreference("bookmarks", value, data);
	}

	private void setRecents(Editor data) {
		String value = AppUtils.join(recents, "||");
		if (value.indexOf("||") == 0)
			value = value.substring(2);
		setPreference("recents", value, data);
	}

	public void saveBookmarks() {
		Editor data = prefs.edit();
		setBookmarks(data);
		setRecents(data);
		if (u_ltime > 0 && u_id != null)
			setPreference("ltime", String.valueOf(u_ltime), data);
		data.commit();
		saveProps();
	}

	/**
	 * Leaves out local entries and stops adding once the text is over 255 characters, so one entry
	 * can push it past that length. The recents string is built first but added after "bms".
	 */
	public void getBookmarkParams(ArrayList<BasicNameValuePair> nameValuePairs) {
		StringBuilder sbuf = new StringBuilder();
		int count = recents.size();
		for (int i = 0; i < count; i++) {
			if (recents.get(i).startsWith(BOOK_LOCAL))
				continue;
			if (sbuf.length() > 255)
				break;
			if (sbuf.length() > 0)
				sbuf.append("||");
			sbuf.append(recents.get(i));
		}
		String rec = sbuf.toString();
		if (rec.indexOf("||") == 0)
			rec = rec.substring(2);

		sbuf.setLength(0);
		count = bookmarks.size();
		for (int i = 0; i < count; i++) {
			if (bookmarks.get(i).startsWith(BOOK_LOCAL))
				continue;
			if (sbuf.length() > 255)
				break;
			if (sbuf.length() > 0)
				sbuf.append("||");
			sbuf.append(bookmarks.get(i));
		}
		String bms = sbuf.toString();
		if (bms.indexOf("||") == 0)
			bms = bms.substring(2);

		nameValuePairs.add(new BasicNameValuePair("bms", bms));
		nameValuePairs.add(new BasicNameValuePair("rec", rec));
	}

	/**
	 * Posts act=_ubm together with the bookmark parameters. Only a response whose "result"
	 * attribute is "OK" clears isOnlineModified; any other response logs its "msg" text. An
	 * exception is logged and the flag stays set.
	 */
	public void saveOnlineBookmarks() {
		try {
			String url = "/wisbook/delivery_m.jsp";

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("act", "_ubm"));

			getBookmarkParams(nameValuePairs);

			MyHttpClient httpClient = MyHttpClient.getInstance();
			Element response = httpClient.post(url, nameValuePairs, _res);
			if (response != null) {
				String result = response.getAttribute("result");
				if (!result.equals("OK")) {
					result = XMLUtils.getSubElementText(response, "msg");
					AppUtils.log(result);
				} else {
					isOnlineModified = false;
				}
			}
		} catch (Exception e) {
			AppUtils.log(e.toString());
		}
	}

	public DownloadManager getDownloadManager() {
		if (_dlManager == null)
			_dlManager = new DownloadManager(this);
		return _dlManager;
	}
	
	/**
	 * Seven days in milliseconds, used by isAdLocalDisabled.
	 */
	private long ad_duration = 604800000;
	
	private Runnable saveBookmarksTask = new Runnable() {
		public void run() {
			saveOnlineBookmarks();
		}
	};

	@Override
	public void onTerminate() {
		super.onTerminate();
		clearData();
	}

	/**
	 * Ends the session state, cancels downloads and releases the shared HTTP client. It is the
	 * only place the stats counters are written to preferences.
	 */
	public void clearData() {
		u_id = null;
		u_pwd = null;
		u_sms = 0;
		upgrade_msg = null;
		tmp_msg_found = false;
		isOnlineModified = false;

		if (_dlManager != null) {
			_dlManager.cancelDownloads();
		}

		MyHttpClient.freeInstance();

		String tmpStr = AppUtils.join(stats, "||");
		if (tmpStr.indexOf("||") == 0)
			tmpStr = tmpStr.substring(2);

		Editor data = prefs.edit();
		data.putString("stats", tmpStr);
		data.commit();
	}
	
	/**
	 * Splits the stored keywords on spaces into a set, so each keyword is added once.
	 */
	public AdRequest buildAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();

		String ad_keywords = getPreference("ad_keywords");
		if (ad_keywords != null && ad_keywords.length() > 0) {
			HashSet<String> keySet = new HashSet<String>();
			AppUtils.split(ad_keywords, " ", keySet);
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				builder.addKeyword(iter.next());
			}
		}

		return builder.build();
	}
	
	/**
	 * The activity's layout must contain a FrameLayout with id adFrame; the frame is made visible
	 * before the ad request is sent.
	 */
	public AdView showAdMob(Activity act) {
		AdView vAd = createAdView(act, false);

		FrameLayout fLayout = (FrameLayout) act.findViewById(R.id.adFrame);
		fLayout.addView(vAd);
		fLayout.setVisibility(View.VISIBLE);
		vAd.loadAd(buildAdRequest());
		return vAd;
	}
	
	public AdView createAdView(Activity act, boolean isTwoPageMode) {
		AdView vAd;
		// Tablets not in two-page mode get a full banner; everything else gets a smart banner.
		if (is_tablet && !isTwoPageMode) {
			vAd = new AdView(act);
			vAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			vAd.setAdSize(AdSize.FULL_BANNER);
		} else {
			vAd = new AdView(act);
			vAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			vAd.setAdSize(AdSize.SMART_BANNER);
		}
		vAd.setAdListener(adListener);
		return vAd;
	}
	
	/**
	 * Counts ad outcomes through saveStats under fixed pseudo-host names; error codes not listed
	 * are not counted.
	 */
	public AdListener adListener = new AdListener() {
		
		@Override
		public void onAdLoaded() {
			saveStats("_AD_admob_OK_");
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				saveStats("_AD_admob_internal_error_");
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				saveStats("_AD_admob_invalid_request_");
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				saveStats("_AD_admob_net_error_");
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				saveStats("_AD_admob_no_fill_");
				break;
			}
		}
	}; 
}
