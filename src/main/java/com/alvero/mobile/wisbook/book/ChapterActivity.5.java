package com.alvero.mobile.wisbook.book;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import java.util.HashMap;

public class ChapterActivity extends AppActivity implements View.OnTouchListener, CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener
{
	private SharedPreferences	_prefs				= null;
	private Resources			_res;
	private ChapterView			_txtChapter;
	private ViewGroup			_vPage;
	private EditText			_txtPage1;
	private EditText			_txtPage2			= null;
	private AdView				_vAd				= null;
	private String				_chapterID 			= null;
	private String				_chapterTitle		= null;
	private int					_index				= 0;
	private int					_themeID			= -1;
	private boolean[]			_options			= { false, true, true, true, true, true, true };
	private boolean				_tmp_is_busy		= false;
	private boolean				_tmp_is_resumed		= false;
	private boolean				_tmp_is_drawing		= false;
	private int					_padding 			= 0;
	private int					_pageMode			= 1;
	private CurlView 			_vCurl				= null;
	private Bitmap				_bgCurl				= null;
	private Bitmap				_bgFlippedCurl		= null;
	private Bitmap				_bgHeader			= null;
	private Bitmap				_bmpCurlPage 		= null;
	private Bitmap				_bmpCurlLeft		= null;
	private Bitmap				_bmpCurlRight		= null;
	private Bitmap				_bmpCurlBack		= null;
	private boolean				_tmp_is_curl_paused	= false;
	private boolean				_tmp_is_act_paused	= false;
	private boolean				_is_bg_curl_ready	= false;
	private boolean				_is_bg_header_ready	= false;
	private boolean				_is_bmp_page_ready	= false;
	private boolean 			_is_bmp_page_dirty	= false;
	private int 				_bmp_page_no		= 0;
	private int					_bmp_back_page_no	= 0;
	private int					_curl_top_margin	= 0;
	private boolean             _is_tip_shown       = false;
	private boolean 			_is_setting_showing	= false;
	private View 				_vZoom				= null;
	private boolean				_isZooming			= false;
	private ZoomListener		_zoomListener		= null;
	private ImageView			_zoom_image			= null;
	private String 				_tmp_image_url 		= null;
	private Handler				_handler			= new MyHandler(this);
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// While a draw is in progress, defer this work: any pending message 11 is removed first so
		// only one retry, 100 ms later, is ever queued.
		if(_tmp_is_drawing)
		{
			_tmp_is_busy = true;
			_handler.removeMessages(11);
			_handler.sendEmptyMessageDelayed(11, 100);
		}
		else
		{
			if(_tmp_is_resumed)
			{
				_tmp_is_resumed = false;
				// After a resume with the fullscreen option, switch to fullscreen, drop the top
				// margin and return early. The rest of this work happens after message 11 fires
				// 500 ms later, once the new layout has settled.
				if(MyApp.title_height > 0 && _options[3])
				{
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					((FrameLayout.LayoutParams)_vPage.getLayoutParams()).topMargin = 0;
					_tmp_is_busy = true;
					_handler.sendEmptyMessageDelayed(11, 500);
					return;
				}
			}
			
			if(hasFocus && !_tmp_is_act_paused)
			{
				if(!_is_tip_shown && !_is_setting_showing)
	    		{
	    			_is_tip_shown = true;
	    			if(_options[0] || _options[1])
	    			{
	    				String tip_shown_xy = _prefs.getString("tip_shown_xy", null);
	        			// The tip is shown when no value is stored, when "x" is stored and option
	        			// 0 is on, or when "y" is stored and option 1 is on. Afterwards "y" is
	        			// stored if option 0 is on and "x" otherwise.
	        			if(tip_shown_xy == null || (tip_shown_xy.equals("x") && _options[0] || tip_shown_xy.equals("y") && _options[1]))
	        			{
	        				showDialog(13);
	        				
	        				if(_options[0])
	        				{
	        					tip_shown_xy = "y";
	        				}
	        				else
	        				{
	        					tip_shown_xy = "x";
	        				}
	        				SharedPreferences.Editor data = _prefs.edit();
	        				data.putString("tip_shown_xy", tip_shown_xy);
	        				data.commit();
	        			}
	    			}
	    		}
				
				if(_options[2])
				{
					// Curl handling runs only while _index is below 1999. The same bound decides
					// whether chapterIndex is saved when changing chapters.
					if(_index < 1999)
					{	
						if(_vCurl != null && !_vCurl.isInitialized())
						{
							_vCurl.setInitialized();
						}
						
						if(_tmp_is_curl_paused)
						{
							_tmp_is_curl_paused = false;
							if(_vCurl != null && _vCurl.isInitialized())
							{
								showCurl();
								if(_bgHeader != null)
								{
									if(_is_bmp_page_dirty)
									{
										_is_bmp_page_dirty = false;
										setCurlBitmap();
									}
									else if(!_is_bmp_page_ready)
									{
										_handler.sendEmptyMessage(4);
									}
								}
							}
						}
						
						if(_bgHeader == null)
						{
							initBgHeader();
						}
						prepareCurlBg();
					}
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////
	
	private void showZoomView(Drawable bmp)
	{
		if(_vZoom == null)
		{
			LayoutInflater inflater	 = LayoutInflater.from(this);
			_vZoom = inflater.inflate(R.layout.zoom, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			_vZoom.setLayoutParams(lp);
			_vZoom.setBackgroundColor(Color.BLACK);
			
			Button btnCancel = (Button)_vZoom.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					saveImageToFile(_tmp_image_url);
				}
			});
			
			_zoom_image = (ImageView)_vZoom.findViewById(R.id.image);
			
			if(_zoomListener == null)
			{
				_zoomListener = new ZoomListener();
			}
			
			_zoom_image.setOnTouchListener(_zoomListener);
		}
		
		_vPage.addView(_vZoom);
		_vZoom.bringToFront();
		_isZooming = true;
		
		// The image fills the page width and the page height less 50 dp.
		_zoom_image.setLayoutParams(new LinearLayout.LayoutParams(
			_vPage.getWidth(),
			_vPage.getHeight() - MyApp.getPixelsFromDPs(50)));
		_zoom_image.setImageDrawable(bmp);
	}
	
	////////////////////////////////////////////////////////
	
	private void hideZoomView()
	{
		_vPage.removeView(_vZoom);
		// Dropping the reference makes the next showZoomView inflate a fresh view.
		_vZoom = null;
		_isZooming = false;
	}
	
	private void initBgHeader()
	{
		View root = _vPage.getRootView();
		root.setDrawingCacheEnabled(true);
		
		try
		{
			Bitmap screenshot = root.getDrawingCache();
			if(screenshot == null)
			{
				return;
			}
			
			// With the fullscreen option the title bar is not in the screenshot, so the strip
			// starts at the curl margin instead of below the title.
			int shadowTop = MyApp.title_height + _curl_top_margin;
			if(MyApp.title_height > 0 && _options[3])
			{
				shadowTop = _curl_top_margin;
			}
			
			// Strip height is min(_padding - 1, 10) minus the curl top margin, e.g. padding 8 and
			// margin 2 give 7 - 2 = 5 rows. A result of zero or less makes bitmap creation throw,
			// which the catch turns into _is_bg_header_ready = false.
			int shadowHeight = _padding - 1;
			if(shadowHeight > 10)
			{
				shadowHeight = 10;
			}
			shadowHeight -= _curl_top_margin;
			
			int w = screenshot.getWidth();
			_bgHeader = createBitmap(_bgHeader, w, shadowHeight);
			Canvas canvas = new Canvas(_bgHeader);
			
			Rect src = new Rect(0, shadowTop, w, shadowTop + shadowHeight);
			Rect dst = new Rect(0, 0, w, shadowHeight);
			
			canvas.drawBitmap(screenshot, src, dst, null);
			
			screenshot.recycle();
			_is_bg_header_ready = true;
		}
		catch (Throwable e)
		{
			_is_bg_header_ready = false;
		}
		finally
		{
			// Runs on every path, including the early return on a null screenshot, so the drawing
			// cache is never left enabled.
			root.setDrawingCacheEnabled(false);
		}
	}
	
	private void initCurlView()
	{
		_vCurl = new CurlView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
		lp.topMargin = _curl_top_margin;
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		_vCurl.setLayoutParams(lp);
		_vCurl.setBackgroundColor(Color.TRANSPARENT);
		_vCurl.setCurlObserver(this);
		_vCurl.init(MyApp.scale);
		
		if(_pageMode == 1)
		{
			_vCurl.setViewMode(1);
		}
		else
		{
			_vCurl.setViewMode(2);
		}
		
		// Index 0 places the curl view behind the page views already in _vPage.
		_vPage.addView(_vCurl, 0);
	}
	
	private void prepareCurlBg()
	{
		if(_vCurl == null)
		{
			initCurlView();
		}
		
		if(_bgCurl == null || !_is_bg_curl_ready)
		{
			if(_bgHeader == null || !_is_bg_header_ready)
			{
				initBgHeader();
				// Give up until the header strip can be captured; _is_bg_curl_ready stays false so
				// a later call retries.
				if(_bgHeader == null || !_is_bg_header_ready) return;
			}
			
			int w = _vPage.getWidth();
			int h = _vPage.getHeight();
			
			_bgCurl = createBitmap(_bgCurl, w, h);
			Canvas canvas = new Canvas(_bgCurl);
			_vPage.getBackground().draw(canvas);
			canvas.drawBitmap(_bgHeader, 0, 0, null);
			
			if(_pageMode == 2)
			{
				_bgFlippedCurl = createBitmap(_bgFlippedCurl, w, h);
				Canvas canvasFlipped = new Canvas(_bgFlippedCurl);
				
				Matrix mat = new Matrix();
				// The mirrored background is used as the back face of two-page curls.
				mat.setScale(-1, 1);
				mat.postTranslate(w, 0);
				canvasFlipped.drawBitmap(_bgCurl, mat, null);
			}
			
			_is_bg_curl_ready = true;
			setCurlBitmap();
		}
	}
	
	private Bitmap createBitmap(Bitmap bmp, int w, int h)
	{
		return createBitmap(bmp, w, h, false);
	}
	
	/**
	 * Reuses bmp when its size already matches and clears it to transparent. Otherwise any old
	 * bitmap is recycled and a new one allocated. ARGB_8888 is used only when the curl view
	 * reports NPOT support and this is not a back face; all other cases get ARGB_4444.
	 */
	private Bitmap createBitmap(Bitmap bmp, int w, int h, boolean isBackface)
	{
		if(bmp == null)
		{
			if(_vCurl != null && _vCurl.isSupportNPOT() && !isBackface)
			{
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			else
			{
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			}
		}
		else if(bmp.getWidth() == w && bmp.getHeight() == h)
		{
			bmp.eraseColor(Color.TRANSPARENT);
		}
		else
		{
			if(!bmp.isRecycled()) bmp.recycle();
			
			if(_vCurl != null && _vCurl.isSupportNPOT() && !isBackface)
			{
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			else
			{
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			}
		}
		
		return bmp;
	}
	
	private void setCurlBitmap()
	{
		Canvas canvas;
		try
		{
			if(_bgCurl == null || !_is_bg_curl_ready)
			{
				prepareCurlBg();
			}
			
			int w = _vPage.getWidth();
			int h = _vPage.getHeight() - _curl_top_margin;
			_vCurl.removeBmps();
			
			if(_pageMode == 1)
			{	
				int curlW = _vCurl.getCurlWidth(w);
				int curlH = _vCurl.getCurlHeight(h);
				
				View source = (View)_txtPage1.getParent();
				_bmpCurlPage = createBitmap(_bmpCurlPage, curlW, curlH);
				canvas = new Canvas(_bmpCurlPage);
				source.draw(canvas);
				_bmp_page_no = _txtChapter.getPageNo();
				
				_bmpCurlRight = createBitmap(_bmpCurlRight, curlW, curlH);
				canvas = new Canvas(_bmpCurlRight);
				canvas.drawBitmap(_bgCurl, 0, -_curl_top_margin, null);
				canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, null);
				_vCurl.setRightBmp(_bmpCurlRight, w, h, curlW, curlH);
			}
			else
			{
				// In two-page mode each half is curled on its own. The left half comes from
				// _txtPage1, the right half from _txtPage2, and the right page's number is current
				// + 1.
				w /= 2;
				int curlW = _vCurl.getCurlWidth(w);
				int curlH = _vCurl.getCurlHeight(h);
				
				View source = (View)_txtPage1.getParent();
				_bmpCurlPage = createBitmap(_bmpCurlPage, curlW, curlH);
				canvas = new Canvas(_bmpCurlPage);
				source.draw(canvas);
				
				Rect src = new Rect(0, _curl_top_margin, w, h);
				Rect dst = new Rect(0, 0, w, h);
				
				_bmpCurlLeft = createBitmap(_bmpCurlLeft, curlW, curlH);
				canvas = new Canvas(_bmpCurlLeft);
				canvas.drawBitmap(_bgCurl, src, dst, null);
				canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, null);
				_vCurl.setLeftBmp(_bmpCurlLeft, w, h, curlW, curlH);
				
				// _bmpCurlPage is reused for the second page, so it is cleared before _txtPage2 is
				// drawn into it.
				_bmpCurlPage.eraseColor(Color.TRANSPARENT);
				View source1 = (View)_txtPage2.getParent();
				canvas = new Canvas(_bmpCurlPage);
				source1.draw(canvas);
				_bmp_page_no = _txtChapter.getPageNo() + 1;
					
				Rect src1 = new Rect(w, _curl_top_margin, w * 2, h);
				
				_bmpCurlRight = createBitmap(_bmpCurlRight, curlW, curlH);
				canvas = new Canvas(_bmpCurlRight);
				canvas.drawBitmap(_bgCurl, src1, dst, null);
				canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, null);
				_vCurl.setRightBmp(_bmpCurlRight, w, h, curlW, curlH);
			}
			
			_is_bmp_page_ready = true;
			_bmp_back_page_no = 0;
		}
		catch (Throwable e)
		{
			_is_bmp_page_ready = false;
		}
	}
	
