/*
 * Base for the app's activities that reapplies the app's density change after configuration
 * changes and runs MyTabActivity.doUpgrade whenever an activity restarts. It also gives subclasses
 * a helper that fills a menu container with clickable text rows.
 */
package com.alvero.mobile.wisbook;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

abstract public class AppActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
		// The density is changed again only when MyApp.softScale enlarges the UI and the screen
		// density is below 1.5, so high-density screens keep their own metrics.
		if(MyApp.softScale > 1f) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			if(dm.density < 1.5) {
				MyApp.changeDensity(dm);
				res.updateConfiguration(newConfig, dm);
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		MyTabActivity.doUpgrade(this);
	}
	
	/**
     * 将items中的数据作为菜单项添加到menu中
     * @param items 数据表
     * @param inflater 用户载入菜单项的布局文件
     * @param item_height 菜单项的高度
     * @param listener 菜单项的点击事件监听器
     */
    protected void insertMenuRow(ViewGroup menu, String[] items, LayoutInflater inflater, 
    								int item_height, View.OnClickListener listener) {
    	int count = items.length;
    	for(int j = 0; j < count; j++) {
    		TextView menuItem = (TextView)inflater.inflate(R.layout.action_item, null);
    		menuItem.setLayoutParams(new ViewGroup.LayoutParams(
    								ViewGroup.LayoutParams.FILL_PARENT, item_height));
    		menuItem.setOnClickListener(listener);
    		menuItem.setId(j + 1);
    		menuItem.setText(items[j]);
    		menuItem.setTypeface(Typeface.MONOSPACE);
    		menuItem.setTextColor(0xFF996633);
    		menu.addView(menuItem);
    		
    		if(j < count - 1) {
    		    View div1 = new View(menu.getContext());
                div1.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, 1));
                div1.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
        		menu.addView(div1);
    		}
    	}
    }
}
