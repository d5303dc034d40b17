/*
 * Turns a list of ItemVO rows into views for an Android list, picking a layout and a view id for
 * each row from its tag. The public getView maps the tag to a layout and a view id. The private
 * getView reuses a recycled view only if its id matches, and otherwise inflates a new one and
 * applies thumbnail padding and row height. bindView then fills in icons and text by tag, loading
 * cover bitmaps from external storage and app icons from the package manager. The setters change
 * layout state shared by every row, so call them before rows are created. addItem, removeItem and
 * fillScreen edit the caller's own list.
 */
package com.alvero.mobile.wisbook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class MyListAdapter extends BaseAdapter {

	/**
	 * Row kinds. getView groups tags by numeric range: 5–19 use list_item1, 20–29 use list_item3,
	 * and 30–49 use list_item2 or list_item4. A new constant must fall in the range whose layout
	 * it needs.
	 */
	public static final int
			ITEM_GROUP_BLACK    = 0,
			ITEM_GROUP_LIGHT    = 1,
			ITEM_TITLE_TEXT     = 2,
			ITEM_CHAPTER_NORMAL = 3,
			ITEM_CHAPTER_SELECTED = 4,
			ITEM_BOOK_LOCAL     = 5,
			ITEM_BOOK_ONLINE    = 6,
			ITEM_BOOK_NONE      = 7,
			ITEM_BOOK_INCAT_LOCAL = 8,
			ITEM_PDF_LOCAL      = 9,
			ITEM_PDF_INCAT_LOCAL= 10,
			ITEM_CATEGORY       = 11,
			ITEM_CAT_CLOSE      = 12,
			ITEM_CAT_OPEN       = 13,
			ITEM_MISC_TOOL      = 14,
			ITEM_CHANNEL        = 15,
			ITEM_FORUM          = 16,
			ITEM_FORUM_LINK     = 17,
			ITEM_APP            = 18,
			ITEM_PROFILE        = 20,
			ITEM_SMS            = 21,
			ITEM_BOOK_SYNC      = 25,
			ITEM_PDF_SYNC       = 26,
			ITEM_FOLDER         = 30,
			ITEM_TXT            = 31,
			ITEM_ZIP            = 32,
			ITEM_EPUB           = 33,
			ITEM_PDF            = 34,
			ITEM_STORE_CLOSE    = 40,
			ITEM_STORE_OPEN     = 41,
			ITEM_STORE_MYSHELF  = 42,
			ITEM_STORE_SEARCH   = 43,
			ITEM_STORE_WEB      = 44,
			ITEM_STORE_OTHER    = 45,
			ITEM_STORE_ADD      = 46,
			ITEM_NEWS           = 50,
			ITEM_EMPTY_CELL     = 51;

	/**
	 * A value of 0 keeps each layout's own height. fillScreen divides by this value, so set it
	 * before calling fillScreen.
	 */
	private int mRowHeight = 0;
	/**
	 * When above 0, row 0 is always inflated fresh with view id 0, and setTopPadding pushes its
	 * content down by this amount.
	 */
	private int mPaddingTop = 0;

	/**
	 * These stay 0 until setThumbPadding is called. A positive left value turns on the thumbnail
	 * branches in both getView methods.
	 */
	private int mThumbPaddingLeft = 0;
	private int mThumbPaddingRight = 0;

	/**
	 * Smaller padding for category icons. bindView also checks this left value to show the
	 * cat_room icon.
	 */
	private int mThumbCatPaddingLeft = 0;
	private int mThumbCatPaddingRight = 0;

	/**
	 * With 0, folder and file rows use list_item2. Any other value uses list_item4, whose itemInfo
	 * field setFileInfo fills and folder rows hide.
	 */
	private int mTag = 0;

	/**
	 * One list row. title_disp is the text shown. title_real names the cover file and holds news
	 * text. The meaning of data depends on tag: book id or path, package name, store address, tool
	 * key or file info. text is the second line.
	 */
	public static class ItemVO {
		public String title_disp = null;
		public String title_real = null;
		public String text = null;
		public String data = null;
		public int tag = ITEM_GROUP_LIGHT;
	}

	private LayoutInflater mInflater;
	private List<ItemVO> mData = null;

	/**
	 * Keeps the caller's list reference rather than a copy, so later edits through this adapter
	 * show up in that list.
	 */
	public MyListAdapter(Context context, List<ItemVO> data) {
		mData = data;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setRowHeight(int height) {
		mRowHeight = height;
	}
	public void setTag(int tag) {
		mTag = tag;
	}

	public void setPaddingTop(int padding) {
		mPaddingTop = padding;
	}

	/**
	 * Converts fixed dp sizes to pixels. After this call, book rows switch to the view ids 22 and
	 * 23, which carry thumbnail padding.
	 */
	public void setThumbPadding() {
		mThumbPaddingLeft = MyApp.getPixelsFromDPs(4);
		mThumbPaddingRight = MyApp.getPixelsFromDPs(3);

		mThumbCatPaddingLeft = MyApp.getPixelsFromDPs(2);
		mThumbCatPaddingRight = MyApp.getPixelsFromDPs(1);
	}

	public int getCount() {
		return mData.size();
	}

	public ItemVO getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Group headers cannot be selected. A null row falls through to BaseAdapter, which reports
		// every row as enabled.
		ItemVO aItem = mData.get(position);
		if (aItem != null && (aItem.tag == ITEM_GROUP_BLACK || aItem.tag == ITEM_GROUP_LIGHT))
			return false;
		return super.isEnabled(position);
	}

	public void addItem(int position, ItemVO aItem) {
		mData.add(position, aItem);
	}

	public void removeItem(int position) {
		mData.remove(position);
	}

	public void fillScreen(Resources res) {
		// Takes the display height minus 40dp and the app's title height as the space the list can
		// fill.
		int h = res.getDisplayMetrics().heightPixels - MyApp.getPixelsFromDPs(40) - MyApp.title_height;
		fillScreen(h);
	}
	public void fillScreen(int parentHeight) {
		// Example: parentHeight 800, mRowHeight 100 and 5 rows leave 300 blank, so 300/100+1 = 4
		// empty cells are added. The +1 covers a remainder, so a gap of 250 also gets 3 cells
		// (300px).
		int blankHeight = parentHeight - mRowHeight * mData.size();
		if(blankHeight > 0) {
			int count = blankHeight / mRowHeight + 1;
			for(int i = 0; i < count; i++) {
				ItemVO aItem = new ItemVO();
				aItem.title_disp = "";
				aItem.tag = ITEM_EMPTY_CELL;
				mData.add(aItem);
			}
		}
	}

	/**
	 * viewID records which layout and setup a view has, and it is stored as the view's id. A
	 * recycled view is reused only for rows needing the same viewID. No caller passes 0, so the
	 * fresh top row with id 0 is never reused, and it skips the row-height step.
	 */
	private View getView(int viewID, int position, int resouce, View convertView, ViewGroup parent) {
		View v = convertView;
		if(mPaddingTop > 0 && position == 0) {
			v = mInflater.inflate(resouce, parent, false);
			v.setId(0);
		} else {
			if(v != null) {
				if(viewID != v.getId()) {
					v = null;
				}
			}
			if(v == null) {
				v = mInflater.inflate(resouce, parent, false);
				v.setId(viewID);
				// viewID 21 marks books and PDFs inside a category. Their icon is indented 32dp,
				// and in thumbnail mode the category padding is added on the left.
				if(viewID == 21) {
					ImageView vImage = (ImageView) v.findViewById(R.id.icon);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)vImage.getLayoutParams();
					lp.leftMargin = MyApp.getPixelsFromDPs(32);
					if(mThumbPaddingLeft > 0) {
						// Example at 1px per dp: left padding 4+2+1 = 7px, right padding 3px.
						vImage.setPadding(mThumbPaddingLeft+mThumbCatPaddingLeft+mThumbCatPaddingRight, 0, mThumbPaddingRight, 0);
					}
				} else if(viewID == 22 || viewID == 23) {
					ImageView vImage = (ImageView) v.findViewById(R.id.icon);
					vImage.setPadding(mThumbPaddingLeft, 0, mThumbPaddingRight, 0);
				}
			}
			// Group headers (viewID 1) keep their layout height, since bindView sizes them itself.
			// Every other row is forced to mRowHeight when that is set.
			if (viewID > 1 && mRowHeight > 0) {
				v.getLayoutParams().height = mRowHeight;
			}
		}
		return v;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemVO aItem = mData.get(position);
		View v;
		// A null row gets a plain title view with viewID 9 and no binding.
		if(aItem == null) {
			v = getView(9, position, R.layout.list_title, convertView, parent);
		} else if( aItem.tag >= ITEM_BOOK_LOCAL && aItem.tag < ITEM_PROFILE) {
			if(aItem.tag == ITEM_BOOK_INCAT_LOCAL || aItem.tag == ITEM_PDF_INCAT_LOCAL) {
				v = getView(21, position, R.layout.list_item1, convertView, parent);
			} else {
				// In thumbnail mode only the plain book and local PDF tags get the padded viewID
				// 22. Every other tag in this range shares viewID 2.
				if(mThumbPaddingLeft > 0) {
					switch(aItem.tag) {
						case ITEM_BOOK_LOCAL:
						case ITEM_BOOK_ONLINE:
						case ITEM_BOOK_NONE:
						case ITEM_PDF_LOCAL:
							v = getView(22, position, R.layout.list_item1, convertView, parent);
							break;
						default:
							v = getView(2, position, R.layout.list_item1, convertView, parent);
							break;
					}
				} else {
					v = getView(2, position, R.layout.list_item1, convertView, parent);
				}
			}
		} else if( aItem.tag >= ITEM_PROFILE && aItem.tag < ITEM_FOLDER) {
			// Tags 20–29: only the two sync tags get the padded viewID 23.
			switch(aItem.tag) {
				case ITEM_BOOK_SYNC:
				case ITEM_PDF_SYNC:
					v = getView(23, position, R.layout.list_item3, convertView, parent);
					break;
				default:
					v = getView(3, position, R.layout.list_item3, convertView, parent);
					break;
			}
		} else if(aItem.tag >= ITEM_FOLDER && aItem.tag < ITEM_NEWS) {
			// Folder, file and store rows (tags 30–49) choose their layout by mTag.
			if(mTag == 0)
				v = getView(3, position, R.layout.list_item2, convertView, parent);
			else
				v = getView(3, position, R.layout.list_item4, convertView, parent);
		} else if(aItem.tag == ITEM_GROUP_BLACK || aItem.tag == ITEM_GROUP_LIGHT) {
			v = getView(1, position, R.layout.list_group, convertView, parent);
		} else if(aItem.tag == ITEM_TITLE_TEXT) {
			v = getView(5, position, R.layout.list_title_brief, convertView, parent);
		} else if(aItem.tag == ITEM_NEWS) {
			v = getView(6, position, R.layout.list_headline, convertView, parent);
		} else {
			// Chapters, empty cells and unlisted tags use list_title. Empty cells get their own
			// viewID 7, so their disabled, transparent view is not handed to a chapter row.
			v = getView(aItem.tag == ITEM_EMPTY_CELL ? 7 : 4, position, R.layout.list_title, convertView, parent);
        }
		if(aItem != null) {
			bindView(aItem, v);
			// An id of 0 marks the fresh top row that needs the extra top padding.
			if(v.getId() == 0)
				setTopPadding(aItem, v);
			if(mThumbPaddingLeft > 0) {	// thumb update (left & right)
                switch(aItem.tag) {
                    case ITEM_BOOK_LOCAL:
                    case ITEM_PDF_LOCAL:
					case ITEM_BOOK_SYNC:
					case ITEM_PDF_SYNC:
						// Only the id-0 top row was inflated without the viewID 22/23 padding, so
						// only it needs the thumb padding restored here.
						if(v.getId() == 0) {
							final ImageView iconView = ((ImageView) v.findViewById(R.id.icon));
							// Keeps the top padding that setTopPadding just set, and restores the
							// left and right padding that it zeroed.
							iconView.setPadding(mThumbPaddingLeft, iconView.getPaddingTop(), mThumbPaddingRight, 0);
						}
						break;
					// Category rows get the smaller category padding here on every bind, whether
					// the view was recycled or not.
					case ITEM_CAT_CLOSE:
					case ITEM_CAT_OPEN:
						final ImageView iv = ((ImageView) v.findViewById(R.id.icon));
						iv.setPadding(mThumbCatPaddingLeft, iv.getPaddingTop(), mThumbCatPaddingRight, 0);
						break;
                }
			}
		}

		return v;
	}

	/**
	 * For icon rows, this moves the icon and title down by mPaddingTop and sets their left and
	 * right padding to 0. getView restores the sides for books. For a light group, the amount is
	 * added to the view's own padding. This does not build up, because the id-0 view is always
	 * freshly inflated.
	 */
	private void setTopPadding(ItemVO aItem, View view) {
		switch(aItem.tag) {
			case ITEM_BOOK_LOCAL:
			case ITEM_CAT_CLOSE:
			case ITEM_CAT_OPEN:
			case ITEM_STORE_CLOSE:
			case ITEM_STORE_OPEN:
				ImageView iconView = ((ImageView) view.findViewById(R.id.icon));
				iconView.setPadding(0, mPaddingTop, 0, 0);
				TextView titleView = ((TextView) view.findViewById(R.id.itemTitle));
				titleView.setPadding(0, mPaddingTop, 0, 0);
				break;
			case ITEM_GROUP_LIGHT:	// Title
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop()+mPaddingTop, view.getPaddingRight(), view.getPaddingBottom());
				break;
		}
	}

	/**
	 * Views are recycled per viewID. Any property a branch sets stays on that view when it is
	 * later bound to another row with the same viewID.
	 */
	private void bindView(ItemVO aItem, View view) {
		switch(aItem.tag) {
			// The second line is parsed as HTML, so markup in text is shown as formatting.
			case ITEM_TITLE_TEXT:	// title + text
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				((TextView) view.findViewById(R.id.itemText)).setText(Html.fromHtml(aItem.text));
				break;
			// Group layouts are a bare TextView, so the view itself is cast.
			case ITEM_GROUP_BLACK:
				((TextView) view).setText(aItem.title_disp);
				((TextView) view).setBackgroundColor(0xFF303030);	// (ARGB)
				((TextView) view).setTextColor(0xFF66CC00);
				break;
			case ITEM_GROUP_LIGHT:
				((TextView) view).setText(aItem.title_disp);
				((TextView) view).setBackgroundColor(0xFFE0E0CC);
				((TextView) view).setTextColor(0xFF886633);
				// Header groups marked "label_header" shrink to 20dp, the others wrap their text. The
				// view is a TextView, so that is where the params live.
				if(aItem.data != null && aItem.data.equals("label_header")) {
					view.getLayoutParams().height = MyApp.getPixelsFromDPs(20);
				} else
					view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				break;
			case ITEM_CHAPTER_NORMAL:
				view.setBackgroundResource(R.drawable.chapter_normal);
				setChapterTitle(aItem, (TextView) view);
				break;
            case ITEM_CHAPTER_SELECTED:
				view.setBackgroundResource(R.drawable.chapter_selected);
				setChapterTitle(aItem, (TextView) view);
				break;
			// Shows the cover thumbnail from getCoverThumb, or the default book icon when no cover
			// file is found.
			case ITEM_BOOK_LOCAL:
			case ITEM_BOOK_INCAT_LOCAL:
				{
					Bitmap bm = getCoverThumb(aItem);
					if(bm != null)
						((ImageView) view.findViewById(R.id.icon)).setImageBitmap(bm);
					else
						((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_book_local);
				}
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_BOOK_ONLINE:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_book_online);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_BOOK_NONE:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_book_local);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_PDF_LOCAL:
			case ITEM_PDF_INCAT_LOCAL:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_book_pdf);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_CATEGORY:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_category);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_CAT_CLOSE:
				// In thumbnail mode, closed and open categories share the cat_room icon.
				if(mThumbCatPaddingLeft > 0)
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.cat_room);
				else
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.cat_close);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_CAT_OPEN:
				if(mThumbCatPaddingLeft > 0)
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.cat_room);
				else
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.cat_open);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_MISC_TOOL:
				// data must be non-null here. A key other than the three listed leaves the icon
				// the layout or a recycled view already had.
				if(aItem.data.equals("note"))
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_notepad);
				else if(aItem.data.equals("lang"))
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_config);
				else if(aItem.data.equals("help"))
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_help);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_CHANNEL:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_channel);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_FORUM:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_forum);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;
			case ITEM_FORUM_LINK:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_forum);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				break;

			case ITEM_APP:
			{
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				// data holds the package name. The icon is set to 32dp only when the lookup
				// succeeds; otherwise the icon the view already had stays.
				if (aItem.data != null) {
					final Drawable d = getAppIconFromName(aItem.data);
					if (d != null) {
						final ImageView vImg = ((ImageView) view.findViewById(R.id.icon));
						vImg.setImageDrawable(d);
						final int w = MyApp.getPixelsFromDPs(32);
						vImg.getLayoutParams().width  = w;
						vImg.getLayoutParams().height = w;
					}
				}
			}
			break;

			case ITEM_PROFILE:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_user);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				((TextView) view.findViewById(R.id.itemText)).setText(aItem.text!=null? aItem.text: "");
				break;
			case ITEM_SMS:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_sms);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				((TextView) view.findViewById(R.id.itemText)).setText(aItem.text!=null? aItem.text: "");
				break;
			case ITEM_BOOK_SYNC:
				{
					final Bitmap coverBm = getCoverThumb(aItem);
					if(coverBm != null)
						((ImageView) view.findViewById(R.id.icon)).setImageBitmap(coverBm);
					else
						((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_book_local);
				}
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				// Sync rows show a status line only when text is non-empty.
				setCheckInfo(aItem, view);
				break;
			case ITEM_PDF_SYNC:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_book_pdf);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				setCheckInfo(aItem, view);
				break;
			case ITEM_FOLDER:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_folder);
				((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
				((TextView) view.findViewById(R.id.itemTitle)).setSingleLine(false);
				((TextView) view.findViewById(R.id.itemText)).setText(aItem.text);
				((TextView) view.findViewById(R.id.itemText)).setTextColor(0xFF777777);
				// Only list_item4 (mTag > 0) is filled by setFileInfo; folders hide that field.
				if (mTag > 0)
					view.findViewById(R.id.itemInfo).setVisibility(View.GONE);
				break;
			case ITEM_TXT:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_file_txt);
				setFileInfo(aItem, view);
				break;
			case ITEM_ZIP:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_file_zip);
				setFileInfo(aItem, view);
				break;
			case ITEM_EPUB:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_file_epub);
				setFileInfo(aItem, view);
				break;
			case ITEM_PDF:
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_file_pdf);
				setFileInfo(aItem, view);
				break;
			case ITEM_STORE_CLOSE:
				{
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.cat_close);
					((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
					final TextView tv = (TextView) view.findViewById(R.id.itemText);
					tv.setText(aItem.text);
					tv.setTextColor(0xFF777777);
				}
				break;
			case ITEM_STORE_OPEN:
				{
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.cat_open);
					((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
					final TextView tv = (TextView) view.findViewById(R.id.itemText);
					tv.setText(aItem.text);
					tv.setTextColor(0xFF777777);
				}
				break;
			case ITEM_STORE_MYSHELF:
				{
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_myshelf);
					((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
					final TextView tv = (TextView) view.findViewById(R.id.itemText);
					tv.setText(aItem.text);
					tv.setTextColor(0xFF777777);
				}
				break;
			case ITEM_STORE_SEARCH:
				{
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_search);
					((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
					final TextView tv = (TextView) view.findViewById(R.id.itemText);
					tv.setText(aItem.text);
					tv.setTextColor(0xFF777777);
				}
				break;
			case ITEM_STORE_WEB:
			case ITEM_STORE_OTHER:
				{
					// data must be non-null. "opds:" entries pick their icon by a substring of the
					// address. Any other address gets the favourite icon.
					if(aItem.data.startsWith("opds:")) {
						if(aItem.data.contains("shucang"))
							((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.store_shucang);
						else if(aItem.data.contains("feedbooks"))
							((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.store_fb);
						else
							((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.store_opds);
					} else
						((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.store_fav);
					((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
					final TextView tv = (TextView) view.findViewById(R.id.itemText);
					tv.setText(aItem.text);
					tv.setTextColor(0xFF777777);
				}
				break;
			case ITEM_STORE_ADD:
				{
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.store_add);
					((TextView) view.findViewById(R.id.itemTitle)).setText(aItem.title_disp);
					final TextView tv = (TextView) view.findViewById(R.id.itemText);
					tv.setText(aItem.text);
					tv.setTextColor(0xFF777777);
				}
				break;
			case ITEM_NEWS:
			{
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.item_headline);
				final TextView tv = (TextView) view.findViewById(R.id.itemTitle);
				tv.setText(aItem.title_disp);
				final TextView descView = (TextView) view.findViewById(R.id.itemText);
                // title_real must be non-null. Each ">>" in it is shown as two spaces.
                descView.setText(aItem.title_real.replace(">>", "  "));
			}
			break;

			case ITEM_EMPTY_CELL:
				// Filler rows from fillScreen are transparent, disabled and have no click handler.
				view.setBackgroundColor(0x00FFFFFF);
				view.setEnabled(false);
				view.setOnClickListener(null);
				break;
			default:
				// This branch covers chapter-range leftovers and empty-title rows, whose root is a
				// TextView. Clearing the background removes any drawable a reused view had.
				view.setBackgroundDrawable(null);
				((TextView) view).setText(aItem.title_disp);
				break;
		}
	}

	/**
	 * Shows text in the itemText field with status styling, or hides the field when text is null
	 * or empty.
	 */
	private void setCheckInfo(ItemVO aItem, View view) {
		final TextView tv = (TextView) view.findViewById(R.id.itemText);
		if(aItem.text != null && aItem.text.length() > 0) {
			tv.setText(aItem.text);
			tv.setTextSize(17.0f);
			tv.setTextColor(0xFFFFCC99);
			tv.setVisibility(View.VISIBLE);
		} else
			tv.setVisibility(View.GONE);
	}
	/**
	 * Title may wrap to several lines. data appears in itemInfo only in the list_item4 layout, and
	 * is hidden when empty.
	 */
	private void setFileInfo(ItemVO aItem, View view) {
		TextView tv = (TextView) view.findViewById(R.id.itemTitle);
		tv.setText(aItem.title_disp);
		tv.setSingleLine(false);
		final TextView descView = (TextView) view.findViewById(R.id.itemText);
		descView.setText(aItem.text);
		descView.setTextColor(0xFF777777);
		if (mTag > 0) {
			final TextView infoView = (TextView) view.findViewById(R.id.itemInfo);
			if(aItem.data != null && aItem.data.length() > 0) {
				infoView.setText(aItem.data);
				infoView.setTextSize(17.0f);
				infoView.setTextColor(0xFFFFCC99);
				infoView.setVisibility(View.VISIBLE);
			} else
				infoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each branch sets padding, size, colour and typeface, so a recycled chapter view is fully
	 * reset. "sec" gives a bold 17sp heading, "par" is indented 29dp, and anything else, including
	 * null, gets the plain style.
	 */
	private void setChapterTitle(ItemVO aItem, TextView tv) {
		final int padding_x = MyApp.getPixelsFromDPs(9);
		final int padding_y = MyApp.getPixelsFromDPs(5);

		tv.setText(aItem.title_disp);

        if(aItem.text != null && aItem.text.equals("sec")) {
			tv.setPadding(padding_x, padding_y, padding_x, padding_y);
            tv.setTextSize(17.0f);
			tv.setTextColor(0xFF338888);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else if (aItem.text != null && aItem.text.equals("par")) {
            tv.setPadding(MyApp.getPixelsFromDPs(29), padding_y, padding_x, padding_y);
            tv.setTextSize(15.0f);
            tv.setTextColor(0xFF666666);
			tv.setTypeface(Typeface.DEFAULT);
        }
        else {
            tv.setPadding(padding_x, padding_y, padding_x, padding_y);
            tv.setTextSize(15.0f);
            tv.setTextColor(0xFFDDDDDD);
			tv.setTypeface(Typeface.DEFAULT);
        }
	}

	/**
	 * Any failure, such as an unknown package name, is caught and gives null.
	 */
	private Drawable getAppIconFromName(String appName) {
		try {
			final PackageManager pm = mInflater.getContext().getPackageManager();
			final ApplicationInfo info = pm.getApplicationInfo(appName, 0);
			if (info != null) {
				return pm.getApplicationIcon(info);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Builds the cover path under <sdcard>/wisbook/books/. Example: data "42" and title_real "T"
	 * give .../books/D42/BT followed by MyApp.cover_file. Data starting with "lc" drops three
	 * characters plus the books path length. If the rest starts with 'D', its first folder segment
	 * up to '/' is used. If there is no '/', nothing is added. Null data adds no folder.
	 */
	private Bitmap getCoverThumb(ItemVO aItem) {
		String bookID = aItem.data;
		final String bookName = aItem.title_real;

		StringBuilder sbuf = new StringBuilder(AppUtils.getSdcardPath() + "/wisbook/books/");

		if(bookID != null) {
			if(bookID.startsWith("lc")) {
				String tmpStr = bookID.substring(3 + (AppUtils.getSdcardPath() + "/wisbook/books/").length());
				if (tmpStr.startsWith("D"))
					sbuf.append(tmpStr.substring(0, tmpStr.indexOf('/') + 1));	// D9783423181305/[cover.jpg]
			} else
				sbuf.append('D').append(bookID).append('/');
		}
		sbuf.append('B').append(bookName).append(MyApp.cover_file);
		final String thumbFile = sbuf.toString();
		final File fCover = new File(thumbFile);
		final Bitmap bitmap;
		// File.length() returns 0 for a missing file, so a missing cover returns null without
		// decoding.
		if(fCover.length() > 0L) {
			bitmap = BitmapFactory.decodeFile(thumbFile);
			// decodeFile returns null for an unreadable image
			if (bitmap != null) {
				// Marking the bitmap as hdpi or mdpi sets how much Android scales it when it is
				// drawn on this screen.
				if (MyApp.densityDpi >= DisplayMetrics.DENSITY_HIGH)
					bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
				else
					bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
			}
		} else
			bitmap = null;
		return bitmap;
	}
}
