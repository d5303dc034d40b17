package com.alvero.mobile.wisbook.pdf;

import android.content.Context;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.book.PDFActivity;

import java.util.LinkedList;

/**
 * The PDF reader's page area: shows one adapter position at a time (1-based; in two-page mode odd
 * positions only, each holding a left and a right page) with its neighbours ready beside it.
 * A horizontal drag slides the pages when sliding is enabled; a fling turns the page; with fast play
 * enabled a long vertical fling (over half the height) keeps turning pages until a touch or the end.
 * A tap toggles PDFActivity's menu, a touch keeps its screen on, each page change is reported to
 * its onMoveToPage.
 */
public class PDFReaderView extends ViewGroup {
	private static final int SLIDE_TIME = 300;
	private static final int FAST_PLAY_TIME = 250;
	private static final int FRAME_TIME = 16;
	private PDFPageAdapter _adapter = null;
	private int _pageMode = 1;
	private int _pageNo = 0;
	private boolean _slideEnabled = true;
	private boolean _fastPlayEnabled = true;
	private final SparseArray<View> _pages = new SparseArray<View>();
	private final LinkedList<View> _recycled = new LinkedList<View>();
	private int _offsetX = 0;
	private int _slideTarget = 0;
	private int _fastDir = 0;
	private boolean _flung = false;
	private final Scroller _scroller;
	private final GestureDetector _gestures;
	private final PDFActivity _act;

