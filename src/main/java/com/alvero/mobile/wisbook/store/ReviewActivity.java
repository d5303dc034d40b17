/*
 * Shows one book's reviews a page at a time and lets the user post a new review. Each fetch and
 * each post runs through PostTask, which sends form pairs to the server and stores the parsed
 * reply in _response; on success, showResult rebuilds the review rows and the pager from the
 * reply's topic element. The pager buttons change _pageNo before starting a fetch, and showResult
 * then overwrites _replies, _pageNo and _pageRows with the server's values. _bookID stays null
 * until a reply supplies a topic id; from then on every request carries it.
 */
package com.alvero.mobile.wisbook.store;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReviewActivity extends BaseActivity
{
	private TextView _tvTitle;
	private EditText _txtContent;
	
    private ProgressDialog _progressDialog	= null;
    private LinearLayout _lReviews			= null;
    private TextView _vHeader				= null;
    private View _vFooter					= null;
    private TextView _btnLast				= null;
    private TextView _btnNext				= null;
    
    private String _bookID		= null;
    private String _bookName	= null;
    private String _chapter		= null;
    
    /**
     * Total reply count and page size as last reported by the server; _pageRows keeps 10 until a
     * reply carries a rows attribute.
     */
    private int _replies	= 0;
    private int _pageNo		= 1;
    private int _pageRows	= 10;
	
	/**
	 * Written on the background thread and read by showResult on the UI thread once onPostExecute
	 * runs; null when the request failed or the server did not answer OK.
	 */
	private Element _response	= null;
    private AdView _vAd			= null;

	/** Called when activity first time created */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.review);
		_act = "review";
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
		_txtContent	= (EditText)findViewById(R.id.txtContent);
		_tvTitle	= (TextView)findViewById(R.id.lblTitle);
		_lReviews	= (LinearLayout)findViewById(R.id.listReviews);
		_vHeader	= (TextView)findViewById(R.id.itemHeader);
		_vFooter	= findViewById(R.id.itemFooter);
		
		_btnLast = (TextView)_vFooter.findViewById(R.id.btnLast);
		_btnLast.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Previous does nothing on page 1, so _pageNo never drops below 1 here.
				if (_pageNo > 1)
				{
					_pageNo--;
					(new PostTask()).execute((String[])null);
				}
			}
		});
		_btnNext = (TextView)_vFooter.findViewById(R.id.btnNext);
		_btnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Next only while the rows up to this page are fewer than _replies: with 25
				// replies and 10 rows, page 2 gives 20 < 25 and moves on, while page 3 gives 30
				// and stops.
				if (_pageNo * _pageRows < _replies)
				{
					_pageNo++;
					(new PostTask()).execute((String[])null);
				}
			}
		});
		TextView btnTmp = (TextView)_vFooter.findViewById(R.id.btnStart);
		btnTmp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				_pageNo = 1;
				(new PostTask()).execute((String[])null);
			}
		});
		btnTmp = (TextView)_vFooter.findViewById(R.id.btnEnd);
		btnTmp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Ceiling division to the last page: 25 replies and 10 rows give 24/10 + 1 = 3.
				// Zero replies give -1/10 + 1 = 1, because Java division truncates toward zero;
				// the clamp keeps the page at least 1 for any other value.
				_pageNo = (_replies - 1) / _pageRows + 1;
				if (_pageNo <= 0) _pageNo = 1;
				(new PostTask()).execute((String[])null);
			}
		});
		
		Intent it = getIntent();
		_bookName = it.getStringExtra("bookname");
		_chapter = it.getStringExtra("chapter");
		_tvTitle.setText(_res.getString(R.string.info_review) + ": " + _bookName);

		Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String content = _txtContent.getText().toString().trim();
				if (content.length() > 0)
				{
					// The limit applies to the trimmed text, and input that is empty after
					// trimming is ignored without a message.
					if (content.length() > 1000)
						AppUtils.showError(ReviewActivity.this, _res.getString(R.string.error_toolong, "1000"));
					else
						(new PostTask()).execute(new String[] {content});
				}
			}});
		
		(new PostTask()).execute((String[])null);
	    
		// The ad view is kept so that onResume, onPause and onDestroy can forward lifecycle events
		// to it.
		MyApp appCtx = (MyApp)getApplicationContext();
	    _vAd = appCtx.showAdMob(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 程序重新激活时，通知 Ad 可以重新载入广告
		if (_vAd != null) _vAd.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// 程序暂停（进入后台）时，通知 Ad 停止更新广告
		if (_vAd != null) _vAd.pause();
	}
	
	@Override
	public void onDestroy()
	{
		// A fetch still running closes its dialog with the screen.
		if (_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();
		// 程序销毁时，通知 Ad 执行清理工作
		if (_vAd != null)
		{
			_vAd.removeAllViews();
			_vAd.destroy();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Posts a review, or fetches a page of reviews, off the UI thread while
	 * showing a cancelable progress dialog.
	 */
	private class PostTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onPreExecute()
		{
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(android.content.DialogInterface dialog)
				{
					// Cancelling with interrupt means AsyncTask skips onPostExecute, so showResult
					// never runs on a half-finished reply.
					PostTask.this.cancel(true);
				}
			};
			// Stored in a field so that onPostExecute and onDestroy can dismiss it.
			_progressDialog = ProgressDialog.show(ReviewActivity.this, null,
					_res.getString(R.string.info_receiving) + "...",
					true, true, cancelListener);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			String result = null;
			
			try
			{
				String url = "/wisbook/delivery_m.jsp";
				ArrayList <BasicNameValuePair> nameValuePairs = new ArrayList <BasicNameValuePair> ();
				// A non-empty params array selects a post ("_rev") with params[0] as the text;
				// null selects a plain page fetch ("_ver").
				if (params != null && params.length > 0)
				{
					nameValuePairs.add(new BasicNameValuePair("act", "_rev"));
					
					String content = params[0];
					// The chapter is appended before escaping, so it is escaped too; escaping
					// keeps the text from being read as tags when showResult renders it with
					// Html.fromHtml.
					if (_chapter != null && _chapter.length() > 0)
						content += "（" + _chapter + "）";
					content = content.replace("<", "&lt;").replace(">", "&gt;");
					nameValuePairs.add(new BasicNameValuePair("content", content));
				}
				else
				{
					nameValuePairs.add(new BasicNameValuePair("act", "_ver"));
				}
				// tid is sent only once showResult has taken a topic id from an earlier reply.
				if (_bookID != null && _bookID.length() > 0)
					nameValuePairs.add(new BasicNameValuePair("tid", _bookID));
				nameValuePairs.add(new BasicNameValuePair("subject", AppUtils.toGBKStr(_bookName)));
				// Page and reply count are sent on every request, including posts, so the server
				// knows which page the client is on.
				nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(_pageNo)));
				nameValuePairs.add(new BasicNameValuePair("replies", String.valueOf(_replies)));
				
				MyHttpClient httpClient = MyHttpClient.getInstance();
				_response = httpClient.post(url, nameValuePairs, _res);
	        	// A null reply leaves result null, which onPostExecute treats as "show nothing".
	        	if (_response != null)
				{
					result = _response.getAttribute("result");
					// A non-OK result is replaced by readable error text, and _response is cleared
					// so showResult would draw nothing.
					if (! result.equals("OK"))
					{
						result = AppUtils.getMemberErrorInfo(result, _response);
						_response = null;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The exception message becomes the error shown in the dialog; if the message is
				// null, nothing is shown.
				result = e.getMessage();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			if (_progressDialog.isShowing())
				_progressDialog.dismiss();
			((View)_tvTitle.getParent()).setVisibility(View.VISIBLE);
			if (result == null) return;

			if (result.equals("OK"))
			{
				showResult();
			}
			else
			{
				// 显示错误信息
				AppUtils.showErrorDialog(ReviewActivity.this, result);
			}
		}

	}
	
    @SuppressLint("InflateParams")
    private void showResult()
	{
    	if (_response == null) return;
    	
    	Element topic = XMLUtils.getSubElement(_response, "topic");
    	// A topic without an id leaves the list, the header and all paging state unchanged.
    	if (! topic.hasAttribute("id")) return;

		_bookID = topic.getAttribute("id");
		int count = _lReviews.getChildCount();
		// The first and last children of the list are kept; everything between them is removed.
		// For example, 12 children means 10 views are removed starting at index 1.
		if (count > 2)
			_lReviews.removeViews(1, count - 2);
		if (topic.hasAttribute("replies"))
			_replies = Integer.parseInt(topic.getAttribute("replies"));
		if (topic.hasAttribute("page"))
			_pageNo = Integer.parseInt(topic.getAttribute("page"));
		if (topic.hasAttribute("rows"))
			_pageRows = Integer.parseInt(topic.getAttribute("rows"));
		String msg = _res.getString(R.string.review_result, _replies + 1, _pageNo);
		_vHeader.setText(msg);

		NodeList reviews = topic.getElementsByTagName("item");
		if (reviews != null)
		{
			LayoutInflater layout = LayoutInflater.from(this);
			count = reviews.getLength();
			for (int i = 0; i < count; i++)
			{
				Element review = (Element)reviews.item(i);
				String content = XMLUtils.getSubElementText(review, "content");
				
				// 显示评论列表
				View vItem = layout.inflate(R.layout.review_item, null);
				TextView tv = (TextView)vItem.findViewById(R.id.itemContent);
				tv.setText(Html.fromHtml(content));
				tv = (TextView)vItem.findViewById(R.id.itemAuthor);
				tv.setText(XMLUtils.getSubElementText(review, "nickname"));
				// The author id is stored as the hint of the nickname view, and linkListener reads
				// it back when the name is tapped.
				tv.setHint(XMLUtils.getSubElementText(review, "author"));
				tv.setOnClickListener(linkListener);
				tv = (TextView)vItem.findViewById(R.id.itemTime);
				tv.setText(XMLUtils.getSubElementText(review, "pubDate"));
				// Each row goes in just before the last child, so rows keep the server's order
				// above it.
				_lReviews.addView(vItem, _lReviews.getChildCount() - 1);
			}
		}

		// The pager appears only when there is more than one page: 10 replies with 10 rows hides
		// it, 11 shows it.
		if (_replies > _pageRows)
		{
			_vFooter.setVisibility(View.VISIBLE);
			if (_pageNo > 1)
				_btnLast.setEnabled(true);
			else
				_btnLast.setEnabled(false);
			if (_pageNo * _pageRows < _replies)
				_btnNext.setEnabled(true);
			else
				_btnNext.setEnabled(false);
		}
		else
		{
			_vFooter.setVisibility(View.GONE);
		}
		_lReviews.setVisibility(View.VISIBLE);
	}
    
	private View.OnClickListener linkListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Opens the tapped author's user page in the browser, with the id from the hint
			// GBK-encoded; if encoding throws, the raw id is used.
			String userID = ((TextView)v).getHint().toString();
			if (userID == null || userID.length() <= 0) return;
			try {
				userID = URLEncoder.encode(userID, "GBK");
			} catch (Exception e) {}
			String url = "http://" + MyApp.web_host + "/uspace.jsp?uid=" + userID;
			AppUtils.launchMyBrowser(url, ReviewActivity.this);
		}
	};
	
}
