package com.alvero.mobile.wisbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsFromTheLauncher() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		android.view.View v = android.view.LayoutInflater.from(a).inflate(R.layout.main, null);
		System.out.println("DBG " + v + " " + v.getId() + " " + v.findViewById(android.R.id.tabcontent) + " " + v.findViewById(android.R.id.tabs));
		DbgTabs.custom=false; Robolectric.buildActivity(DbgTabs.class).setup();
		DbgTabs.custom=true; Robolectric.buildActivity(DbgTabs.class).setup();
		MyTabActivity tabs = Robolectric.buildActivity(MyTabActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		TabWidget tw = tabs.getTabHost().getTabWidget();
		assertEquals(4, tw.getTabCount());
		System.out.println(((TextView) tabs.findViewById(R.id.title)).getText());
		System.out.println(tabs.getCurrentActivity());
	}
}