	public PDFReaderView(Context c) {
		super(c);
		_act = c instanceof PDFActivity ? (PDFActivity)c : null;
		_scroller = new Scroller(c);
		_gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				_fastDir = 0;
				_flung = false;
				if (!_scroller.isFinished()) endSlide();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (_slideEnabled && Math.abs(dx) > Math.abs(dy)) {
					_offsetX -= (int)dx;
					if (_offsetX > 0 && neighbour(-1) == 0) _offsetX = 0;
					if (_offsetX < 0 && neighbour(1) == 0) _offsetX = 0;
					layoutPages();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (e1 == null) return false;
				_flung = true;
				float dy = e2.getY() - e1.getY();
				if (Math.abs(vx) > Math.abs(vy)) {
					move(vx < 0 ? 1 : -1);
				} else if (_fastPlayEnabled && Math.abs(dy) > getHeight() / 2) {
					_fastDir = dy < 0 ? 1 : -1;
					post(_fastPlayer);
				} else move(dy < 0 ? 1 : -1);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (_act != null) _act.toggleOptionsMenu();
				return true;
			}
		});
	}

	public void setAdapter(PDFPageAdapter adapter) {
		_adapter = adapter;
		SearchTaskResult.set(null); // hits belong to the document and page mode they were found in
		clearPages();
		requestLayout();
	}

	public PDFPageAdapter getAdapter() {
		return _adapter;
	}

	/** 1: one page a position, 2: two pages side by side. */
	public void setPageMode(int mode) {
		_pageMode = mode;
	}

	public int getPageMode() {
		return _pageMode;
	}

	public void setSlideEnabled(boolean enabled) {
		_slideEnabled = enabled;
	}

	public void setFastPlayEnabled(boolean enabled) {
		_fastPlayEnabled = enabled;
		if (!enabled) _fastDir = 0;
	}

	/** The shown position: 1-based, the left page's number in two-page mode. */
	public int getPageNo() {
		return _pageNo;
	}

	/** Shows page pageNo (in two-page mode with the odd page on the left); reset renders it anew. */
	public void showPage(int pageNo, boolean reset) {
		if (_adapter == null) return;
		_fastDir = 0;
		_scroller.forceFinished(true);
		_offsetX = 0;
		if (pageNo > _adapter.getCount()) pageNo = _adapter.getCount();
		if (pageNo < 1) pageNo = 1;
		if (_pageMode == 2 && pageNo % 2 == 0) pageNo--;
		if (reset) clearPages();
		setPageNo(pageNo);
	}

	public void moveToNext() {
		move(1);
	}

	public void moveToPrevious() {
		move(-1);
	}

	/** Redraws the page views, so that search hits show or go; with the search bar closed they go. */
	public void resetupChildren() {
		if (getRootView().findViewById(R.id.searchText) == null) SearchTaskResult.set(null);
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).invalidate();
	}

	/** The position dir steps from the shown one, 0 if there is none. */
	private int neighbour(int dir) {
		int p = _pageNo + dir * _pageMode;
		return _adapter != null && p >= 1 && p <= _adapter.getCount() ? p : 0;
	}

	private void move(int dir) {
		if (!_scroller.isFinished()) endSlide();
		if (_slideEnabled && getWidth() > 0) slideTo(neighbour(dir) == 0 ? 0 : -dir * getWidth());
		else if (neighbour(dir) != 0) setPageNo(neighbour(dir));
	}

	private void slideTo(int offset) {
		_slideTarget = offset;
		_scroller.startScroll(_offsetX, 0, offset - _offsetX, 0, SLIDE_TIME);
		postDelayed(_slider, FRAME_TIME);
	}

	private void endSlide() {
		_scroller.abortAnimation();
		removeCallbacks(_slider);
		int dir = _slideTarget < 0 ? 1 : _slideTarget > 0 ? -1 : 0;
		_offsetX = 0;
		_slideTarget = 0;
		if (dir != 0 && neighbour(dir) != 0) setPageNo(neighbour(dir));
		else layoutPages();
	}

	private final Runnable _slider = new Runnable() {
		public void run() {
			if (_scroller.computeScrollOffset()) {
				_offsetX = _scroller.getCurrX();
				layoutPages();
				postDelayed(this, FRAME_TIME);
			} else endSlide();
		}
	};

	private final Runnable _fastPlayer = new Runnable() {
		public void run() {
			if (_fastDir != 0 && neighbour(_fastDir) != 0) {
				setPageNo(neighbour(_fastDir));
				postDelayed(this, FAST_PLAY_TIME);
			} else _fastDir = 0;
		}
	};

	private void setPageNo(int pageNo) {
		boolean moved = pageNo != _pageNo;
		_pageNo = pageNo;
		layoutPages();
		if (moved && _act != null) _act.onMoveToPage(pageNo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (_act != null && e.getActionMasked() == MotionEvent.ACTION_DOWN) _act.setKeepScreenOn();
		_gestures.onTouchEvent(e);
		int action = e.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !_flung && _offsetX != 0)
			slideTo(Math.abs(_offsetX) > getWidth() / 2 ? (_offsetX < 0 ? -getWidth() : getWidth()) : 0);
		return true;
	}

	private void clearPages() {
		removeAllViewsInLayout();
		_pages.clear();
		_recycled.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Page views are made for the size of their parent
		clearPages();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutPages();
	}

	/** Keeps views for the shown position and its neighbours, placed side by side at the slide offset. */
	private void layoutPages() {
		int w = getWidth(), h = getHeight();
		if (_adapter == null || _pageNo < 1 || w == 0 || h == 0) return;
		for (int i = _pages.size() - 1; i >= 0; i--) {
			int p = _pages.keyAt(i);
			if (p != _pageNo && p != neighbour(-1) && p != neighbour(1)) {
				View v = _pages.valueAt(i);
				_pages.removeAt(i);
				removeViewInLayout(v);
				_recycled.add(v);
			}
		}
		for (int dir = -1; dir <= 1; dir++) {
			int p = dir == 0 ? _pageNo : neighbour(dir);
			if (p == 0) continue;
			View v = _pages.get(p);
			if (v == null) {
				v = _adapter.getView(p, _recycled.poll(), this);
				_pages.put(p, v);
				addViewInLayout(v, -1, generateDefaultLayoutParams(), true);
				v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
			int left = dir * w + _offsetX;
			v.layout(left, 0, left + w, h);
		}
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
}
