/*
 * Forwards each scroll-position change to one optional listener, passing the view itself with the
 * new and old offsets, so a single listener can tell several views apart.
 */
package com.alvero.mobile.wisbook;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener of each scroll.
 */
public class MyScrollView extends ScrollView {

	public interface OnScrollListener {
		void onScrollChanged(ScrollView v, int x, int y, int oldx, int oldy);
	}

	private OnScrollListener mOnScrollListener = null;

	public MyScrollView(Context context) {
		super(context);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// The listener is null until one is set, and the call is simply skipped then.
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