	private void resetCurlBitmap()
	{
		// Puts back the last built bitmaps without redrawing them; does nothing if none were ever
		// built.
		if(_bmpCurlRight != null)
		{
			int w = _vPage.getWidth();
			int h = _vPage.getHeight() - _curl_top_margin;
			if(_pageMode == 2)
			{
				w /= 2;
			}
			
			int curlW = _vCurl.getCurlWidth(w);
			int curlH = _vCurl.getCurlHeight(h);
			_vCurl.removeBmps();
			_vCurl.setRightBmp(_bmpCurlRight, w, h, curlW, curlH);
			if(_pageMode == 2)
			{
				_vCurl.setLeftBmp(_bmpCurlLeft, w, h, curlW, curlH);
			}
			_is_bmp_page_ready = true;
		}
	}
	
	private boolean setCurlBack(View source, int target, int pageNo)
	{
		Canvas canvas;
		try
		{
			int w = _vPage.getWidth();
			int h = _vPage.getHeight() - _curl_top_margin;
			
			if(_pageMode == 1)
			{
				int curlW = _vCurl.getCurlWidth(w);
				int curlH = _vCurl.getCurlHeight(h);
				
				// Page and back bitmaps are cached by page number, so repeated curls of the same
				// page skip redrawing them. setCurlBitmap resets _bmp_back_page_no to 0 to force
				// the back to be rebuilt.
				if(pageNo != _bmp_page_no)
				{
					_bmpCurlPage = createBitmap(_bmpCurlPage, curlW, curlH);
					canvas = new Canvas(_bmpCurlPage);
					source.draw(canvas);
					_bmp_page_no = pageNo;
				}
				
				if(pageNo != _bmp_back_page_no)
				{
					_bmpCurlBack = createBitmap(_bmpCurlBack, curlW, curlH, true);
					canvas = new Canvas(_bmpCurlBack);
					// The back face is the theme 1 solid grey or the curl background, with the
					// page drawn over it at alpha 40 of 255 (about 16%) so the text shows through
					// faintly.
					if(_themeID == 1)
						canvas.drawColor(0xFF606060);
					else
						canvas.drawBitmap(_bgCurl, 0, 0, null);
					
					Paint paint = new Paint();
					paint.setAlpha(40);
					canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, paint);
					_bmp_back_page_no = pageNo;
				}
				
				if(target == 1)
				{
					_vCurl.setBackBmp(_bmpCurlBack, 2);
				}
				else
				{
					_bmpCurlLeft = createBitmap(_bmpCurlLeft, curlW, curlH);
					canvas = new Canvas(_bmpCurlLeft);
					canvas.drawBitmap(_bgCurl, 0, -_curl_top_margin, null);
					canvas.drawBitmap(_bmpCurlPage, 0, -_curl_top_margin, null);
					_vCurl.setLeftBmp(_bmpCurlLeft, w, h, curlW, curlH);
					_vCurl.setBackBmp(_bmpCurlBack, 1);
				}
			}
			else if(_pageMode == 2)
			{
				if(pageNo != _bmp_back_page_no)
				{
					w /= 2;
					int curlW = _vCurl.getCurlWidth(w);
					int curlH = _vCurl.getCurlHeight(h);
					
					if(pageNo != _bmp_page_no)
					{
						_bmpCurlPage = createBitmap(_bmpCurlPage, curlW, curlH);
						canvas = new Canvas(_bmpCurlPage);
						source.draw(canvas);
						_bmp_page_no = pageNo;
					}
					
					// In two-page mode this passes isBackface = false, so the back can get
					// ARGB_8888, unlike in single-page mode.
					_bmpCurlBack = createBitmap(_bmpCurlBack, curlW, curlH);
					canvas = new Canvas(_bmpCurlBack);
					
					if(target == 2)
					{
						Rect src = new Rect(0, _curl_top_margin, w, h);
						Rect dst = new Rect(0, 0, w, h);
						canvas.drawBitmap(_bgFlippedCurl, src, dst, null);
					}
					else
					{
						Rect src = new Rect(w, _curl_top_margin, w * 2, h);
						Rect dst = new Rect(0, 0, w, h);
						canvas.drawBitmap(_bgFlippedCurl, src, dst, null);
					}
					
					// Mirror the page horizontally: x maps to w - x, e.g. with w = 540 column 0
					// lands at 540. The negative y shift drops the top margin.
					Matrix mat = new Matrix();
					mat.setScale(-1, 1);
					mat.postTranslate(w, - _curl_top_margin);
					canvas.drawBitmap(_bmpCurlPage, mat, null);
					_bmp_back_page_no = pageNo;
				}
				
				if(target == 2)
				{
					_vCurl.setBackBmp(_bmpCurlBack, 1);
				}
				else
				{
					_vCurl.setBackBmp(_bmpCurlBack, 2);
				}
			}
		}
		catch (Throwable e)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onCurlRendered(boolean isCanceled)
	{
		((View)_txtPage1.getParent()).bringToFront();
		if(_txtPage2 != null) 
		{
			((View)_txtPage2.getParent()).bringToFront();
		}
		
		// A canceled curl restores the previous bitmaps; a completed one redraws from the new page
		// state.
		if(isCanceled)
		{
			resetCurlBitmap();
		}
		else
		{
			setCurlBitmap();
		}
	}
	
