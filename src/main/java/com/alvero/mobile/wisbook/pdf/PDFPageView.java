package com.alvero.mobile.wisbook.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

/** One adapter position of the PDF reader: the page (two pages side by side in two-page mode) fitted
 * into the reader's size and centred, rendered in the background through PDFPageAdapter.renderPage,
 * with the current search result's hits drawn on it. */
public class PDFPageView extends View {
	private static final int HIT_COLOR = 0x802080FF;
	private final PDFPageAdapter _adapter;
	private final Point _parentSize;
	private final Paint _hitPaint = new Paint();
	private int _page = 0;
	private float _scale = 0;
	private Bitmap _bitmap = null;
	private SafeAsyncTask<Void, Void, Bitmap> _render = null;

	public PDFPageView(Context c, PDFPageAdapter adapter, Point parentSize) {
		super(c);
		_adapter = adapter;
		_parentSize = parentSize;
		_hitPaint.setColor(HIT_COLOR);
	}

	public int getPage() {
		return _page;
	}

	/** Shows nothing for the position until its size is known. */
	public void blank(int page) {
		stopRender();
		_page = page;
		_bitmap = null;
		invalidate();
	}

	/** Shows the position whose size in page units is size. */
	public void setPage(final int page, PointF size) {
		blank(page);
		_scale = Math.min(_parentSize.x / size.x, _parentSize.y / size.y);
		final int w = Math.max(1, (int)(size.x * _scale)), h = Math.max(1, (int)(size.y * _scale));
		_render = new SafeAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				_adapter.renderPage(page, bm, w, h, 0, 0, w, h);
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				_render = null;
				_bitmap = bm;
				invalidate();
			}
		};
		_render.safeExecute();
	}

	private void stopRender() {
		if (_render != null) {
			_render.cancel(false);
			_render = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_bitmap == null) return;
		float left = (getWidth() - _bitmap.getWidth()) / 2, top = (getHeight() - _bitmap.getHeight()) / 2;
		canvas.drawBitmap(_bitmap, left, top, null);
		SearchTaskResult result = SearchTaskResult.get();
		if (result != null && result.pageNumber == _page && result.hits != null) {
			for (RectF hit : result.hits) {
				canvas.drawRect(left + hit.left * _scale, top + hit.top * _scale,
						left + hit.right * _scale, top + hit.bottom * _scale, _hitPaint);
			}
		}
	}
}
