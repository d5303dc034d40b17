package com.alvero.mobile.wisbook.comm;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.R;

import java.util.regex.Pattern;

// WISBOOK文章阅读界面
public class ArticleActivity extends BaseActivity {
	
	// HTML转换相关的pattern
	private static final Pattern css_pattern = 
				Pattern.compile("<style[\\u0000-\\uffff]+?</style>",  
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	private static final Pattern script_pattern = 
				Pattern.compile("<script[\\u0000-\\uffff]+?</script>",  
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	private static final Pattern obj_pattern = 
				Pattern.compile("<object[\\u0000-\\uffff]+?</object>",  
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	private static final Pattern p_pattern = 
				Pattern.compile("<p>([\\u0000-\\uffff]+?)</p>",  
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.article);
        _act = "article";
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
        
        View vScroll = findViewById(R.id.scrollBox);
        vScroll.setBackgroundColor(0xff003333);

    	// 从intent获取文章链接和标题
        Intent it = getIntent();
        final String url = it.getStringExtra("url");
        String title = it.getStringExtra("title");

        // 显示文章标题
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(title);
        // 注册打开原链接的点击事件
        TextView tvOpen = (TextView) findViewById(R.id.linkOpen);
        tvOpen.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			AppUtils.launchMyBrowser(url, ArticleActivity.this); 
    		}
        });

        // 提示下载中...
        TextView tvContent = (TextView) findViewById(R.id.txtContent);
    	tvContent.setGravity(Gravity.CENTER);
    	tvContent.setText(_res.getString(R.string.info_loading) + "...");
    	tvContent.setTextColor(0xffcccccc);
    	
        // 启动解析html线程
    	new ShowPageTask().execute(new String[]{title});
       
    }

    // 显示文章页面后台线程
    private class ShowPageTask extends AsyncTask<String, Integer, CharSequence> {

    	private String title = null;
    	
        @Override
        protected void onPreExecute() {
        }
        
		@Override
		protected CharSequence doInBackground(String... params) {
        	title = params[0];
			
            // 从intent获取文章文字内容
            Intent it = getIntent();
            String text = it.getStringExtra("text");
            
            // 过滤掉CSS、Script等内容
            text = css_pattern.matcher(text).replaceAll("");
            text = script_pattern.matcher(text).replaceAll("");
            text = obj_pattern.matcher(text).replaceAll("[object]");
            
            // 将每行用<p></p>括起来的文字的<p></p>替换为<br>
            text = p_pattern.matcher(text).replaceAll("$1<br>");
            
            // 编码进行简繁字转换
            // The HTML becomes text here, off the UI thread, since the image getter reads the network.
 			return Html.fromHtml(AppUtils.toLocaleStr(text, "GBK"), imgGetter, null);
		}

		@Override
		protected void onPostExecute(CharSequence result) {
			// 显示文章标题
            TextView tvTitle = (TextView) findViewById(R.id.txtHeader);
            tvTitle.setText(title);
            tvTitle.setTextColor(0xffcccccc);
            
  	        // 显示文章内容( html格式 )
            TextView tvContent = (TextView) findViewById(R.id.txtContent);
            tvContent.setGravity(Gravity.NO_GRAVITY);
            tvContent.setText(result);
	        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
 	        
	        // 显示原链接打开
            TextView tvOpen = (TextView) findViewById(R.id.linkOpen);
            tvOpen.setText(Html.fromHtml("<u>" + _res.getString(R.string.btn_article) + "</u>"));
		}
        
    }

	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
        	Drawable drawable = null;
            if( source.toLowerCase().startsWith("http://") ) {
                // 取得网络图片
            	try{
            		drawable = MyHttpClient.getInstance().getImage(source);
            	} catch (Throwable t) {
            		// 获取失败时不显示图片
            	}
            }
            // 设置图片显示尺寸
            if( drawable != null ) {
            	drawable.setBounds(0, 0, 
            			drawable.getIntrinsicWidth(), 
            			drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    };
 	
}
