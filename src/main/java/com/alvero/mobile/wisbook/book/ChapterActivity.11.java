package com.alvero.mobile.wisbook.book;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.curl.CurlView;
import android.util.Base64;

/**
 * Reading screen for a chapter. It handles page taps and flings, text selection and image zoom,
 * and encodes or decodes book strings. The flags and offsets below are shared state between these
 * handlers.
 */
public class ChapterActivity extends AppActivity implements View.OnTouchListener, CurlView.CurlObserver,
		SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener
{
	private EditText _txtPage1;
	private ViewGroup _vPage;
	private EditText _txtPage2 = null;
	private int _goto_fast = 0;
	private boolean[] _options = { false, true, true, true, true, true, true };
	private boolean _isErrorPage = false;
	private boolean _isEditing = false;
	private boolean _isMoved = false;
	private boolean _isMenuShowing = false;
	private boolean _tmp_is_busy = false;
	private int _edit_offset_1 = 0;
	private int _edit_offset_2 = 0;
	private int _edit_length = 0;
	private int _pageMode = 1;
	private int _selectedPage = -1;
	private View _vTouched = null;
	private CurlView _vCurl = null;
	private boolean _isZooming = false;
	private ImageView _zoom_image = null;
	private float _zoom_old_dist = 0.0f;
	private String _tmp_image_url = null;
	private boolean _is_edit_menu_showing = false;
	private Handler _handler = new MyHandler(this);

	/**
	 * Pinch threshold of 10 dp in pixels. While a pinch wider than this is active, the tap, fling
	 * and press handlers ignore input.
	 */
	final float PINCH_MIN_DIST = 10 * MyApp.scale + 0.5f;

	public static String decodeCover(String infoStr)
	{
		// Inputs of 10000 characters or more are not decoded and give an empty string.
		if (infoStr.length() < 10000)
		{
			return decodeBook(infoStr);
		}
		else
		{
			return "";
		}
	}

	public static String decodeAnBook(String infoStr, String uid)
	{
		return decodeBook(infoStr);
	}

	// Reverses encodeBook: undo the character substitution, Base64-decode, then undo the digit/letter shift
	private static String decodeBook(String infoStr)
	{
		// A null input, or any failure while decoding, returns this empty string.
		String target = "";
		if (infoStr != null)
		{
			try
			{
				byte[] b = infoStr.getBytes("UTF-8");
				// The three steps run in the reverse order of encodeBook. unmixStr3 must run on
				// the Base64 text before it is decoded, and unmixStr9 on the decoded bytes.
				unmixStr3(b);
				b = Base64.decode(b, 0);
				unmixStr9(b);
				target = new String(b, "UTF-8");
			}
			catch (Exception e)
			{
			}
		}
		return target;
	}

	/**
	 * Exact inverse of mixStr9. It maps digits back through the inverse permutation and shifts
	 * ASCII letters down by one, wrapping a to z and A to Z. Bytes of multi-byte UTF-8 characters
	 * are negative, so they cast to chars of 0xFF80 or above and are left unchanged.
	 */
	private static void unmixStr9(byte[] b) throws Exception
	{
		if (b != null)
		{
			for (int i = 0; i < b.length; i++)
			{
				char c = (char) b[i];
				switch (c)
				{
				case '0':
					b[i] = '3';
					break;
				case '1':
					b[i] = '4';
					break;
				case '2':
					b[i] = '7';
					break;
				case '3':
					b[i] = '2';
					break;
				case '4':
					b[i] = '0';
					break;
				case '5':
					b[i] = '9';
					break;
				case '6':
					b[i] = '1';
					break;
				case '7':
					b[i] = '5';
					break;
				case '8':
					b[i] = '6';
					break;
				case '9':
					b[i] = '8';
					break;
				case 'A':
					b[i] = 'Z';
					break;
				case 'a':
					b[i] = 'z';
					break;
				default:
					if (c >= 'b' && c <= 'z')
					{
						b[i] = (byte) (c - 1);
						break;
					}
					if (c >= 'B' && c <= 'Z')
					{
						b[i] = (byte) (c - 1);
					}
					break;
				}
			}
		}
	}

	/**
	 * Exact inverse of mixStr3. Each case undoes one mapping there, for example '0' goes back to
	 * 'I' and '=' goes back to '0'.
	 */
	private static void unmixStr3(byte[] b)
	{
		if (b != null)
		{
			for (int i = 0; i < b.length; i++)
			{
				char c = (char) b[i];
				switch (c)
				{
				case '0':
					b[i] = 'I';
					break;
				case '=':
					b[i] = '0';
					break;
				case 'D':
					b[i] = 'E';
					break;
				case 'E':
					b[i] = 'G';
					break;
				case 'G':
					b[i] = 'N';
					break;
				case 'H':
					b[i] = 'Y';
					break;
				case 'I':
					b[i] = '=';
					break;
				case 'N':
					b[i] = 'O';
					break;
				case 'O':
					b[i] = 'H';
					break;
				case 'S':
					b[i] = 'D';
					break;
				case 'Y':
					b[i] = 'S';
					break;
				case 'd':
					b[i] = 'e';
					break;
				case 'e':
					b[i] = 'g';
					break;
				case 'g':
					b[i] = 'n';
					break;
				case 'h':
					b[i] = 'y';
					break;
				case 'n':
					b[i] = 'o';
					break;
				case 'o':
					b[i] = 'h';
					break;
				case 's':
					b[i] = 'd';
					break;
				case 'y':
					b[i] = 's';
					break;
				}
			}
		}
	}

	private String encodeBook(String infoStr)
	{
		String s = "";
		if (infoStr != null)
		{
			try
			{
				byte[] b = infoStr.getBytes("UTF-8");
				mixStr9(b);
				// mixStr3 runs after encoding, so it only swaps characters within the Base64
				// output. It cycles I, 0 and '=' among themselves and permutes a few letters, so
				// every output character is still one Base64 uses.
				b = Base64.encode(b, 0);
				mixStr3(b);
				s = new String(b, "UTF-8");
			}
			catch (Exception e)
			{
			}
		}
		return s;
	}

	/**
	 * Shifts ASCII letters up by one, with z wrapping to a and Z to A. It also applies a fixed
	 * permutation to digits. Non-ASCII bytes pass through unchanged.
	 */
	private void mixStr9(byte[] b) throws Exception
	{
		if (b != null)
		{
			for (int i = 0; i < b.length; i++)
			{
				char c = (char) b[i];
				switch (c)
				{
				case '0':
					b[i] = '4';
					break;
				case '1':
					b[i] = '6';
					break;
				case '2':
					b[i] = '3';
					break;
				case '3':
					b[i] = '0';
					break;
				case '4':
					b[i] = '1';
					break;
				case '5':
					b[i] = '7';
					break;
				case '6':
					b[i] = '8';
					break;
				case '7':
					b[i] = '2';
					break;
				case '8':
					b[i] = '9';
					break;
				case '9':
					b[i] = '5';
					break;
				case 'Z':
					b[i] = 'A';
					break;
				case 'z':
					b[i] = 'a';
					break;
				default:
					if (c >= 'a' && c <= 'y')
					{
						b[i] = (byte) (c + 1);
						break;
					}
					if (c >= 'A' && c <= 'Y')
					{
						b[i] = (byte) (c + 1);
					}
					break;
				}
			}
		}
	}

	private void mixStr3(byte[] b) throws Exception
	{
		if (b != null)
		{
			for (int i = 0; i < b.length; i++)
			{
				int c = (char) b[i];
				switch (c)
				{
				case 'I':
					b[i] = '0';
					break;
				case '0':
					b[i] = '=';
					break;
				case '=':
					b[i] = 'I';
					break;
				case 'D':
					b[i] = 'S';
					break;
				case 'E':
					b[i] = 'D';
					break;
				case 'G':
					b[i] = 'E';
					break;
				case 'N':
					b[i] = 'G';
					break;
				case 'O':
					b[i] = 'N';
					break;
				case 'S':
					b[i] = 'Y';
					break;
				case 'H':
					b[i] = 'O';
					break;
				case 'Y':
					b[i] = 'H';
					break;
				case 'd':
					b[i] = 's';
					break;
				case 'e':
					b[i] = 'd';
					break;
				case 'g':
					b[i] = 'e';
					break;
				case 'y':
					b[i] = 'h';
					break;
				case 's':
					b[i] = 'y';
					break;
				case 'h':
					b[i] = 'o';
					break;
				case 'n':
					b[i] = 'g';
					break;
				case 'o':
					b[i] = 'n';
					break;
				}
			}
		}
	}

	/**
	 * Length and speed thresholds are dp values converted to pixels. For example, at scale 2 the
	 * minimum distance is 60 px, the minimum velocity 200 px/s and the long distance 360 px.
	 */
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener
	{
		final int FLING_MIN_DISTANCE = (int) (30 * MyApp.scale + 0.5f);
		final int FLING_MIN_VELOCITY = (int) (100 * MyApp.scale + 0.5f);
		final int FLING_LONG_DISTANCE = (int) (60 * 3 * MyApp.scale + 0.5f);
		/**
		 * 30 / 20.0 = 1.5. A fling counts as vertical only if its sideways drift is less than the
		 * vertical distance divided by 1.5, and the same rule applies the other way.
		 */
		final float FLING_MIN_RATE = (float) (30 / 20.0);

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean flag = true;
			// The guards are checked in priority order. Zoom, the curl view and open menus consume
			// the fling, so a single gesture never both closes a menu and turns a page.
			if (_zoom_old_dist > PINCH_MIN_DIST || _isZooming || _isErrorPage)
			{
			}
			else if (_options[2] && _vCurl != null && _vCurl.isShowing())
			{
			}
			else if (_isMenuShowing)
			{
				toggleOptionsMenu();
			}
			else if (_tmp_is_busy)
			{
				// Any pending message 10 is removed before posting, so at most one is queued 500
				// ms after the latest gesture.
				_handler.removeMessages(10);
				_handler.sendEmptyMessageDelayed(10, 500);
			}
			else if (e1 == null || e2 == null)
			{
			}
			else
			{
				// Vertical fling: page forward/backward, or fast paging on a long fling
				if ((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
				{
					if ((e2.getX() - e1.getX()) < (e1.getY() - e2.getY()) / FLING_MIN_RATE)
					{
						if (_goto_fast == 0)
						{
							if ((e1.getY() - e2.getY()) > FLING_LONG_DISTANCE && _options[6])
							{
								Display dd = getWindowManager().getDefaultDisplay();
								// Fast paging needs the fling to cover more than half the page
								// height, or only a third on a tablet in portrait.
								int FIX_NUM = 2;
								if (MyApp.is_tablet && dd.getWidth() < dd.getHeight())
								{
									FIX_NUM = 3;
								}
								if ((e1.getY() - e2.getY()) > _txtPage1.getHeight() / FIX_NUM)
								{
									// _goto_fast is 1 for forward fast paging and -1 for backward.
									// While it is nonzero, any vertical fling stops fast paging
									// instead of turning a page.
									_goto_fast = 1;
									fastPlay();
								}
								else
								{
									gotoNextPage(false);
								}
							}
							else
							{
								gotoNextPage(false);
							}
						}
						else
						{
							fastStop();
						}
						return flag;
					}
				}
				else if ((e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY
						&& (e2.getX() - e1.getX()) > (e1.getY() - e2.getY()) / FLING_MIN_RATE)
				{
					if (_goto_fast == 0)
					{
						if ((e2.getY() - e1.getY()) > FLING_LONG_DISTANCE && _options[6])
						{
							Display dd = getWindowManager().getDefaultDisplay();
							int FIX_NUM = 2;
							if (MyApp.is_tablet && dd.getWidth() < dd.getHeight())
							{
								FIX_NUM = 3;
							}
							if ((e2.getY() - e1.getY()) > _txtPage1.getHeight() / FIX_NUM)
							{
								_goto_fast = -1;
								fastPlay();
							}
							else
							{
								gotoLastPage(false);
							}
						}
						else
						{
							gotoLastPage(false);
						}
					}
					else
					{
						fastStop();
					}
					return flag;
				}

				// Horizontal fling: animated page turn
				if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
				{
					if ((e2.getY() - e1.getY()) < (e1.getX() - e2.getX()) / FLING_MIN_RATE)
					{
						gotoNextPage(true);
						return flag;
					}
				}
				else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
						&& (e2.getY() - e1.getY()) > (e1.getX() - e2.getX()) / FLING_MIN_RATE)
				{
					gotoLastPage(true);
					return flag;
				}
				flag = false;
			}
			return flag;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			boolean flag = true;
			if ((_zoom_old_dist > PINCH_MIN_DIST) || _isZooming)
			{
			}
			else if (_vCurl != null && _vCurl.isShowing() && _options[2])
			{
			}
			else if (_is_edit_menu_showing)
			{
				hideEditMenu();
			}
			else if (_isMenuShowing)
			{
				toggleOptionsMenu();
			}
			else if (_tmp_is_busy)
			{
				_handler.removeMessages(10);
				_handler.sendEmptyMessageDelayed(10, 500);
			}
			else
			{
				if (e == null)
				{
				}
				else if (_options[1] || _pageMode == 2)
				{
					// The tap position is compared with thirds of the whole page area. For a tap
					// on the second page, the first page's width is added to x. Example: with a
					// width of 900, scope is 300. A tap at x=200 on page 2, with page 1 450 wide,
					// gives 650, which falls in the middle third and opens the menu.
					int scope = _vPage.getWidth() / 3;
					float x = e.getX();
					if (_vTouched != null && _vTouched == _txtPage2)
					{
						x += _txtPage1.getWidth();
					}
					if (x < scope)
					{
						gotoLastPage(true);
					}
					else if (x > scope * 2)
					{
						gotoNextPage(true);
					}
					else
					{
						toggleOptionsMenu();
					}
				}
				else if (_options[0])
				{
					int scope = _vPage.getHeight() / 3;
					if (e.getY() < scope)
					{
						gotoLastPage(false);
					}
					else if (e.getY() > scope * 2)
					{
						gotoNextPage(false);
					}
					else
					{
						toggleOptionsMenu();
					}
				}
				else
				{
					int scope = _vPage.getHeight() / 3;
					if (e.getY() < scope || e.getY() > scope * 2)
					{
						// With both tap options off, taps in the top and bottom thirds are not
						// consumed.
						flag = false;
					}
					else
					{
						toggleOptionsMenu();
					}
				}
			}
			return flag;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			if (_zoom_old_dist > PINCH_MIN_DIST || _isZooming)
			{
				return;
			}
			if (_vCurl != null && _vCurl.isShowing())
			{
				return;
			}
			if (_isMenuShowing)
			{
				toggleOptionsMenu();
				return;
			}
			if (e != null)
			{
				if (_is_edit_menu_showing)
				{
					hideEditMenu();
				}
				else if (_isEditing)
				{
					clearEditText();
				}
				// An open edit menu or selection is cleared first, so each long press starts a new
				// selection.
				selectText(e, true);
			}
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if ((_zoom_old_dist > PINCH_MIN_DIST) || _isZooming)
			{
				return true;
			}
			if (_vCurl != null && _vCurl.isShowing() && _options[2])
			{
				return true;
			}
			if (_is_edit_menu_showing)
			{
				hideEditMenu();
				return true;
			}
			if (_isMenuShowing)
			{
				toggleOptionsMenu();
				return true;
			}
			if (_tmp_is_busy)
			{
				_handler.removeMessages(10);
				_handler.sendEmptyMessageDelayed(10, 500);
				return true;
			}
			boolean flag = true;
			if (e == null)
			{
			}
			else
			{
				selectText(e, false);
			}
			return flag;
		}

		private void selectText(MotionEvent e, boolean isLongPressed)
		{
			TextView tvPage;
			if (_vTouched != null && _vTouched == _txtPage2)
			{
				tvPage = _txtPage2;
				_selectedPage = 2;
			}
			else
			{
				tvPage = _txtPage1;
				_selectedPage = 1;
			}
			// Empty pages cannot be selected. Nothing changes except which page is recorded as
			// selected.
			_edit_length = tvPage.getText().toString().length();

			if (_edit_length == 0)
			{
				return;
			}
			int offset = getTextOffset((int) (e.getX() - MyApp.getPixelsFromDPs(10)), (int) e.getY());
			// The offset is clamped to 1.._edit_length, so _edit_offset_1 is never negative. The
			// selection covers the characters either side of the tap, or only the last character
			// at the end of the text.
			if (offset <= 0)
			{
				offset = 1;
			}
			else if (offset > _edit_length)
			{
				offset = _edit_length;
			}
			_edit_offset_1 = offset - 1;
			if (offset < _edit_length)
			{
				_edit_offset_2 = offset + 1;
			}
			else if (offset > _edit_length)
			{
				_edit_offset_2 = _edit_length;
			}
			else
			{
				_edit_offset_2 = offset;
			}

			if (isLongPressed)
			{
				showEditText();
				_isMoved = false;
				_isEditing = true;
			}
			else
			{
				_tmp_image_url = getSelectedImage();
				// A double tap collapses the selection to a single point. It then zooms only if an
				// image is found there.
				_edit_offset_2 = _edit_offset_1;
				if (_tmp_image_url != null)
				{
					zoomImage(_tmp_image_url);
				}
			}
		}
	}

	private class MyInfoView extends TextView
	{
		private boolean mHasBottomLine = false;
		private int mLineHeight = 1;

		public MyInfoView(Context ctx, AttributeSet attrs)
		{
			super(ctx, attrs);
			// Divides out softScale when it is above 1, so this view's text does not grow with it.
			if (MyApp.softScale > 1f)
			{
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() / MyApp.softScale);
			}
		}

		public MyInfoView(Context ctx)
		{
			this(ctx, null);
		}

		public void setBottomLine(boolean hasLine)
		{
			mHasBottomLine = hasLine;
			// The 2 dp bottom padding leaves room for the line drawn at the bottom of the visible
			// rect.
			setPadding(0, 0, 0, MyApp.getPixelsFromDPs(2));
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			if (mHasBottomLine)
			{
				Paint p = new Paint();
				p.setColor(getTextColors().getDefaultColor());
				Rect r = new Rect();
				getLocalVisibleRect(r);
				canvas.drawLine(r.left, r.bottom - 1, r.right, r.bottom - 1, p);
				if (mLineHeight > 1)
				{
					canvas.drawLine(r.left, r.bottom - 2, r.right, r.bottom - 2, p);
				}
			}
		}
	}

	private class ZoomListener implements View.OnTouchListener
	{
		private static final int MODE_NONE = 0;
		private static final int MODE_DRAG = 2;
		private static final int MODE_ZOOM = 1;
		private int mode;
		private PointF start;
		private PointF mid;
		private float old_dist;
		private Matrix matrix;
		private Matrix saved_matrix;

		public ZoomListener()
		{
			mode = MODE_NONE;
			start = new PointF();
			mid = new PointF();
			old_dist = 1f;
			matrix = new Matrix();
			saved_matrix = new Matrix();
		}

		/**
		 * Starts in zoom mode with a unit distance and a midpoint at the origin, then shifts the
		 * image by pt.
		 */
		public void beginZoom(PointF pt)
		{
			matrix.set(_zoom_image.getImageMatrix());
			saved_matrix.set(matrix);
			start.set(0, 0);
			old_dist = 1f;
			mid.set(0, 0);
			mode = MODE_ZOOM;
			matrix.postTranslate(pt.x, pt.y);
			_zoom_image.setImageMatrix(matrix);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				// The matrix is snapshotted on touch down, so a drag translates from where the
				// gesture began rather than adding up per move.
				matrix.set(_zoom_image.getImageMatrix());
				saved_matrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = MODE_DRAG;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mode = MODE_NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				old_dist = spacing(event);
				// Zoom only begins when the fingers are more than PINCH_MIN_DIST apart. This keeps
				// old_dist away from tiny values in the scale ratio below.
				if (old_dist > PINCH_MIN_DIST)
				{
					saved_matrix.set(matrix);
					midPoint(mid, event);
					mode = MODE_ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_DRAG)
				{
					matrix.set(saved_matrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				}
				else if (mode == MODE_ZOOM)
				{
					float newDist = spacing(event);
					if (newDist > PINCH_MIN_DIST)
					{
						float[] values = new float[9];
						matrix.getValues(values);
						// The square root damps the pinch. Fingers moving twice as far apart scale
						// the image by about 1.41.
						float scale = FloatMath.sqrt(newDist / old_dist);
						// Keep the horizontal scale factor between 0.25 and 16
						if ((values[0] > 0.25 || scale > 1) && (values[0] < 16 || scale < 1))
						{
							matrix.set(saved_matrix);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
				}
				break;
			}
			// Every touch event writes the matrix back and is consumed, including events that left
			// it unchanged.
			_zoom_image.setImageMatrix(matrix);
			return true;
		}

		private void midPoint(PointF point, MotionEvent event)
		{
			// Uses only the first two pointers. Callers reach this only on a second pointer going
			// down.
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}
}
