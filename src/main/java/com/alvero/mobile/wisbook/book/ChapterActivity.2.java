package com.alvero.mobile.wisbook.book;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.curl.CurlView;
import java.io.File;

public class ChapterActivity extends AppActivity implements
		View.OnTouchListener, CurlView.CurlObserver, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {

	private Resources	_res;

	private ChapterView _txtChapter;
	private EditText	_txtPage1;
	private EditText	_txtPage2 = null;

	private TextView	_tvReview = null;

	private AdView		_vAd  = null;

	private TextView	_tvPageNo1 = null;
	private TextView	_tvPageNo2 = null;
	private TextView	_tvHeadline1 = null;
	private TextView	_tvHeadline2 = null;

	private String _storeID = null;
	private String _chapterID = null;
	private String _chapterTitle = null;
	private boolean[] _options = new boolean[]{false, true, true, true, true, true, true};
	private ColorStateList	_linkColors = null;

	private int _padding = 0;
	private int _padding_top_offset = 0;
	private int _padding_review = 0;
	private int _padding_pageno = 0;
	
	/**
	 * Selection offsets are relative to the selected page's text and may come in either order.
	 */
	private int _edit_offset_1 = 0, _edit_offset_2 = 0, _edit_length = 0;

	/**
	 * 1 shows one page, 2 shows two side by side.
	 */
	private int	_pageMode = 1;
	/**
	 * -1 means no page selected.
	 */
	private int _selectedPage  = -1; // 1=first page, 2=second page

	private LinearLayout	_edit_menu = null;
	private LinearLayout	_modify_menu = null;
	private LinearLayout	_speech_menu = null;

	private boolean		_is_edit_menu_showing = false;
	private boolean		_is_keep_speaking = false;

	private ImageView	_handle_left = null;
	private ImageView	_handle_right = null;

	private SpeechService _speechTask = null;

	private void showReview() {

		_tvReview = null;

		int pageCount = _txtChapter.getPageCount();
		int pageNo = _txtChapter.getPageNo();
		// The link appears only when the last page is on screen: pageNo >= pageCount-1 in
		// single-page mode, >= pageCount-2 in two-page mode.
		if (pageNo < pageCount-2 || _pageMode == 1 && pageNo < pageCount-1) {
			return;
		}
		else {
			TextView txtPage = null;
			// Past the end the link goes on the first page; otherwise it goes on the second page,
			// whose number is pageNo+1.
			if (pageNo >= pageCount) {
				txtPage = _txtPage1;
			}
			else {
				pageNo++;
				txtPage = _txtPage2;
			}
			if (txtPage == null) {
				return;
			}
			Layout lo = _txtChapter.getLayout();
			if (lo == null) {
				return;
			}
			int lineCount = _txtChapter.getLineCount();
			int lineNo = _txtChapter.getPageLine(lineCount, pageNo);
			if (lineNo < 0) {
				return;
			}
			lo = txtPage.getLayout();
			if (lo == null) {
				return;
			}
			int lastLine = lo.getLineCount();
			if (lineNo > lastLine) {
				return;
			}
			CharSequence c = txtPage.getText();
			// A page whose text trims to one character and whose HTML holds an img tag counts as
			// an image-only page and gets no review link.
			if (c instanceof Spanned && c.toString().trim().length() == 1
				&& Html.toHtml((Spanned)c).indexOf("<img ") >= 0) {
				return;
			}

			lineNo = lastLine - 1;
			if (lineNo <= 0) {
				lineNo = 1;
			}
			int y = lo.getLineTop(lineNo);

			_padding_review = _padding + y + _padding_top_offset;

			// 마지막페지의 광고위에 표시
			_tvReview = new TextView(this);

			FrameLayout.LayoutParams	fl = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			fl.topMargin = _padding_review;
			fl.gravity = Gravity.CENTER_HORIZONTAL;
			_tvReview.setLayoutParams(fl);

			MyApp app = (MyApp)getApplicationContext();

			if (!_storeID.equals("lc")) {
				if (app.book_reviews != null && app.book_reviews.length() > 0
					&& Integer.parseInt(app.book_reviews) > 0) {
					_tvReview.setText(Html.fromHtml("<u>" + _res.getString(R.string.lbl_review) 
							+ "(" + app.book_reviews + ")</u>"));
				}
				else {
					_tvReview.setText(Html.fromHtml("<u>" + _res.getString(R.string.lbl_review) 
							+ "</u>"));
				}
			}
			else {
				_tvReview.setText(Html.fromHtml("<u>" + _res.getString(R.string.lbl_review) 
						+ "</u>"));
			}
			if (_linkColors != null) {
				_tvReview.setTextColor(_linkColors);
			}
			else {
				_tvReview.setTextColor(0xff338888);
			}
			_tvReview.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtPage.getTextSize());
			setReviewEvent(_tvReview);
			((ViewGroup)txtPage.getParent()).addView(_tvReview);

			if (app.isAdLocalDisabled()) {
				return;
			}

			String ad_forum = app.getPreference("ad_forum");
			// && binds tighter than ||, so any store other than "lc" shows the ad, and "lc" shows
			// it only when ad_forum is "true".
			if (ad_forum != null && ad_forum.equals("true")
				|| !_storeID.equals("lc")) {
				// posY is one text line below the review link's top, so the ad starts below the
				// link.
				showAd(txtPage, app, _padding_review + txtPage.getLineHeight());
			}
		}
	}

	/**
	 * Places the banner at the bottom of the page; if it would cover posY, two-page mode moves it
	 * to the second page, otherwise no ad is shown. A posY of 0 or less skips the overlap test.
	 */
	private void showAd(TextView txtPage, MyApp app, int posY) {

		Layout lo = txtPage.getLayout();
		if (lo == null) {
			return;
		}
		int ad_h = AdSize.BANNER.getHeight();
		// Only a tablet in single-page mode is wide enough for the full banner.
		if (MyApp.is_tablet && _pageMode == 1) {
			ad_h = AdSize.FULL_BANNER.getHeight();
		}
		int ad_padding = 0;
		int ad_Y = txtPage.getHeight() - ad_h;
		if (MyApp.is_tablet) {
			ad_padding = txtPage.getPaddingBottom();
			ad_Y -= ad_padding;
		}

		if (posY > 0 && ad_Y <= posY) {
			if (txtPage == _txtPage1 && _pageMode == 2 && _txtPage2 != null) {
				txtPage = _txtPage2;
				if (txtPage.getLayout() == null) {
					return;
				}
				posY = _padding;
			}
			else {
				return;
			}
		}

		if (ad_Y > posY) {
			// One AdView is made and loaded once; later calls only show it and move it under the
			// current page's parent.
			if (_vAd == null) {
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				fl.setMargins(0, 0, 0, ad_padding);
				_vAd = app.createAdView(this, _pageMode == 2);
				_vAd.setLayoutParams(fl);
				_vAd.setId(9);
				_vAd.setAdListener(app.adListener);
				_vAd.setVisibility(View.VISIBLE);
				((ViewGroup)txtPage.getParent()).addView(_vAd);

				_vAd.loadAd(app.buildAdRequest());
				return;
			}
			_vAd.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_vAd.getLayoutParams();
			lp.setMargins(0, 0, 0, ad_padding);
			if (_vAd.getParent() != txtPage.getParent()) {
				((ViewGroup)_vAd.getParent()).removeView(_vAd);
				((ViewGroup)txtPage.getParent()).addView(_vAd);
			}
		}
	}
	
	public void displayAd() {
		if (_vAd != null) {
			_vAd.setVisibility(View.VISIBLE);
		}
	}

	private TextView initPageInfoBar(ViewGroup vGroup, int gravityX, int gravityY) {

		MyInfoView tv = new MyInfoView(this);
		tv.setSingleLine(true);
		tv.setTextColor(_txtPage1.getTextColors().getDefaultColor());
		// Left bars cut their end, right bars cut their start.
		if (gravityX == Gravity.LEFT) {
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
		else {
			tv.setEllipsize(TextUtils.TruncateAt.START);
		}
		if (gravityY == Gravity.TOP) {
			tv.setBottomLine(true);
		}

		FrameLayout.LayoutParams	fl = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl.gravity = gravityY;

		tv.setLayoutParams(fl);
		tv.setGravity(gravityX);
		tv.setId(9);
		vGroup.addView(tv);

		return tv;
	}

	private void setPageNoPadding() {

		// Integer math: _padding 36 gives 16, and the headline top margin is 32 minus a third of
		// _padding_top_offset.
		_padding_pageno = (_padding * 4) / 9;
		if (_tvHeadline1 != null) {
			((FrameLayout.LayoutParams)_tvHeadline1.getLayoutParams()).setMargins(
					_padding, _padding_pageno*2 - _padding_top_offset/3, _txtPage1.getPaddingRight(), 0);
		}
		if (_tvPageNo1 != null) {
			((FrameLayout.LayoutParams)_tvPageNo1.getLayoutParams()).setMargins(
					_padding, 0, _txtPage1.getPaddingRight(), _padding_pageno);
		}
		if (_txtPage2 != null) {
			if (_tvHeadline2 != null) {
				((FrameLayout.LayoutParams)_tvHeadline2.getLayoutParams()).setMargins(
						_padding, _padding_pageno*2 - _padding_top_offset/3, _txtPage2.getPaddingRight(), 0);
			}
			if (_tvPageNo2 != null) {
				((FrameLayout.LayoutParams)_tvPageNo2.getLayoutParams()).setMargins(
						_padding, 0, _txtPage2.getPaddingRight(), _padding_pageno);
			}
		}
	}

	private void showPageNo() {

		if (!_options[4/*page no visible?*/]) {
			if (_tvHeadline1 != null) {
				_tvHeadline1.setVisibility(View.INVISIBLE);
			}
			if (_tvHeadline2 != null) {
				_tvHeadline2.setVisibility(View.INVISIBLE);
			}
			if (_tvPageNo1 != null) {
				_tvPageNo1.setVisibility(View.INVISIBLE);
			}
			if (_tvPageNo2 != null) {
				_tvPageNo2.setVisibility(View.INVISIBLE);
			}
			return;
		}
		else {
			int pageNo = _txtChapter.getPageNo();
			int pageCount = _txtChapter.getPageCount();

			// Info bars are made once and then reused.
			if (_tvHeadline1 == null) {
				_tvHeadline1 = initPageInfoBar((ViewGroup)_txtPage1.getParent(), Gravity.LEFT,
													Gravity.TOP);
			}
			if (_tvHeadline1.getVisibility() != View.VISIBLE) {
				_tvHeadline1.setVisibility(View.VISIBLE);
			}
			_tvHeadline1.setText(_chapterTitle);

			if (_tvPageNo1 == null) {
				_tvPageNo1 = initPageInfoBar((ViewGroup)_txtPage1.getParent(), Gravity.LEFT,
													Gravity.BOTTOM);
			}
			if (_tvPageNo1.getVisibility() != View.VISIBLE) {
				_tvPageNo1.setVisibility(View.VISIBLE);
			}
			// Single-page numbers go on the right; in two-page mode each number goes on the outer
			// edge.
			if (_pageMode == 1) {
				_tvPageNo1.setGravity(Gravity.RIGHT);
			}
			else {
				_tvPageNo1.setGravity(Gravity.LEFT);
			}
			_tvPageNo1.setText(pageNo + "/" + pageCount);

			if (_txtPage2 != null) {
				if (_tvHeadline2 == null) {
					_tvHeadline2 = initPageInfoBar((ViewGroup)_txtPage2.getParent(), Gravity.RIGHT,
													Gravity.TOP);
				}
				if (_tvHeadline2.getVisibility() != View.VISIBLE) {
					_tvHeadline2.setVisibility(View.VISIBLE);
				}
				_tvHeadline2.setText(_chapterTitle);

				if (_tvPageNo2 == null) {
					_tvPageNo2 = initPageInfoBar((ViewGroup)_txtPage2.getParent(), Gravity.RIGHT,
													Gravity.BOTTOM);
				}
				if (_tvPageNo2.getVisibility() != View.VISIBLE) {
					_tvPageNo2.setVisibility(View.VISIBLE);
				}
				// The second page always shows the next page number.
				_tvPageNo2.setText((pageNo+1) + "/" + pageCount);
			}

			setPageNoPadding();
		}
	}

	private int getTextOffset(int x, int y) {

		EditText txtPage = null;
        if (_selectedPage == 2) {
        	txtPage = _txtPage2;
        }
        else {
        	txtPage = _txtPage1;
        }
    	int offset = 0;
    	Layout lo = txtPage.getLayout();
    	if (lo != null) {
    		int line = lo.getLineForVertical(y - txtPage.getPaddingTop());
    		if (line >= 0) {
    			offset = lo.getOffsetForHorizontal(line, x - txtPage.getPaddingLeft());

    			// A touch past the right text edge selects up to and including the last character
    			// of the line.
    			if (x > txtPage.getWidth() - txtPage.getPaddingRight()) {
    				offset++;
    			}
    		}
    	}
    	// Offsets are clamped to 0.._edit_length.
    	if (offset < 0) {
        	offset = 0;
    	}
    	else if (offset > _edit_length) {
        	offset = _edit_length;
    	}
    	return offset;
	}

	private void annotationText(String toStr) {

		int pageNo = _txtChapter.getPageNo();
		if (_selectedPage == 2) {
			pageNo++;
		}

		int pageOffset = _txtChapter.getPageOffset(pageNo);
		if (pageOffset < 0) {
			return;
		}

		int offset_start, offset_end;
		if (_edit_offset_1 < _edit_offset_2) {
			offset_start = pageOffset + _edit_offset_1;
			offset_end = offset_start + (_edit_offset_2 - _edit_offset_1);
		}
		else {
			offset_start = pageOffset + _edit_offset_2;
			offset_end = offset_start + (_edit_offset_1 - _edit_offset_2);
		}
		try {
			CharSequence c = _txtChapter.getText();

			Spannable sp = null;
			if (c instanceof Spannable) {
				sp = (Spannable)c;
			}
			else {
				sp = new SpannableString(c);
			}
			Spannable to = new SpannableString(toStr);
			to.setSpan(new ForegroundColorSpan(0xff00aa00), 0, toStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The note is inserted after the selection end; the selected text stays.
			c = TextUtils.concat(sp.subSequence(0, offset_end), to, sp.subSequence(offset_end, sp.length()));
			_txtChapter.setText(c);

			// Inserted text shifts page boundaries, so pages are recounted from page 1's content
			// height before redrawing.
			int pageHeight = _txtPage1.getBottom() - _txtPage1.getTop() - _txtPage1.getPaddingBottom() - _txtPage1.getPaddingTop();
			_txtChapter.calcPageNoAndRows(pageHeight);
			setPageText(false);
			saveChapter();

		} catch (Exception e) { ; }
	}

	private void replaceText(String toStr) {

		int pageNo = _txtChapter.getPageNo();
		if (_selectedPage == 2) {
			pageNo++;
		}

		int pageOffset = _txtChapter.getPageOffset(pageNo);
		if (pageOffset < 0) {
			return;
		}

		int offset_start, offset_end;
		try {
			if (_edit_offset_1 < _edit_offset_2) {
				offset_start = pageOffset + _edit_offset_1;
				offset_end = offset_start + (_edit_offset_2 - _edit_offset_1);
			}
			else {
				offset_start = pageOffset + _edit_offset_2;
				offset_end = offset_start + (_edit_offset_1 - _edit_offset_2);
			}
			CharSequence c = _txtChapter.getText();

			Spannable sp = null;
			if (c instanceof Spannable) {
				sp = (Spannable)c;
			}
			else {
				sp = new SpannableString(c);
			}
			int len = toStr.length();
			if (len > 0) {
				Spannable to = new SpannableString(toStr);
				to.setSpan(new UnderlineSpan(), 0, toStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
				if (c instanceof Spannable) {
					Spanned from = (Spanned)sp.subSequence(offset_start, offset_end);
					Object[] spans = from.getSpans(0, from.length(), Object.class);
					int count = spans.length;
					if (count > 0) {
						while (count > 0) {
							count--;
							// The replacement takes every span of the replaced range over its
							// whole length, in addition to the underline.
							to.setSpan(spans[count], 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
				}
				c = TextUtils.concat(sp.subSequence(0, offset_start), to, sp.subSequence(offset_end, sp.length()));
			}
			else {
				// An empty replacement deletes the selection.
				c = TextUtils.concat(sp.subSequence(0, offset_start), sp.subSequence(offset_end, sp.length()));
			}
			_txtChapter.setText(c);

	    	// Pages are recounted only when the text length changed; an equal-length replacement
	    	// keeps every page boundary.
	    	if (toStr.length() != offset_end - offset_start) {
				int pageHeight = _txtPage1.getBottom() - _txtPage1.getTop() - _txtPage1.getPaddingBottom() - _txtPage1.getPaddingTop();
				_txtChapter.calcPageNoAndRows(pageHeight);
	    	}
	    	setPageText(false);
	    	saveChapter();

		} catch (Exception e) { ; }
	}

	private void underlineText() {

		int pageNo = _txtChapter.getPageNo();
		if (_selectedPage == 2) {
			pageNo++;
		}

		int pageOffset = _txtChapter.getPageOffset(pageNo);
		if (pageOffset < 0) {
			return;
		}

		int offset_start, offset_end;
		if (_edit_offset_1 < _edit_offset_2) {
			offset_start = pageOffset + _edit_offset_1;
			offset_end = offset_start + (_edit_offset_2 - _edit_offset_1);
		}
		else {
			offset_start = pageOffset + _edit_offset_2;
			offset_end = offset_start + (_edit_offset_1 - _edit_offset_2);
		}
		CharSequence c = _txtChapter.getText();

		Spannable sp = null;
		if (c instanceof Spannable) {
			sp = (Spannable)c;
		}
		else {
			sp = new SpannableString(c);
		}
		// getSpans returns underlines that only overlap the selection, so toggling off may remove
		// underline outside it too.
		Object[] spans = sp.getSpans(offset_start, offset_end, UnderlineSpan.class);
		int count = spans.length;
		if (count > 0) {
			while (count > 0) {
				count--;
				sp.removeSpan(spans[count]);
			}
		}
		else {
			sp.setSpan(new UnderlineSpan(), offset_start, offset_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		_txtChapter.setText(sp);

    	setPageText(false);
		saveChapter();
	}

	private void saveChapter() {

		// Nothing is saved unless external storage is mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AppUtils.showErrorDialog(this, _res.getString(R.string.error_nosdcard));
			return;
		}
		CharSequence c = _txtChapter.getText();
		Spannable sp = null;
		if (c instanceof Spannable) {
			sp = (Spannable)c;
		}
		else {
			sp = new SpannableString(c);
		}
		String content = Html.toHtml(sp).trim();

		// Image paths are stored relative to the storage root by stripping the absolute sdcard
		// prefix, so a saved chapter does not depend on where external storage is mounted.
		content = content.replace("<img src=\"" + AppUtils.getSdcardPath() + "/wisbook/books/", "<img src=\"/wisbook/books/");
		// Only the last 20 characters are searched, so only "<br><br>" runs at the very end are
		// dropped; example: a 500-char string ending in "<br><br></p>" loses those 8 chars and
		// becomes 492.
		if (content.length() > 20) {
			String suffix = content.substring(content.length()-20).replace("<br><br>", "");
			content = content.substring(0, content.length()-20) + suffix;
		}
		String tmpStr = _chapterID.toLowerCase(); // lower case!!!
		String tmpID;
		File fChapter;

		// A .wbk or .txt chapter is written in place and then renamed to the same base name with
		// .wbh or .htm; the base keeps its original case because it is cut from _chapterID, not
		// tmpStr.
		if (tmpStr.endsWith(".wbk") || tmpStr.endsWith(".txt")) {
			tmpID = _chapterID.substring(0, _chapterID.length()-4); // not lower case!!!
			if (tmpStr.endsWith(".wbk")) {
				content = encodeBook(content);
				tmpID = tmpID + ".wbh";
			}
			else {
				tmpID = tmpID + ".htm";
			}
			fChapter = new File(_chapterID);
			AppUtils.writeUTF8StringToFile(content, fChapter);
			fChapter.renameTo(new File(tmpID));
		}
		else {
			// .wbh files hold encoded content; any other extension is written as plain UTF-8 HTML.
			if (tmpStr.endsWith(".wbh")) {
				content = encodeBook(content);
			}
			fChapter = new File(_chapterID);
			AppUtils.writeUTF8StringToFile(content, fChapter);
		}
	}

	private void showEditText() {
		EditText txtPage = _txtPage1;
    	// The page becomes focusable only while a selection is edited; clearEditText undoes this.
    	if (_selectedPage == 2) {
    		txtPage = _txtPage2;
    	}
    	txtPage.setFocusable(true);
		txtPage.setFocusableInTouchMode(true);
		txtPage.requestFocus();
		txtPage.setSelection(_edit_offset_1, _edit_offset_2);
	}

	private void clearEditText() {
    	// Any value other than 1 clears the second page.
    	if (_selectedPage == 1) {
	    	_txtPage1.clearFocus();
	    	_txtPage1.setFocusable(false);
	    	_txtPage1.setFocusableInTouchMode(false);
	    	_txtPage1.setSelection(0, 0);
    	}
    	else if (_txtPage2 != null) {
    		_txtPage2.clearFocus();
    		_txtPage2.setFocusable(false);
    		_txtPage2.setFocusableInTouchMode(false);
    		_txtPage2.setSelection(0, 0);
    	}
	}

	private void hideEditMenu() {

		clearEditText();
    	if (_edit_menu != null) {
    		_edit_menu.setVisibility(View.INVISIBLE);
    	}
    	if (_modify_menu != null) {
    		_modify_menu.setVisibility(View.INVISIBLE);
    	}
    	if (_speech_menu != null) {
    		// While speech is kept on, its menu and speech stay.
    		if (!_is_keep_speaking) {
    			_speech_menu.setVisibility(View.INVISIBLE);
        		if (_speechTask != null) {
        			_speechTask.stopSpeech(this);
        		}
    		}
    		_edit_offset_2 = _edit_offset_1;
    	}
    	if (_handle_left != null) {
    		_handle_left.setVisibility(View.INVISIBLE);
    	}
    	if (_handle_right != null) {
    		_handle_right.setVisibility(View.INVISIBLE);
    	}
    	_is_edit_menu_showing = false;
	}

}