	@Override
	public void onCurlCanceled(int oldPage)
	{
		gotoPage(oldPage, true);
		_handler.sendEmptyMessageDelayed(5, 100);
	}
	
	@Override
	public void onCurlBegin()
	{
		_handler.sendEmptyMessageDelayed(6, 100);
	}
	
	////////////////////////////////////////////////////////
	
	private void gotoPage(int pageNo, boolean isCurling)
	{
		int oldPage = _txtChapter.getPageNo();
		_txtChapter.setPageNo(pageNo);
		// The page number is read back after setting it, and the text is redrawn only if it really
		// changed.
		if(oldPage != _txtChapter.getPageNo())
		{
			setPageText(isCurling);
		}
	}
	
	private boolean gotoLastChapter(boolean isToLastPage)
	{
		boolean result = false;
		if(_index > 0)
		{
			MyApp appCtx = (MyApp)getApplicationContext();
			
			_index--;
			HashMap<String, String> chapter = appCtx.chapters.get(_index);
			String id = chapter.get("id");
			
			// Consecutive entries may share the current chapter's id; up to two more are stepped
			// over to reach a different chapter.
			if(id.equals(_chapterID))
			{
				if(_index > 0)
				{
					_index--;
					chapter = appCtx.chapters.get(_index);
					id = chapter.get("id");
				}
				
				if(id.equals(_chapterID))
				{
					if(_index > 0)
					{
						_index--;
						chapter = appCtx.chapters.get(_index);
						id = chapter.get("id");
					}
				}
			}
			
			if(!id.equals(_chapterID))
			{
				_chapterID = id;
				_chapterTitle = chapter.get("title");
				appCtx.chapter_content = null;
				
				// Suffix asks openChapter to start at the chapter's last page
				if(isToLastPage) _chapterID += "*999999";
				
				setPageTheme(_prefs);
				openChapter();
				if(_index < 1999)
				{
					appCtx.chapterIndex = _index;
				}
				
				result = true;
			}
		}
		
		return result;
	}
	
