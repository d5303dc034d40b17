/*
 * Loads one channel's item list from the URL passed in the intent and lets the user open its
 * items. onCreate reads the url, style and title extras and starts OpenChannelTask, which fetches
 * an XML element through MyHttpClient into _response off the UI thread; on success showResult has
 * RSSAdapter turn that element into list items for a MyListAdapter. The style extra decides what a
 * tap does: "content" opens ArticleActivity with the item's title, link and text, "brief" shows a
 * summary dialog or the browser, and any other value opens the browser. The ad view returned by
 * MyApp follows the activity's resume, pause and destroy calls.
 */
package com.alvero.mobile.wisbook.comm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.util.RSSAdapter;

import java.util.ArrayList;

import org.w3c.dom.Element;

// WISBOOK栏目列表界面
public class ChannelActivity extends BaseActivity {
	
	/**
	 * _url and _style come from the intent in onCreate; _response is written by the background
	 * task and read on the UI thread only after onPostExecute reports "OK".
	 */
	private ListView _lvNews = null;
	private String _url = null;
	private String _style = null;
	private Element _response = null;
	/**
	 * _brief and _link are filled by the list click handler just before showDialog(1), so
	 * onPrepareDialog and the dialog's button see the tapped item.
	 */
	private String _brief = null;
	private String _link = null;

