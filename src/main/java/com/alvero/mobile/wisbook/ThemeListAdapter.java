/*
 * Adapter that lists theme names from maps, reading each title under the key "ItemTitle". It
 * styles every row according to its position alone: positions 0 to 15 each get a fixed background
 * and text color, and higher positions get no styling here. The list passed in is used directly,
 * so addItem and removeItem change the caller's list. Callers must call notifyDataSetChanged for
 * the view to redraw.
 */
package com.alvero.mobile.wisbook;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ThemeListAdapter extends BaseAdapter {
	private List<HashMap<String,String>> mData=null;
	private LayoutInflater mInflater;
	
	public ThemeListAdapter(Context context, List<HashMap<String,String>> data) {
		mData=data;
		mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return mData.size();
	}
	
	public Object getItem(int position) {
		return mData.get(position);
	}
	
	/**
	 * The id is just the position, so ids shift when items are added or removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Because styling follows position, inserting or removing an entry also shifts which style
	 * each later entry gets.
	 */
	public void addItem(int position,HashMap<String,String> aItem) {
		mData.add(position,aItem);
	}

	public void removeItem(int position) {
		mData.remove(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		
		if (v==null) {
			v=mInflater.inflate(R.layout.list_theme, parent, false);
		}
		
		HashMap<String,String> aItem=mData.get(position);
		if (aItem!=null) {
			// The list_theme root must be a ViewGroup whose first child is the TextView.
			TextView tv=(TextView)((ViewGroup)v).getChildAt(0);
			tv.setText(aItem.get("ItemTitle"));
			// Every case sets both background and text color, so a recycled view is fully
			// restyled; a view recycled into a position past 15 keeps its previous style.
			switch (position) {
			case 0:
				tv.setBackgroundResource(R.drawable.bg_white);
				tv.setTextColor(0xFF000000);
				break;
			case 1:
				tv.setBackgroundColor(0xFF000000);
				tv.setTextColor(0xCCFFFFFF);
				break;
			case 2:
				tv.setBackgroundResource(R.drawable.bg_oldpaper);
				tv.setTextColor(0xFF000000);
				break;
			case 3:
				tv.setBackgroundColor(0xFF202823);
				tv.setTextColor(0xCCFFFFFF);
				break;
			case 4:
				tv.setBackgroundResource(R.drawable.bg_lightblue);
				tv.setTextColor(0xFF000000);
				break;
			case 5:
				tv.setBackgroundColor(0xFFFFF0E2);
				tv.setTextColor(0xFF000000);
				break;
			case 6:
				tv.setBackgroundResource(R.drawable.bg_green);
				tv.setTextColor(0xCCFFFFFF);
				break;
			case 7:
				tv.setBackgroundColor(0xFF002828);
				tv.setTextColor(0xCCFFFFFF);
				break;
			case 8:
				{
					Resources res=parent.getResources();
					Bitmap bm=BitmapFactory.decodeResource(res,R.drawable.bg_brown);
					BitmapDrawable d=new BitmapDrawable(res,bm);
					d.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
					tv.setBackgroundDrawable(d);
				}
				tv.setTextColor(0xCCFFFFFF);
				break;
			case 9:
				tv.setBackgroundResource(R.drawable.bg_yellow);
				tv.setTextColor(0xFF000000);
				break;
			case 10:
				tv.setBackgroundResource(R.drawable.bg_rock);
				tv.setTextColor(0xFF000000);
				break;
			case 11:
				{
					Resources res=parent.getResources();
					Bitmap bm=BitmapFactory.decodeResource(res,R.drawable.bg_bluepaper);
					BitmapDrawable d=new BitmapDrawable(res,bm);
					d.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
					tv.setBackgroundDrawable(d);
				}
				tv.setTextColor(0xCCFFFFFF);
				break;
			case 12:
				tv.setBackgroundColor(0xFFE6EACF);
				tv.setTextColor(0xFF000000);
				break;
			case 13:
				tv.setBackgroundColor(0xFFCBE4CA);
				tv.setTextColor(0xFF000000);
				break;
			case 14:
				tv.setBackgroundResource(R.drawable.bg_gray);
				tv.setTextColor(0xCCFFFFFF);
				break;
			case 15:
				tv.setBackgroundColor(0xFF002333);
				tv.setTextColor(0xCCFFFFFF);
				break;
			}
		}
		return v;
	}
}
