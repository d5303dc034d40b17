package com.alvero.mobile.wisbook.book;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChapterView extends TextView {
	
	private static final Pattern space_pattern = Pattern.compile("&nbsp;", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern quot_pattern = Pattern.compile("&quot;", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern html_pattern = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern pre_pattern = Pattern.compile("<pre[^>]*>([\\u0000-\\uffff]+?)</pre>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern image_pattern = Pattern.compile("<img[^>]+?src=[^>]+?>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern image_html_pattern = Pattern.compile("&lt;img&nbsp;src=\"([^>]+?)\"&gt;", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);  // <img src="xxx"/>这种写法正则不成功
	
	public boolean isRefreshing = false;
	
	private ArrayList<Integer> _pageLines = new ArrayList<Integer>();
	private int _pageNo = 1;
	private int _pageCount = 1;
	private int _caret = 0;
	private int _cursorPage = 1;
	private int _pageMode = 1;
	
	private int _pageWidth = 0;
	private int _pageHeight = 0;
	
	private ImageTask _imageTask = null;
	private boolean _temp_has_image = false;
	
	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		
        public Drawable getDrawable(String source) {
            Drawable d = null;    
            
            if(source.toLowerCase().startsWith("http://")) {
	            MyApp appCtx = (MyApp) getContext().getApplicationContext();
	            if(appCtx.temp_images != null) {
	            	d = appCtx.temp_images.get(source);
	            }
            }
            else {
            	d = Drawable.createFromPath(source);
            }
    		
            if(d != null) {
                // 设置显示参数
                int pic_width, pic_height;
                          
                pic_width = d.getIntrinsicWidth();    
                pic_height = d.getIntrinsicHeight();
                if(pic_width > 0 && pic_height > 0) {
                	float scale = (float) (pic_width * 1.0 / pic_height);
                	
                	int padding = MyApp.getPixelsFromDPs(4);
                	if(pic_width > _pageWidth - padding) {
                		pic_width = _pageWidth - padding;
                		pic_height = (int) (pic_width / scale);
                	}
                	if(pic_height > _pageHeight - padding) {
                		pic_height = _pageHeight - padding;
                		pic_width = (int) (pic_height * scale);
                	}
                }
                
                int xOffset = (_pageWidth - pic_width) / 2;
                d.setBounds(xOffset, 0, pic_width + xOffset, pic_height);
            }
            
            return d;    	
        }
    };
	
	public ChapterView(Context context) {
		super(context);
	}

	public ChapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void getRemoteImage(String url) {
		try {
			Drawable d = MyHttpClient.getInstance().getImage(url);
			if(d != null) {
				MyApp appCtx = (MyApp) getContext().getApplicationContext();
				if(appCtx.temp_images == null) {
					appCtx.temp_images = Collections.synchronizedMap(new HashMap<String, Drawable>());
				}
				appCtx.temp_images.put(url, d);
			}
		}
		catch(Exception e) {
			AppUtils.log(e.toString());
		}
	}
		
	public void cancelTask() {
		if(_imageTask != null && _imageTask.getStatus() != AsyncTask.Status.FINISHED) {
			_imageTask.cancel(true);
		}
	}
	
	public void setContent(String content, String source, String mimeType, int width, int height) {
		_pageWidth = width;
		_pageHeight = height;
		
		MyApp appCtx = (MyApp) getContext().getApplicationContext();
		if(appCtx.temp_images != null) {
			appCtx.cleanTempImages();
		}
		
		String result = content;
		if(content.length() > 0) {
			if(source != null && source.equals("2w")) {
				result = validateHTMLImage(result, image_pattern);
				result += "<br><br>";
			}
			else {
				if(mimeType.equals("html")) {
					result = validateHTMLPre(result, pre_pattern);
					result = validateHTMLImage(result, image_pattern);
					result += "<br><br>";
				}
				else {
					result = result.replace("\r", "");
					
					_temp_has_image = false;
					result = validateHTMLImage(result, image_pattern);
					if(_temp_has_image) {
						result = convertToHtmlStr(result);
						result += "<br><br>";
						mimeType = "html";
					}
					else {
						result += "\n\n";
					}
				}
			}
		}
		
		if(appCtx.temp_images != null && appCtx.temp_images.size() > 0) {
			_imageTask = new ImageTask();
			_imageTask.execute(result);
		}
		else {
			if(mimeType.equals("html")) {
				setHtmlStr(result);
			}
			else {
				setText(result);
			}
		}
	}
	
	private void setHtmlStr(String text) {
		try {
			setText(getSpannedContent(text));
		}
		catch(IndexOutOfBoundsException e) {
			String result = text;
			result = space_pattern.matcher(result).replaceAll(" ");
			result = quot_pattern.matcher(result).replaceAll("\"").replace("\r", "").replace("\n", " ");
			result = filtHTML(result, html_pattern).replace("&lt;", "<").replace("&gt;", ">");
			
			try {
				setText(getSpannedContent(convertToHtmlStr(result)));
			}
			catch(IndexOutOfBoundsException e1) {
				setText(result);
			}
		}
	}
	
	private Spanned getSpannedContent(String content) {
		Spanned sp = Html.fromHtml(content, imgGetter, null);
		
		if(content.length() < 200) {
			int p1, p2;
			
			p1 = content.indexOf("<img ");
			if(p1 >= 0 && sp.toString().trim().length() == 1) {
				p2 = content.indexOf('>', p1);
				if(p2 > p1) {
					sp = Html.fromHtml(content.substring(p1, p2 + 1), imgGetter, null);
				}
			}
		}
		
		return sp;
	}
	
	public static String convertToHtmlStr(String text) {
		String result = text.replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;").replace("\n", "<br>");
		return image_html_pattern.matcher(result).replaceAll("<img src=\"$1\">");	// 必须在此处统一转换，否则无法区分<img>
	}
	
	public Spanned getSpannedText(String htmlStr) {
		return Html.fromHtml(htmlStr, imgGetter, null);
	}
	
	private String validateHTMLImage(String text, Pattern pattern) {
		StringBuffer sb = null;
		
		MyApp appCtx = (MyApp) getContext().getApplicationContext();
		
		Matcher m = pattern.matcher(text);
		while(m.find()) {
			String matched = m.group(0);
			
			String lower = matched.toLowerCase();
			if(sb == null) {
				sb = new StringBuffer();
			}
			
			int p = lower.indexOf("src=");
			if(p > 0) {
				matched = matched.substring(p + 4).replace("\"", " ").replace("'", " ").trim();
				
				p = matched.indexOf(" ");
				if(p < 0) {
					p = matched.indexOf("/>");
					if(p < 0) {
						p = matched.indexOf(">");
					}
				}
				matched = matched.substring(0, p);
				
				// 取出图片URL
				matched = ((ChapterActivity) getContext()).getImageURL(matched);
				
				// 添加到图片队列
				if(matched.toLowerCase().startsWith("http://")) {
					if(appCtx.temp_images == null) {
						appCtx.temp_images = Collections.synchronizedMap(new HashMap<String, Drawable>());
					}
					if(appCtx.temp_images.get(matched) == null) {
						appCtx.temp_images.put(matched, null);
					}
				}
				
				// 重新生成图片标签
				matched = "<img src=\"" + matched + "\">";
				
				_temp_has_image = true;
			}
			
			m.appendReplacement(sb, matched);
		}
		
		if(sb != null) {
			m.appendTail(sb);
			text = sb.toString();
		}
		
		return text;
	}

	private String validateHTMLPre(String text, Pattern pattern) {
		StringBuffer sb = null;

		Matcher m = pattern.matcher(text);
		while (m.find()) {
			String matched = m.group(1).replace("\r", "").replace("\n", "<br>").replace(" ", "&nbsp;");
			matched = "<p>" + matched + "</p>";
			if (sb == null) {
				sb = new StringBuffer();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(matched));
		}

		if (sb != null) {
			m.appendTail(sb);
			text = sb.toString();
		}

		return text;
	}
	
	private String getTagName(String htmlTag) {
		String result = null;
		
		int p = htmlTag.indexOf(' ');
		if(p > 0) {
			result = htmlTag.substring(1, p);
		}
		else {
			p = htmlTag.indexOf("/>");
			if(p > 0) {
				result = htmlTag.substring(1, p);
			}
			else {
				p = htmlTag.indexOf(">");
				if(p > 0) {
					result = htmlTag.substring(1, p);
				}
			}
		}
		
		if(result == null) {
			result = "";
		}
		return result;
	}
	
	private String filtHTML(String text, Pattern pattern) {
		StringBuffer sb = null;
		Matcher m = pattern.matcher(text);
		
		while(m.find()) {
			String matched = m.group(0);
			if(sb == null) {
				sb = new StringBuffer();
			}
			
			if(matched.startsWith("/")) {
				m.appendReplacement(sb, "");
			}
			else {
				String tag = getTagName(matched.toLowerCase());
				
				if(tag.equals("img")) {
					int p = matched.indexOf("src=");
					if(p > 0) {
						matched = matched.substring(p + 4)
								.replace("\"", " ").replace("'", " ").trim();
						
						p = matched.indexOf(" ");
						if(p < 0) {
							p = matched.indexOf("/>");
							if(p < 0) {
								p = matched.indexOf(">");
							}
						}
						matched = matched.substring(0, p);
						
						// 取出图片文件名
						p = matched.lastIndexOf('/');
						matched = "<img src=\"" + matched.substring(p + 1) + "\">";
						
						m.appendReplacement(sb, matched);
					}
					else {
						m.appendReplacement(sb, "");
					}
				}
				else if(tag.equals("br")) {
					m.appendReplacement(sb, "\n");
				}
				else if(tag.equals("p")) {
					if(isBegining(sb)) {
						m.appendReplacement(sb, "");
					}
					else {
						m.appendReplacement(sb, "\n");
					}
				}
				else if(tag.length() == 2 && tag.charAt(0) == 'h' 
						&& tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
					if(isBegining(sb)) {
						m.appendReplacement(sb, "");
					}
					else {
						m.appendReplacement(sb, "\n");
					}
				}
				else {
					m.appendReplacement(sb, "");
				}
			}
		}
		
		if(sb != null) {
			m.appendTail(sb);
			text = sb.toString();
		}
		
		return text;
	}
	
	private boolean isBegining(StringBuffer buf) {
		boolean result = false;
		
		int count = buf.length();
		if(count >= 0 && count < 10) {
			result = true;
			for(int i = 0; i < count; i++) {
				if(buf.charAt(i) != ' ') {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		if(isRefreshing) {
			isRefreshing = false;
			((ChapterActivity) getContext()).refreshPage();	// 重新计算分页
		}
	}
	
	/*
	 * 按页面高度把布局中的行划分成页，记录每页的结束行，
	 * 再根据光标位置确定当前页。
	 */
	public void calcPageNoAndRows(final int pageHeight) { 
		final Layout lo = getLayout(); 
		if(lo != null) { 
			_pageLines.clear(); 
			
			boolean isEnd = false; 
			int pageTop, totalLines, p1, line = 0; 
			
			pageTop = 0; 
			totalLines = getLineCount(); 
			while(true) { 
				// 仅一行的特殊情况
				if(totalLines == 1) { 
					_pageLines.add(totalLines); 
					break; 
				} 
				
				line += 10; 
				if(line > totalLines) { 
					line = totalLines; 
				} 
				
				while((lo.getLineTop(line) - pageTop) <= pageHeight) { 
					if(line == totalLines) { 
						isEnd = true; 
						_pageLines.add(totalLines); 
						break; 
					} 
					else { 
						line += 10; 
						if(line > totalLines) { 
							line = totalLines; 
						} 
					} 
				} 
				if(isEnd) { 
					break; 
				} 
				
				line -= 5; 
				if(line > 0) { 
					if((lo.getLineTop(line) - pageTop) <= pageHeight) { 
						line += 5; 
					} 
				} 
				else { 
					line += 5; 
				} 
				
				for(int i = 1; i <= 5; i++) {
					line--; 
					p1 = lo.getLineTop(line); 
					if((p1 - pageTop) <= pageHeight) { 
						int size = _pageLines.size(); 
						if(size > 0 && line == _pageLines.get(size - 1)) { 
							line++; 
							p1 = lo.getLineTop(line); 
						} 
						
						if(line > 0) { 
							_pageLines.add(line); 
							pageTop = p1; 
						} 
						else { 
							_pageLines.add(1); 
							pageTop = lo.getLineTop(1); 
						} 
						break; 
					} 
				}
			} 
			
			_pageCount = _pageLines.size(); 
			if(_pageCount <= 0) { 
				_pageCount = 1; 
			} 
			
			if(_caret != 999999) {
				int p = lo.getLineForOffset(_caret);
				boolean isMatched = false;
				for(int i = 0; i < _pageLines.size(); i++) {
					if(p < _pageLines.get(i)) {
						_pageNo = i + 1;
						isMatched = true;
						break;
					}
				}
				if(!isMatched) {
					_pageNo = _pageCount;
				}
			}
			else {
				_pageNo = _pageCount;
			}
			
			_cursorPage = _pageNo; 
			
			if(_pageMode == 2) { 
				if(_pageNo % 2 == 0) { 
					_pageNo--; 
				} 
			} 
		} 
	} 
	
	public int getPageCount() {
		return _pageCount;
	}
	
	public int getPageNo() {
		return _pageNo;
	}
	
	public void setPageNo(int pageNo) {
		if(pageNo > _pageCount) {
			_pageNo = _pageCount;
		}
		else if(pageNo < 1) {
			_pageNo = 1;
		}
		else {
			_pageNo = pageNo;
		}
		
		if(_pageMode == 2) {
			if(_pageNo % 2 == 0) {
				_pageNo--;
			}
		}
	}
	
	public int getCaret() {
		return _caret;
	}
	
	public void setCaret(int caret) {
		this._caret = caret;
	}
	
	public int getCursorPageNo() {
		return _cursorPage;
	}
	
	public void setPageMode(int pageMode) {
		this._pageMode = pageMode;
	}
	
	public int getPageLine(int lineNo, int pageNo) {
		int result = -1, p;
		
		p = _pageLines.get(pageNo - 1);
		if(lineNo <= p) {
			if(pageNo >= 2) {
				p = _pageLines.get(pageNo - 2);
			}
			else {
				p = 0;
			}
			if(lineNo >= p) {
				result = lineNo - p;
			}
		}
		
		return result;
	}
	
	public CharSequence getPageText(int pageNo) {
		int line_start, line_end, p;
		int start, end;
		
		CharSequence result = "";
		Layout lo = getLayout();
		if(lo == null) {
			AppUtils.log("Layout is null");
		}
		else {
			line_start = 0;
			line_end = 0;
			
			if(pageNo <= _pageLines.size()) {
				if(pageNo >= 2) {
					line_start = _pageLines.get(pageNo - 2);
				}
				else {
					line_start = 0;
				}
				line_end = _pageLines.get(pageNo - 1);
			}
			
			p = lo.getLineCount();
			if(line_end > p) {
				line_end = p;
			}
			if(line_start > p) {
				line_start = p;
			}
						
			start = lo.getLineStart(line_start);
			end = lo.getLineStart(line_end);
			
			if(_pageMode == 1 || pageNo % 2 == 1) {
				_caret = start;
			}
			
			result = getText().subSequence(start, end);
		}
		
		return result;
	}
	
	public int getPageOffset(int pageNo) {
		int line_start, p;
		
		int result = -1;
		Layout lo = getLayout();
		if(lo == null) {
			AppUtils.log("Layout is null");
		}
		else {
			line_start = 0;
			
			if(pageNo <= _pageLines.size()) {
				if(pageNo >= 2) {
					line_start = _pageLines.get(pageNo - 2);
				}
				else {
					line_start = 0;
				}
			}
			
			p = lo.getLineCount();
			if(line_start > p) {
				line_start = p;
			}
			
			result = lo.getLineStart(line_start);
		}
		
		return result;
	}
	
	public int getLastPage() {
		int result = -1;
		
		if(_pageMode == 1) {
			if(_pageNo > 1) {
				_pageNo--;
				result = _pageNo;
			}
		}
		else if(_pageMode == 2) {
			if(_pageNo > 2) {
				_pageNo -= 2;
				result = _pageNo;
			}
		}
		
		return result;
	}
	
	public int getNextPage() {
		int result = -1;
		
		if(_pageMode == 1) {
			if(_pageNo < _pageCount) {
				_pageNo++;
				result = _pageNo;
			}
		}
		else if(_pageMode == 2) {
			if(_pageNo < _pageCount - 1) {
				_pageNo += 2;
				result = _pageNo;
			}
		}
		
		return result;
	}
	
	private class ImageTask extends AsyncTask<String, Integer, String> {
		
		private ExecutorService workExecutor = null;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
			if(workExecutor != null) {
				workExecutor.shutdown();
				workExecutor = null;
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			MyApp appCtx = (MyApp) getContext().getApplicationContext();
			int count;
			
			if(appCtx.temp_images == null) {
				return params[0];
			}
			else {
				count = appCtx.temp_images.size();
				if(count == 0) {
					return params[0];
				}
				else if(count == 1) {
					Iterator<Map.Entry<String, Drawable>> iter = appCtx.temp_images.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry<String, Drawable> aEntry = iter.next();
						if(aEntry.getValue() == null) {
							getRemoteImage(aEntry.getKey());
						}
					}
					return params[0];
				}
				else {
					if(workExecutor == null) {
						workExecutor = Executors.newFixedThreadPool(count);
					}
					
					Iterator<Map.Entry<String, Drawable>> iter = appCtx.temp_images.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry<String, Drawable> aEntry = iter.next();
						if(aEntry.getValue() == null) {
							workExecutor.execute(new ImageThread(aEntry.getKey()));	// 添加新线程到线程队列
						}
					}
					
					int workers = 0;
					int blocked_workers = 0;
					
					do {
						try {
							Thread.sleep(1000);
							workers = ((ThreadPoolExecutor) workExecutor).getActiveCount();
							blocked_workers = ((ThreadPoolExecutor) workExecutor).getQueue().size();
						}
						catch(InterruptedException e) {
							AppUtils.log("Image thread is interrupted!");
							break;
						}
					}
					while(workers > 0 || blocked_workers > 0);		// 等待正在执行和队列中的任务完成
					workExecutor.shutdown();
					workExecutor = null;
					
					return params[0];
				}
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			setHtmlStr(result);
		}
	}
	
	private class ImageThread implements Runnable {
		String url = null;
		
		public ImageThread(String url) {
			this.url = url;
		}
		
		public void run() {
			getRemoteImage(this.url);
		}
	}
	
}