	private AdView _vAd = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.channel);
        _act = "channel";
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);

        // 获取栏目列表控件
    	_lvNews = (ListView) findViewById(R.id.listview1);
    	_lvNews.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	_lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id)
			{
				MyListAdapter adapter = (MyListAdapter) parent.getAdapter();
				MyListAdapter.ItemVO aItem = adapter.getItem(position);
				// Routing depends on the style extra set by the caller; the same list layout
				// serves all three modes.
				if( _style.equals("content") ) {
					// 显示文章的情况(传递标题、url和文章内容)
					Intent it = new Intent(ChannelActivity.this, ArticleActivity.class);
					it.putExtra("title", aItem.title_disp);
					it.putExtra("url", aItem.data);
					it.putExtra("text", aItem.text);
					startActivity(it);
				} else if( _style.equals("brief") ) {
					// 显示文章导读的情况( 如没有导读内容则直接调用浏览器 )
					if( aItem.text.length() < 10 ) {
		        		AppUtils.launchMyBrowser(aItem.data, ChannelActivity.this); 
					} else {
				    	// The summary goes through the same AppUtils.toLocaleStr call with "GBK"
				    	// that ArticleActivity applies to article text.
				    	_brief = AppUtils.toLocaleStr(aItem.text, "GBK");
				    	_link = aItem.data;
						// Dialog 1 is built once by onCreateDialog and refilled by onPrepareDialog
						// on every show, which is why _brief must be set first.
						showDialog(1);
					}
				} else {
					// 取链接直接打开相关网页
            		AppUtils.launchMyBrowser(aItem.data, ChannelActivity.this); 
				}
			}
        });
    	
    	// 从intent获取下次连接所需参数
        Intent it = getIntent();
        _url = it.getStringExtra("url");
        _style = it.getStringExtra("style");

        // 显示栏目标题
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(it.getStringExtra("title"));

        // 收取栏目信息
        new OpenChannelTask().execute((String[])null);
        
        // 显示广告信息
        MyApp appCtx = (MyApp)getApplicationContext();
        // showAdMob can leave _vAd null, so each lifecycle method below checks it before use.
        _vAd = appCtx.showAdMob(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		if( _vAd != null ) {
			_vAd.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if( _vAd != null ) {
			_vAd.pause();
		}
	}

	@Override
	public void onDestroy() {
		// The ad view is torn down before the superclass finishes destroying the activity.
		if( _vAd != null ) {
			_vAd.removeAllViews();
			_vAd.destroy();
		}
		super.onDestroy();
	}

    // 显示栏目接收到的信息
    private void showResult() {
		// 更新消息ListView
		MyListAdapter adapter = updateCatList();
		_lvNews.setAdapter(adapter);
    }

    // RSS列表转换处理
    private MyListAdapter updateCatList() {
        // 读取消息列表
    	ArrayList<MyListAdapter.ItemVO> items = new ArrayList<MyListAdapter.ItemVO>();
		// A parse failure is only logged; items parsed before the failure stay in the list.
		try{
			RSSAdapter.parseRSSChannel(_response, items);
		} catch (Throwable t) {
			AppUtils.log(t.toString());
		}
		// An empty list shows an error, but an empty adapter is still returned and set.
		if( items.size() == 0 ) {
			AppUtils.showError(this, _res.getString(R.string.error_emptylist));
		}
		return new MyListAdapter(this, items);
	}

	// 简介显示窗口参数处理
	@SuppressLint("InflateParams")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
        switch(id){
        case 1: 
        	// update content
        	if( _brief != null ) {
            	// The TextView lives in the inflated brief layout, so it is looked up through the
            	// dialog.
            	TextView tv = (TextView)dialog.findViewById(R.id.txtBrief); 
            	tv.setText(_brief);
        	}
        	break;
		}
	}
	
	// 创建提示框
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch(id){
        case 1:
        	try {
		    	// 栏目导读窗口
		        LayoutInflater factory = LayoutInflater.from(this);
		        // Inflating with a null root is what the InflateParams suppression covers.
		        View vRoot = factory.inflate(R.layout.brief, null);
			   	dialog = new AlertDialog.Builder(this)
			   		.setView(vRoot)
			   		.setPositiveButton(_res.getString(R.string.btn_article), new DialogInterface.OnClickListener() {
			   			public void onClick(DialogInterface dialog, int whichButton) {
			        		AppUtils.launchMyBrowser(_link, ChannelActivity.this); 
			   			}})
			   		.setNeutralButton(_res.getString(R.string.btn_cancel), null)
			   		.create();
        	}catch(Exception e){
    			// On failure onCreateDialog returns null and no dialog appears.
    			AppUtils.log(e.toString());
    			dialog = null;
    		}
        	break;
		}
		return dialog;
	}

	// 主要任务处理
	private class OpenChannelTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
	        // 取消对话框时终止任务并关闭界面
			DialogInterface.OnCancelListener cancelListener = 
	        		new DialogInterface.OnCancelListener() {
	        	public void onCancel(DialogInterface dialog) {
	            	// Cancelling the progress dialog interrupts the fetch and closes this screen
	            	// rather than leaving an empty list.
	            	OpenChannelTask.this.cancel(true);
	            	ChannelActivity.this.finish();
	        	}
	        };
	        // 显示正在接收的对话框
	        _progressDialog = ProgressDialog.show(
				ChannelActivity.this,
				null,					// dialog's title
				_res.getString(R.string.info_receiving) + "...",	// dialog's content
				true, 
				true,
				cancelListener 	// can cancel
        	);
		}
        
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
		    	// 通过httpclient接收栏目信息
				MyHttpClient httpClient = MyHttpClient.getInstance();
				_response = httpClient.get(_url, _res, null);
				// A null response leaves result null, so onPostExecute only dismisses the dialog
				// and shows neither a list nor an error.
				if( _response != null ) {
					result = "OK";
				}
			} catch (Exception e) {
				// An exception with no message is shown by its name.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return result;
		}

        @Override
        protected void onPostExecute(String result) {
        	_progressDialog.dismiss();
        	// Any non-null result other than "OK" is an exception message and is shown as an
        	// error.
        	if( result != null ) {
        		if( result.equals("OK") ) {
		        	// 处理接收到的栏目信息
		            showResult();
        		} else {
        			AppUtils.showError(ChannelActivity.this, result);
        		}
        	}
        }
	}
	
}
