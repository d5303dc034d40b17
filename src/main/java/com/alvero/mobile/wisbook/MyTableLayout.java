/*
 * Builds a vertical list of rows from ItemVO lists. Each row view carries its ItemVO as its tag,
 * and rows are split by one-pixel lines, with no line after the last row. setItems replaces
 * everything. openItem inserts a sub-list after a tapped row, closeItem removes the book rows and
 * separators that follow it, and appendItems inserts before the loading footer that setLoadFooter
 * adds. addItems does the inflating and groups ITEM_BOOK_STORE items into horizontal rows of
 * mColumns cells when more than one column is set. Each row copies the click listener when it is
 * created, so setItemClickListener must be called before items are added.
 */
package com.alvero.mobile.wisbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class MyTableLayout extends LinearLayout {
	static public final int ITEM_CAT_CLOSE=1;
	static public final int ITEM_CAT_OPEN=2;
	static public final int ITEM_BOOK_STORE=3;
	static public final int ITEM_CAT_OPDS=5;
	static public final int ITEM_BOOK_OPDS=6;
	
	/**
	 * Data for one row. tag chooses the layout, the default icon and whether closeItem removes the
	 * row. The instance is stored as the row view's tag, so listeners and cleanImages can get back
	 * to it.
	 */
	static public class ItemVO {
		public String title_disp=null;
		public String title_real=null;
		public String text=null;			//opds link title
		public String data=null;
		public int tag=ITEM_CAT_CLOSE;
		public Drawable icon=null;			//opds book cover image
		public Object obj=null;
	}

	private LayoutInflater mInflater=null;
	/**
	 * Cells per horizontal row for ITEM_BOOK_STORE items; a value of 1 or less puts each book on
	 * its own row.
	 */
	private int mColumns=1;
	private View.OnClickListener mItemClickListener=null;
	/**
	 * Shared by every row and column group that is added; it is 44dp high when cellRows is 1 and
	 * 57dp otherwise.
	 */
	private LinearLayout.LayoutParams mRowLayout=null;
	/**
	 * Weight 1 makes the cells of a column group share the row's width.
	 */
	private LinearLayout.LayoutParams mCellLayout=null;
	private int mItemPadding=0;
	private int mIconPadding=0;
	private int mIconSize=0;
	private int mLargeIconSize=0;
	/**
	 * Furthest child index reported by getScrolledViewIndex; setItems resets it to 0.
	 */
	private int mScrollIndex=0;
	/**
	 * Only stored and returned here; it is -1 until setDrawIconIndex is called.
	 */
	private int mDrawIconIndex=-1;
	/**
	 * Loading row; when present it is the last child, which appendItems and closeItem rely on.
	 */
	private View mFooterView=null;

	public MyTableLayout(Context context) {
		super(context);
		init(context,1);
	}
	
	public MyTableLayout(Context context,int cellRows) {
		super(context);
		init(context,cellRows);
	}

	public MyTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,1);
	}
	
	private void init(Context context,int cellRows) {
		setOrientation(VERTICAL);
		mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (cellRows==1) {
			mRowLayout=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MyApp.getPixelsFromDPs(44));
		}
		else {
			mRowLayout=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MyApp.getPixelsFromDPs(57));
		}
		mCellLayout=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		mCellLayout.weight=1.0f;
		mItemPadding=MyApp.getPixelsFromDPs(4);
		mIconPadding=MyApp.getPixelsFromDPs(4);
		mIconSize=MyApp.getPixelsFromDPs(40);
		mLargeIconSize=MyApp.getPixelsFromDPs(64);
	}
	
	public void setColumns(int columns) {
		mColumns=columns;
	}
	
	public void setItemClickListener(View.OnClickListener listener) {
		mItemClickListener=listener;
	}
	
	/**
	 * mScrollIndex only moves forward until setItems starts it again, so scrolling back up keeps
	 * returning the furthest index reached. Scans from the bottom for the first child whose top
	 * is above scrollY.
	 */
	public int getScrolledViewIndex(int scrollY) {
		int count=this.getChildCount();
		// The scan is skipped once the index already reaches the last child; otherwise only
		// children past the saved index are checked.
		if (mScrollIndex<count-1) {
			View v;
			for (int i=count-1; i>mScrollIndex; i--) {
				v=this.getChildAt(i);
				if (v.getTop()<scrollY) {
					mScrollIndex=i;
					break;
				}
			}
		}
		return mScrollIndex;
	}
	
	public int getDrawIconIndex() {
		return mDrawIconIndex;
	}
	
	public void setDrawIconIndex(int index) {
		mDrawIconIndex=index;
	}
	
	/**
	 * The footer is inflated and added as the last child when first shown after setItems, which
	 * removes it with the rows. Hiding it only changes its visibility.
	 */
	public void setLoadFooter(int visibility) {
		if (visibility==VISIBLE) {
			if (mFooterView==null) {
				mFooterView=mInflater.inflate(R.layout.list_loading, null, false);
				TextView tv=(TextView)mFooterView.findViewById(R.id.title);
				tv.setText(this.getResources().getString(R.string.info_loading)+"...");
				// Inserting at the current child count makes the footer the last child.
				int row=this.getChildCount();
				this.addView(mFooterView,row,mRowLayout);
			}
			mFooterView.setVisibility(visibility);
		}
		else {
			if (mFooterView!=null) mFooterView.setVisibility(visibility);
		}
	}
	
	public boolean isLoadVisible() {
		return (mFooterView!=null && mFooterView.getVisibility()==VISIBLE);
	}
	
	/**
	 * Linear search among direct children only; returns 0 when vItem is not found.
	 */
	private int getChildIndex(View vItem) {
		int result=0;
		int count=this.getChildCount();
		for (int i=0; i<count; i++) {
			if (this.getChildAt(i)==vItem) {
				result=i;
				break;
			}
		}
		return result;
	}

	//frees memory held by the items: icon bitmaps are recycled and obj references dropped
	public void cleanImages() {
		int count=this.getChildCount();
		for (int i=0; i<count; i++) {
			View vItem=this.getChildAt(i);
			// Only direct children are visited: separators and column groups have no tag and are
			// skipped, and cells inside groups are not reached.
			ItemVO aItem=(ItemVO)vItem.getTag();
			if (aItem!=null) {
				if (aItem.icon!=null) {
					((BitmapDrawable)aItem.icon).getBitmap().recycle();
					aItem.icon=null;
				}
				aItem.obj=null;
			}
		}
	}
	
	/**
	 * Sets the row's icon from aItem.tag. OPDS rows use the closed-catalog or book image while
	 * icon is null, and other tags change nothing.
	 */
	public void updateItemIcon(View vItem, ItemVO aItem) {
		switch (aItem.tag) {
		case ITEM_CAT_CLOSE:
			((ImageView)vItem.findViewById(R.id.icon)).setImageResource(R.drawable.cat_close);
			break;
		case ITEM_CAT_OPEN:
			((ImageView)vItem.findViewById(R.id.icon)).setImageResource(R.drawable.cat_open);
			break;
		case ITEM_BOOK_STORE:
			((ImageView)vItem.findViewById(R.id.icon)).setImageResource(R.drawable.item_book_store);
			break;
		case ITEM_CAT_OPDS:
			if (aItem.icon!=null) ((ImageView)vItem.findViewById(R.id.icon)).setImageDrawable(aItem.icon);
			else ((ImageView)vItem.findViewById(R.id.icon)).setImageResource(R.drawable.cat_close);
			break;
		case ITEM_BOOK_OPDS:
			if (aItem.icon!=null) ((ImageView)vItem.findViewById(R.id.icon)).setImageDrawable(aItem.icon);
			else ((ImageView)vItem.findViewById(R.id.icon)).setImageResource(R.drawable.item_book_store);
			break;
		}
	}
	
	public void openItem(View vItem,ArrayList<ItemVO> items) {
		if (items.size()>0) {
			// The new separator goes right after vItem and the new rows after it; the last new row
			// gets no line, so an existing separator ends up before vItem's next sibling. Example:
			// opening A in [A,line,C] with [B] gives [A,line,B,line,C].
			int position=getChildIndex(vItem)+1;
			appendLine(position);
			addItems(position+1,items);
		}
	}
	
	public void appendItems(ArrayList<ItemVO> items) {
		// Does nothing until setLoadFooter has created the footer; new rows go just before it,
		// after a separator below the current last row.
		if (items.size()>0 && mFooterView!=null) {
			int position=getChildIndex(mFooterView);
			appendLine(position);
			addItems(position+1,items);
		}
	}
	
	/**
	 * Skips vItem's separator and removes following untagged children (separators, column groups)
	 * and ITEM_BOOK_STORE rows. It stops at the first child with any other tag, so nested catalogs
	 * and later siblings stay. The loading footer, untagged too, stays the last child.
	 */
	public void closeItem(View vItem) {
		int position=getChildIndex(vItem)+2;
		int footer=(mFooterView!=null)?1:0;
		while (position<this.getChildCount()-footer) {
			Object tag=this.getChildAt(position).getTag();
			if (tag==null || (((ItemVO)tag).tag==ITEM_BOOK_STORE)) this.removeViewAt(position);
			else break;
		}
		//remove that line
		position--;
		if (position==this.getChildCount()-1-footer) {
			Object tag=this.getChildAt(position).getTag();
			if (tag==null || (((ItemVO)tag).tag==ITEM_BOOK_STORE)) this.removeViewAt(position);
		}
	}
	
	/**
	 * row is the next free child index, moved past each row and its separator by the addView
	 * helper. vGroup is the column group still taking cells; catalog rows and the end of the list
	 * fill it with empty cells.
	 */
	private void addItems(int position, ArrayList<ItemVO> items) {
		View v;
		ItemVO aItem;
		LinearLayout vGroup=null;
		int row=position;
		int count=items.size();
		for (int i=0; i<count; i++) {
			aItem=items.get(i);
			switch (aItem.tag) {
			case ITEM_CAT_CLOSE:
				if (vGroup!=null) {
					appendEmptyCells(vGroup);
					vGroup=null;
				}
				//add catalog node
				v=mInflater.inflate(R.layout.list_item1, null, false);
				setViewAttrs(v,aItem,row,R.drawable.cat_close);
				v.setLayoutParams(this.mRowLayout);
				row=addView(v,row,i,count);
				break;
				
			case ITEM_CAT_OPEN:
				if (vGroup!=null) {
					appendEmptyCells(vGroup);
					vGroup=null;
				}
				//add catalog node
				v=mInflater.inflate(R.layout.list_item1, null, false);
				setViewAttrs(v,aItem,row,R.drawable.cat_open);
				v.setLayoutParams(this.mRowLayout);
				row=addView(v,row,i,count);
				break;
				
			case ITEM_BOOK_STORE:
				//add book node
				v=mInflater.inflate(R.layout.list_item1, null, false);
				setViewAttrs(v,aItem,row,R.drawable.item_book_store);
				// Example with 3 columns and items [B,B,B,B,C]: three books fill the first group,
				// the fourth starts a second group, and C pads that group with two empty cells
				// before its own row. The book that creates a group decides whether a separator
				// follows it.
				if (mColumns>1) {
					if (vGroup==null) {
						vGroup=new LinearLayout(getContext());
						vGroup.setOrientation(HORIZONTAL);
						vGroup.setLayoutParams(mRowLayout);
						row=addView(vGroup,row,i,count);
					}
					v.setLayoutParams(mCellLayout);
					vGroup.addView(v);
					// A full group is released so the next book starts a new row.
					if (vGroup.getChildCount()==mColumns) vGroup=null;
				}
				else {
					v.setLayoutParams(mRowLayout);
					row=addView(v,row,i,count);
				}
				break;
				
			case ITEM_CAT_OPDS:
			case ITEM_BOOK_OPDS:
				//add opds node
				v=mInflater.inflate(R.layout.list_item2, null, false);
				// Icon 0 takes aItem.icon, which may be null and leaves the image empty.
				setViewAttrs(v,aItem,row,0);
				ImageView icon=(ImageView)v.findViewById(R.id.icon);
				RelativeLayout.LayoutParams lp;
				// Catalogs get a box of mIconSize plus padding and less bottom padding; books get
				// the taller mLargeIconSize box. The right icon padding keeps the text clear of
				// the image.
				if (aItem.tag==ITEM_CAT_OPDS) {
					v.setPadding(mItemPadding,mItemPadding,mItemPadding,mItemPadding/2);
					lp=new RelativeLayout.LayoutParams(mIconSize+mIconPadding*2, mIconSize+mIconPadding);
					icon.setPadding(0, 0, mIconPadding*2, mIconPadding);
				}
				else {
					v.setPadding(mItemPadding,mItemPadding,mItemPadding,mItemPadding);
					lp=new RelativeLayout.LayoutParams(mLargeIconSize+mIconPadding*2, mLargeIconSize);
					icon.setPadding(0, 0, mIconPadding*2, 0);
				}
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				icon.setLayoutParams(lp);
				icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				TextView tv=(TextView)v.findViewById(R.id.itemText);
				// The link title is preferred; a null or empty text falls back to title_disp.
				if (aItem.text!=null && aItem.text.length()>0) tv.setText(aItem.text);
				else tv.setText(aItem.title_disp);
				tv.setTextColor(0xCC999999);
				v.setLayoutParams(mRowLayout);
				row=addView(v,row,i,count);
				break;
			}
		}
		if (vGroup!=null) appendEmptyCells(vGroup); 
	}
	
	private void setViewAttrs(View v,ItemVO aItem, int row, int icon) {
		// The tag is what closeItem, cleanImages and updateItemIcon callers read back.
		v.setTag(aItem);
		v.setBackgroundResource(R.drawable.item_selector);
		v.setPadding(mItemPadding,mItemPadding,mItemPadding,mItemPadding);
		v.setOnClickListener(mItemClickListener);
		if (icon==0) {
			((ImageView)v.findViewById(R.id.icon)).setImageDrawable(aItem.icon);
		}
		else ((ImageView)v.findViewById(R.id.icon)).setImageResource(icon);
		TextView tv=(TextView)v.findViewById(R.id.itemTitle);
		tv.setText(aItem.title_disp);
		tv.setTextColor(0xCCFFFFFF);
	}
	
	public void setItems(ArrayList<ItemVO> items) {
		// Removing all children also removes the footer, so its reference is dropped and
		// setLoadFooter will inflate a new one.
		this.removeAllViews();
		mFooterView=null;
		mScrollIndex=0;
		if (items!=null) addItems(0,items);
	}
	
	/**
	 * Returns the next insertion index; a separator follows every item except the last. With count
	 * 3 starting at 0, rows land at 0, 2 and 4, and lines at 1 and 3.
	 */
	private int addView(View v, int row, int index, int count) {
		this.addView(v,row);
		if (index<count-1) {
			appendLine(row+1);
			row=row+2;
		}
		else row=row+1;
		return row;
	}
	
	private void appendLine(int row) {
		View line=new View(this.getContext());
		line.setBackgroundColor(0xFF303030);
		LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,1);
		this.addView(line,row,lp);
	}
	
	/**
	 * Filler cells have no tag, title, icon or click listener; they only keep the real cells at
	 * equal width.
	 */
	private void appendEmptyCells(LinearLayout vGroup) {
		View v;
		while (vGroup.getChildCount()<mColumns) {
			v=mInflater.inflate(R.layout.list_item1, null, false);
			((ImageView)v.findViewById(R.id.icon)).setImageDrawable(null);
			((TextView)v.findViewById(R.id.itemTitle)).setText(null);
			vGroup.addView(v,mCellLayout);
		}
	}
}