	private boolean gotoNextChapter()
	{
		boolean result = false;
		MyApp appCtx = (MyApp)getApplicationContext();
		if(_index < appCtx.chapters.size() - 1)
		{
			_index++;
			HashMap<String, String> chapter = appCtx.chapters.get(_index);
			String id = chapter.get("id");
			
			// Same as going back: up to two entries repeating the current id are skipped. Reaching
			// the end of the list shows the "over" toast.
			if(id.equals(_chapterID))
			{
				if(_index < appCtx.chapters.size() - 1)
				{
					_index++;
					chapter = appCtx.chapters.get(_index);
					id = chapter.get("id");
					
					if(id.equals(_chapterID))
					{
						if(_index < appCtx.chapters.size() - 1)
						{
							_index++;
							chapter = appCtx.chapters.get(_index);
							id = chapter.get("id");
						}
						else
						{
							Toast.makeText(this, _res.getString(R.string.info_over), 0).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, _res.getString(R.string.info_over), 0).show();
				}
			}
			
			if(!id.equals(_chapterID))
			{
				_chapterID = id;
				_chapterTitle = chapter.get("title");
				appCtx.chapter_content = null;
				
				setPageTheme(_prefs);
				openChapter();
				
				if(_index < 1999)
				{
					appCtx.chapterIndex = _index;
				}
				
				result = true;
			}
		}
		else
		{
			Toast.makeText(this, _res.getString(R.string.info_over), 0).show();
		}
		
		return result;
	}
	
	////////////////////////////////////////////////////////
	
	private void cleanPage(TextView tv)
	{
		hideEditMenu();
		if(_vAd != null)
		{
			_vAd.setVisibility(View.INVISIBLE);
		}
		
		// Remove added child views, keeping the first one and those with the reserved ids
		ViewGroup vGroup = (ViewGroup)tv.getParent();
		// Walk from the end so removals don't shift the indices still to be visited; index 0 is
		// never removed.
		for(int i = vGroup.getChildCount() - 1; i > 0; i--)
		{
			int id = vGroup.getChildAt(i).getId();
			if(id != 9 && id != 1001 && id != 1002)
			{
				vGroup.removeViewAt(i);
			}
		}
	}
	
}
