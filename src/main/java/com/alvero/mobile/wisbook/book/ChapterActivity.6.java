package com.alvero.mobile.wisbook.book;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ChapterActivity extends AppActivity implements
		View.OnTouchListener, CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener,
		TextToSpeech.OnInitListener {
	private Resources _res = null;
	private SharedPreferences _prefs = null;
	private ChapterView _txtChapter;
	private EditText _txtPage2 = null;
	private EditText _txtPage1;
	private ViewGroup _vPage;
	private int _goto_fast = 0;
	private GestureDetector mGestureDetector = null;
	private String _storeID = null;
	private String _chapterID = null;
	private String _chapterTitle = null;
	private String _bookName = null;
	private String _bookID = null;
	private int _index = 0;
	private boolean[] _options = { false, true, true, true, true, true, true };
	private boolean _isEditing = false;
	private boolean _isMoved = false;
	private boolean _isMenuShowing = false;
	private boolean _tmp_is_busy = false;
	private String _copy_str = null;

	private int _padding = 0;
	private int _padding_right_px = 0;
	private int _edit_offset_1 = 0;
	private int _edit_offset_2 = 0;
	private int _edit_length = 0;

	private int _pageMode = 1;
	private View _vTouched = null;

	private CurlView _vCurl = null;
	private boolean _is_bmp_page_ready = false;
	private boolean _is_setting_showing = false;
	private boolean _is_more_showing = false;
	private boolean _isZooming = false;

	private ZoomListener _zoomListener = null;
	private float _zoom_old_dist = 0;
	private String _tmp_image_url = null;

	private LinearLayout _edit_menu = null;
	private LinearLayout _modify_menu = null;
	private LinearLayout _speech_menu = null;
	private boolean _is_edit_menu_showing = false;
	private int _handle_event_x = 0;
	private int _handle_event_y = 0;
	private int _handle_margin_left = 0;
	private int _handle_margin_top = 0;

	private SpeechService _speechTask = null;

	// 处理消息
	private Handler _handler = new MyHandler(this);

	final float PINCH_MIN_DIST = 10 * MyApp.scale+0.5f;

	/**
	 * While zoomed, every key is consumed so the page underneath never reacts; only a released
	 * Back closes the zoom view.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (_isZooming) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_UP) {
				hideZoomView();
			}
			return true;
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SEARCH:
			// Search is only offered while _index is below 1999; the key is consumed either way.
			if (_index < 1999 && event.getAction() == KeyEvent.ACTION_UP) {
				doSearch(null);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (_is_edit_menu_showing) {
				if (event.getAction() == KeyEvent.ACTION_UP)
					hideEditMenu();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// An open settings or more dialog is closed first, so Menu dismisses it instead of
				// toggling the options menu.
				if (_is_setting_showing) {
					dismissDialog(11);
					return true;
				}
				if (_is_more_showing) {
					dismissDialog(22);
					return true;
				}
				toggleOptionsMenu();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// While text-to-speech is talking, the volume keys fall through to the default
			// handling and change the volume instead of brightness.
			if(_speechTask != null && _speechTask._tts != null && _speechTask._tts.isSpeaking()) {
				break;
			}
			
			// Brightness steps once per key-down, so holding the key repeats it; the up event is
			// still consumed.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				addBrightness(1);
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(_speechTask != null && _speechTask._tts != null && _speechTask._tts.isSpeaking()) {
				break;
			}
			
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				addBrightness(-1);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				gotoNextPage(true);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				gotoNextPage(false);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				gotoLastPage(false);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				gotoLastPage(true);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void doSearch(String key) {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("id", _chapterID);
		intent.putExtra("title", _chapterTitle);
		intent.putExtra("bookID", _bookID);
		intent.putExtra("bookName", _bookName);
		intent.putExtra("store", _storeID);
		intent.putExtra("index", _index);
		intent.putExtra("text", _txtChapter.getText());
		if(key != null) {
			intent.putExtra("key", key);
		}
		// At index 1999 the search screen is reused from the back stack rather than stacked again.
		if(_index == 1999) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
		((MyApp)getApplicationContext()).chapter_content = null;
	}

	/**
	 * Inverse of setBrightnessByProgress. A negative brightness means the system default and shows
	 * as progress 29, which maps back to 0.12 + 19/50 = 0.50. Example: 0.50 gives (0.50 - 0.12) *
	 * 50 + 10 = 29.
	 */
	private int getProgressFromBrightness(WindowManager.LayoutParams params) {
		int progress;
		if (params.screenBrightness < 0) {
			progress = Math.round(29f);
		} else {
			if (params.screenBrightness < 0.12f) {
				progress = Math
						.round((params.screenBrightness - 0.02f) * 100f);
			} else {
				progress = Math.round((params.screenBrightness - 0.12f)
						* 50f + 10f);
			}
		}
		return progress;
	}

	/**
	 * Two linear ranges. Progress 0..9 gives 0.02..0.11 in steps of 0.01. Progress 10 and up gives
	 * 0.12 plus 0.02 per step, so the cap of 54 reaches 0.12 + 44/50 = 1.0.
	 */
	private void setBrightnessByProgress(int progress,
			WindowManager.LayoutParams params) {
		if (progress >= 10) {
			params.screenBrightness = (progress - 10) / 50f + 0.12f;
		} else {
			params.screenBrightness = progress / 100f + 0.02f;
		}
		getWindow().setAttributes(params);
	}

	private void addBrightness(int value) {
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		int progress = getProgressFromBrightness(params);

		progress += value;
		if (progress < 0) {
			progress = 0;
		}
		// 54 is the progress that maps to full brightness 1.0.
		if (progress > 54) {
			progress = 54;
		}
		setBrightnessByProgress(progress, params);
		SharedPreferences.Editor data = _prefs.edit();
		data.putFloat("brightness", params.screenBrightness);
		data.commit();
	}

	private void saveImageToFile(final String url) {
		if (url == null || url.length() == 0)
			return;

		final MyApp appCtx = (MyApp) getApplicationContext();
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			AppUtils.showErrorDialog(this,
					_res.getString(R.string.error_nosdcard));
		} else {
			String imageFile = AppUtils.getSdcardPath() + "/download";
			File dir = new File(imageFile);
			if (!dir.exists()) {
				dir.mkdir();
			}
			// A timestamp in the name keeps each save from overwriting an earlier one.
			imageFile += "/wisbook-" + System.currentTimeMillis();
			// Web images are taken from the in-memory cache in temp_images, not downloaded again.
			if (url.toLowerCase().startsWith("http://")) {
				if (appCtx.temp_images == null)
					return;
				Drawable drawable = appCtx.temp_images.get(url);
				if (drawable != null) {
					Bitmap bmp = null;
					try {
						int pageWidth = _txtPage1.getWidth() - _txtPage1.getPaddingLeft()
								- _txtPage1.getPaddingRight();
						Rect bounds = drawable.getBounds();
						if (bounds.bottom > 0) {
							// The drawable is drawn into a page-wide canvas at its own bounds and
							// then cropped to left..right, so the saved file holds only the image
							// area.
							bmp = Bitmap.createBitmap(
									pageWidth,
									bounds.bottom,
									(drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
											: Bitmap.Config.RGB_565));
							bmp.eraseColor(0);
							Canvas canvas = new Canvas(bmp);
							drawable.draw(canvas);
							Bitmap bitmp0 = Bitmap.createBitmap(bmp,
									bounds.left, 0,
									bounds.right - bounds.left, bounds.bottom);
							// The full-width bitmap is no longer needed once cropped; the outer
							// finally only recycles it if this line was not reached.
							bmp.recycle();
							// Anything not ending in .png is saved as JPEG.
							if (url.endsWith(".png")) {
								imageFile += ".png";
							} else {
								imageFile += ".jpg";
							}
							BufferedOutputStream out = new BufferedOutputStream(
									new FileOutputStream(imageFile));
							try {
								if (imageFile.endsWith(".png"))
									bitmp0.compress(Bitmap.CompressFormat.PNG, 80, out);
								else
									bitmp0.compress(Bitmap.CompressFormat.JPEG, 80,
											out);
								out.flush();
								Toast.makeText(this,
										_res.getString(R.string.info_imagesaved),
										Toast.LENGTH_SHORT).show();
							} finally {
								out.close();
								bitmp0.recycle();
							}
						}
					} catch (Exception e) {
						Toast.makeText(
								this,
								_res.getString(R.string.error_saveimage) + ":"
										+ e.getMessage(), Toast.LENGTH_SHORT)
								.show();
					} finally {
						if (bmp != null && bmp.isRecycled() == false)
							bmp.recycle();
					}
				}
			} else {
				File fSource = new File(url);
				if (fSource.exists()) {
					try {
						int dotIndex = url.lastIndexOf('.');
						imageFile += url.substring(dotIndex);
						AppUtils.copyFile(new File(url), new File(imageFile));
						Toast.makeText(this,
								_res.getString(R.string.info_imagesaved),
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(
								this,
								_res.getString(R.string.error_saveimage) + ":"
										+ e.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this,
							_res.getString(R.string.error_imgnoexist),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void zoomImage(final String url) {
		if (url == null || url.length() == 0)
			return;

		Drawable drawable = null;
		if (url.toLowerCase().startsWith("http://")) {
			final MyApp appCtx = (MyApp) getApplicationContext();
			if (appCtx.temp_images == null)
				return;
			drawable = appCtx.temp_images.get(url);
		} else {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				AppUtils.showErrorDialog(this,
						_res.getString(R.string.error_nosdcard));
				return;
			} else {
				File fSource = new File(url);
				if (!fSource.exists()) {
					Toast.makeText(this,
							_res.getString(R.string.error_imgnoexist),
							Toast.LENGTH_SHORT).show();
					return;
				}
				drawable = Drawable.createFromPath(url);
			}
		}
		if (drawable != null) {
			// Centres the image in the page. The offsets go negative when the image is larger than
			// the page.
			int x = (_vPage.getWidth() - drawable.getIntrinsicWidth()) / 2;
			int y = (_vPage.getHeight() - drawable.getIntrinsicHeight()) / 2;
			showZoomView(drawable);
			_zoomListener.beginZoom(new PointF(x, y));
		}
	}

	/*
	 * 触摸事件处理。
	 * (non-Javadoc)
	 * @see
	 * android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch while fast paging is running only stops it.
		if (_goto_fast != 0) {
			fastStop();
			return true;
		}
		if (_isEditing) {
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
				_isEditing = false;
				if (_isMoved) {
					_isMoved = false;
				}
				// A selected image takes priority over selected text. The text menu appears only
				// for a non-empty range.
				_tmp_image_url = getSelectedImage();
				if (_tmp_image_url != null) {
					clearEditText();
					showDialog(15);
				} else if (_edit_offset_1 != _edit_offset_2) {
					_copy_str = getCopyText();
					if (_copy_str != null && _copy_str.length() > 0) {
						showEditMenu();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				_isMoved = true;
				int offset = getTextOffset((int) event.getX(),(int) event.getY());
				// Clamps the selection end to the text length.
				if (offset > _edit_length)
					offset = _edit_length;
				_edit_offset_2 = offset;
				showEditText();
				break;
			}
		} else {
			int id = v.getId();
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (id) {
			case R.id.txtPage1:
			case R.id.txtPage2:
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (_isZooming)
						return true;
					if (_isMenuShowing) {
						toggleOptionsMenu();
						_tmp_is_busy = true;
						_vTouched = v;
						mGestureDetector.onTouchEvent(event);
						return true;
					}
					_zoom_old_dist = 0;
					// Page curl runs only when option 2 is on, a curl view exists and _index is
					// below 1999.
					if (_options[2] && _vCurl != null && _index < 1999) {
						if(_vCurl.isShowing())
							return true;
						int x = (int) event.getX();
						int y = (int) event.getY();
						// Touches in the right margin turn forward. In two-page mode only the
						// right page (_txtPage2) accepts them.
						if (x > v.getWidth() - _padding + _padding_right_px) {
							if (v == _txtPage2 || v == _txtPage1 && _pageMode == 1) {
								// The curl view spans both pages, so right-page x is shifted by
								// one page width.
								if(v == _txtPage2){
									x += v.getWidth();
								}
								final int oldPage = _txtChapter.getPageNo();
								final int pageNo = _txtChapter.getNextPage();
								if (pageNo > 0) {
									// The page bitmaps must be ready before the curl is brought to
									// the front.
									if(!_is_bmp_page_ready){
										setCurlBitmap();
									}
									if (_is_bmp_page_ready && _vCurl.showOnFront()) {
										// Single-page mode captures the old page as the curl back
										// before the text advances. Two-page mode advances the
										// text first and captures the new page. If capture fails,
										// the text has still moved and the page changes without
										// animation.
										if (_pageMode == 1) {
											if (setCurlBack((View) _txtPage1.getParent(),
													1, oldPage)) {
												setPageText(true);
												_vCurl.doTouchDown(x, y, oldPage, 1);
											} else {
												setPageText(true);
												_vCurl.sendToBack(false);
											}
										} else {
											setPageText(true);
											if (setCurlBack((View) _txtPage1.getParent(),
													1, pageNo)) {
												_vCurl.doTouchDown(x, y, oldPage, 1);
											} else {
												_vCurl.sendToBack(false);
											}
										}
										return true;
									}
								}
							}
						} else if (x < _padding && v == _txtPage1) {
							final int oldPage = _txtChapter.getPageNo();
							final int pageNo = _txtChapter.getLastPage();
							if (pageNo > 0) {
								if(!_is_bmp_page_ready){
									setCurlBitmap();
								}
								if (_is_bmp_page_ready && _vCurl.showOnFront()) {
									if (_pageMode == 1) {
										setPageText(true);
										if (setCurlBack((View) _txtPage1.getParent(),
												2, pageNo)) {
											_vCurl.doTouchDown(x, y, oldPage, 2);
										} else {
											_vCurl.sendToBack(false);
										}
									} else {
										setPageText(true);
										// In two-page mode the right page of the previous spread,
										// pageNo + 1, is captured.
										if (setCurlBack((View) _txtPage2.getParent(),
												2, pageNo + 1)) {
											_vCurl.doTouchDown(x, y, oldPage, 2);
										} else {
											_vCurl.sendToBack(false);
										}
									}
									return true;
								}
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP: {
					// Schedules handler message 10 one second after a touch that closed the
					// options menu.
					if(_tmp_is_busy){
						_handler.sendEmptyMessageDelayed(10, 1000);
					}
					
					_zoom_old_dist = 0;
					if (_isZooming)
						return true;
					if (_options[2] && _vCurl != null && _index < 1999 && _vCurl.isShowing()) {
						if(_vCurl.isAnimating())
							return true;
						int x = (int) event.getX();
						int y = (int) event.getY();
						if (v == _txtPage2)
							x += v.getWidth();

						final int localX = x;
						final int localY = y;
						// Finishing the curl is posted to the main looper so it runs after this
						// event returns.
						Handler mainHandler = new Handler(getMainLooper());
						mainHandler.post(new Runnable() {
							public void run() {
								_vCurl.doTouchUp(localX, localY);
							}
						});
						return true;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
					// A pinch is a second finger down (recorded at ACTION_POINTER_DOWN) followed
					// by the spread growing by more than PINCH_MIN_DIST. Its moves are consumed so
					// they do not turn the curl.
					if (!_is_edit_menu_showing && _zoom_old_dist > PINCH_MIN_DIST) {
						if (!_isZooming) {
							float newDist = spacing(event);
							if ((newDist - _zoom_old_dist) > PINCH_MIN_DIST) {
								_tmp_image_url = getPinchImage(event);
								if (_tmp_image_url != null) {
									zoomImage(_tmp_image_url);
								}
							}
						}
						return true;
					}
					if (_isZooming)
						return true;
					if (_is_edit_menu_showing) return true;
					if (_options[2] && _vCurl != null && _index < 1999 && _vCurl.isShowing()) {
						if(_vCurl.isAnimating())
							return true;
						int x = (int) event.getX();
						int y = (int) event.getY();
						if (v == _txtPage2) {
							x += v.getWidth();
						}
						_vCurl.doTouchMove(x, y);
						return true;
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (_isZooming)
						return true;
					_zoom_old_dist = spacing(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Schedules message 10 after 100 ms when a pinch ends, only if one is not
					// already pending.
					if(!_tmp_is_busy && _zoom_old_dist > PINCH_MIN_DIST) {
						_tmp_is_busy = true;
						_handler.sendEmptyMessageDelayed(10, 100);
					}
					_zoom_old_dist = 0;
					if (_isZooming)
						return true;
					break;
				default:
					break;
				}
				break;
			case R.id.pageno:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int pageNo = ((SeekBar) v).getProgress();
					if (pageNo != _txtChapter.getPageNo())
						gotoPage(pageNo, false);
				}
				// Returning false lets the SeekBar still handle its own touch events.
				return false;
			case 1001:
			case 1002:
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// The down point is kept in parent coordinates, event plus view offset, so the
					// move math below is not thrown off as the handle itself moves.
					_handle_event_x = (int) event.getX() + v.getLeft();
					_handle_event_y = (int) event.getY() + v.getTop();
					FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) v
							.getLayoutParams();
					_handle_margin_left = fl.leftMargin;
					_handle_margin_top = fl.topMargin;
					if (_edit_menu != null)
						_edit_menu.setVisibility(View.INVISIBLE);
					if (_modify_menu != null)
						_modify_menu.setVisibility(View.INVISIBLE);
					// Dragging a selection handle hides the floating menus and stops any speech in
					// progress.
					if (_speech_menu != null) {
						_speech_menu.setVisibility(View.INVISIBLE);
						if (_speechTask != null){
							_speechTask.stopSpeech(this);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// New margin = margin at touch-down + finger displacement since touch-down.
					int pos_x = _handle_margin_left + (int) event.getX() + v.getLeft() - _handle_event_x;
					int pos_y = _handle_margin_top + (int) event.getY()+ v.getTop() - _handle_event_y;
					moveEditMark(v, pos_x, pos_y);
					break;
				case MotionEvent.ACTION_UP:
					// The edit menu appears only when the selection range holds text; otherwise it
					// is hidden.
					if (_edit_offset_1 != _edit_offset_2) {
						_copy_str = getCopyText();
						if (_copy_str != null && _copy_str.length() > 0) {
							showEditMenu();
							break;
						}
					}
					hideEditMenu();
					break;
				}
				return true;
			}
			_vTouched = v;
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private void toggleOptionsMenu() {
		if (_isMenuShowing) {
			onMenuClosed();
			dismissDialog(21);
		} else {
			showDialog(21);
			showTitleBar();
		}
	}
	
	private void hideCurl() {
		_vCurl.removeBmps();
		_vCurl.doSynRender();
		_vCurl.onPause();
	}

	private void showCurl() {
		_vCurl.onResume();
		_vCurl.doSynRender();
	}
	
}
