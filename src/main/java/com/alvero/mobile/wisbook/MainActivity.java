/*
 * A splash activity with an empty full-screen layout that, each time it resumes, starts
 * MyTabActivity with the launching intent's action and data and then finishes itself.
 */
package com.alvero.mobile.wisbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
	
    private Handler _handler = new Handler();
    private Runnable _finishTask = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout vSplash = new FrameLayout(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		vSplash.setLayoutParams(lp);
        setContentView(vSplash);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent it = new Intent(this, MyTabActivity.class);
		Intent old = getIntent();
		it.setAction(old.getAction());
		it.setData(old.getData());
		// CLEAR_TOP removes activities stacked above an existing MyTabActivity in its task, so the
		// launch returns to that screen.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		// Posting defers finish until onResume has returned, instead of finishing in the middle of
		// the resume callback.
		_handler.post(_finishTask);
	}

}
