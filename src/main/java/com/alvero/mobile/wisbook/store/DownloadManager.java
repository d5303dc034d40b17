/*
 * Runs book downloads, web-file downloads, book uploads and one PDF library download as background
 * AsyncTasks, and reports each one's progress to a dialog, a status-bar notification, or both. A
 * start method builds a task and returns its ID, which is also the notification ID. The task does
 * not run until showProgressInStatusBar attaches a notification. The cancel, hide, retry and
 * result methods find a task by that ID. Network transfers go through MyHttpClient, which calls
 * back into each task's handleDownload or onProgress. Uploads first pack the book folder into a
 * temporary zip or epub file with zipBook.
 */
package com.alvero.mobile.wisbook.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyHttpClient;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.book.BookLoad;
import com.alvero.mobile.wisbook.book.ChapterActivity;
import com.alvero.mobile.wisbook.book.ChapterView;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.util.EntityUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.w3c.dom.Element;

/**
 * Holds every live task in _tasks and keeps the PDF library task apart in _pdflibTask. All methods
 * here touch that shared state without locking, so they are meant to run on the UI thread, where
 * AsyncTask also delivers its callbacks.
 */
public class DownloadManager {
	private MyApp _appCtx = null;
	private Resources _res = null;
	/**
	 * At most one PDF library task exists at a time, and it always uses ID 9999.
	 */
	private PDFLibTask _pdflibTask = null;
	/**
	 * Created lazily by the first start method. Entries stay after they finish, so their results
	 * can be read, until they are cancelled, retried or cleared.
	 */
	private ArrayList<DownloadTask> _tasks = null;
	/**
	 * Pre-incremented before each use, so the first ID handed out is 2 and later IDs keep rising,
	 * e.g. 2, 3, 4.
	 */
	private int _task_seq = 1;
	private NotificationManager _notifyManager = null;
	
	public static final int TASK_BOOK		=  1;
	public static final int TASK_BROWSER	=  2;
	public static final int TASK_UPLOAD		=  3;
	public static final int TASK_PDFLIB		=  4;
	
	public DownloadManager(MyApp appCtx) {
		_appCtx = appCtx;
		_res = _appCtx.getResources();
		_notifyManager = (NotificationManager)_appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Stops the task if it is still pending or running and forgets it. The notification is removed
	 * even when no task matches the ID.
	 */
	public void cancelDownload(int notifyID) {		
		// 9999 is reserved for the single PDF library task. Every other ID comes from _task_seq
		// and names an entry in _tasks.
		if (notifyID == 9999) {
			if (_pdflibTask != null && _pdflibTask.getStatus() != AsyncTask.Status.FINISHED) {
				_pdflibTask.cancel(true);
				_pdflibTask = null;
			}
		} else {
			if (_tasks != null) {
				for (int i = 0; i < _tasks.size(); i++) {
					DownloadTask task = _tasks.get(i);
					if (task != null && task.getNotifyID() == notifyID) {
						// A finished task is only removed from the list. Calling cancel on it
						// would not run onCancelled.
						if (task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
						_tasks.remove(i);
						break;
					}
				}
			}
		}

		_notifyManager.cancel(notifyID);
	}
	
	/**
	 * Detaches only the dialog. If a notification is still attached, the task keeps running and
	 * reports there.
	 */
	public void hideDownload(int notifyID) {
		if (notifyID == 9999) {
			if (_pdflibTask != null) _pdflibTask.setDialog(null);
		} else {
			if (_tasks != null) {
				for (int i = 0; i < _tasks.size(); i++) {
					DownloadTask task = _tasks.get(i);
					if (task != null && task.getNotifyID() == notifyID) {
						task.setDialog(null);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns null while the task is still running or when no task has this ID. The PDF task's
	 * result is never looked up here. A cancelled task, or one whose work returned null, yields an
	 * empty string from onPostExecute.
	 */
	public String getDownloadResult(int notifyID) {
		if (notifyID < 9999) {
			if (_tasks != null) {
				for (int i = 0; i < _tasks.size(); i++) {
					DownloadTask task = _tasks.get(i);
					if (task != null && task.getNotifyID() == notifyID) {
						return task.getTaskResult();
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces the task with a new instance of the same kind, keeping its parameter map, ID,
	 * dialog and notification. If the old task had no notification, the new one is built but does
	 * not start.
	 */
	public void retryDownload(int notifyID) {
		if (notifyID == 9999) {
			if (_pdflibTask != null) {
				HashMap<String, String> paramMap = _pdflibTask.getParamMap();
				Dialog dialog = _pdflibTask.getDialog();
				Notification notify = _pdflibTask.getNotify();
				// A finished AsyncTask cannot run again, so a fresh task is built from the same
				// parameters and notification ID. The old notification and dialog are handed over,
				// which starts it, and doRetry resets its text and icon.
				_pdflibTask = new PDFLibTask(paramMap, 9999);
				_pdflibTask.setNotify(notify);
				_pdflibTask.setDialog(dialog);
				_pdflibTask.doRetry();
			}
		} else {
			if (_tasks != null) {
				for (int i = 0; i < _tasks.size(); i++) {
					DownloadTask task = _tasks.get(i);
					if (task != null && task.getNotifyID() == notifyID) {
						HashMap<String, String> paramMap = task.getParamMap();
						Dialog dialog = task.getDialog();
						Notification notify = task.getNotify();
						// The new instance goes back onto the end of the list, so retried tasks
						// move after the others.
						_tasks.remove(task);
						if (task instanceof BookTask) task = new BookTask(paramMap, notifyID);
						else if (task instanceof DLBrowserTask) task = new DLBrowserTask(paramMap, notifyID);
						else if (task instanceof UploadTask) task = new UploadTask(paramMap, notifyID);
						task.setNotify(notify);
						task.setDialog(dialog);
						task.doRetry();
						_tasks.add(task);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Stops and forgets every task, including the PDF one, and removes all of their notifications.
	 * Used for a full shutdown of downloads.
	 */
	public void cancelDownloads() {
		if (_pdflibTask != null) {
			if (_pdflibTask.getStatus() != AsyncTask.Status.FINISHED) _pdflibTask.cancel(true);
			_pdflibTask = null;
			_notifyManager.cancel(9999);
		}
		
		if (_tasks != null) {
			for (int i = 0; i < _tasks.size(); i++) {
				DownloadTask task = _tasks.get(i);
				if (task != null) {
					if (task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
					_notifyManager.cancel(task.getNotifyID());
				}
			}
			_tasks.clear();
		}
	}

	/**
	 * Stores the request in a fresh parameter map so that a retry can rebuild the same BookTask.
	 * The returned ID must be passed to showProgressInStatusBar before any work happens.
	 */
	public int startDownload(String room, String bookID, String bookName) {
		_task_seq++;
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("storeID", room);
		paramMap.put("bookID", bookID);
		paramMap.put("bookName", bookName);
		BookTask task = new BookTask(paramMap, _task_seq);
		if (_tasks == null) _tasks = new ArrayList<DownloadTask>();
		_tasks.add(task);
		return _task_seq;
	}

	/**
	 * Adds the file name to the caller's own map, which the task keeps. The map is also expected
	 * to hold "url" and "contentLength", and may hold "from" and "isConverting".
	 */
	public int startWebDownload(String filename, HashMap<String, String> paramMap) {
		_task_seq++;
		paramMap.put("filename", filename);
		DLBrowserTask task = new DLBrowserTask(paramMap, _task_seq);
		if (_tasks == null) _tasks = new ArrayList<DownloadTask>();
		_tasks.add(task);
		return _task_seq;
	}
	
	/**
	 * The caller's map supplies "isPublic", "enc" and "isCorrect" for the upload request. This
	 * method adds the book's ID and name to it.
	 */
	public int startUpload(String bookID, String bookName, HashMap<String, String> paramMap) {
		_task_seq++;
		paramMap.put("bookID", bookID);
		paramMap.put("bookName", bookName);
		UploadTask task = new UploadTask(paramMap, _task_seq);
		if (_tasks == null) _tasks = new ArrayList<DownloadTask>();
		_tasks.add(task);
		return _task_seq;
	}
	
	/**
	 * Returns -1 without starting anything while a PDF task is still pending or running. A
	 * finished one is simply replaced.
	 */
	public int startPDFLibDownload(String filename) {
		if (_pdflibTask == null || _pdflibTask.getStatus() == AsyncTask.Status.FINISHED) {
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("filename", filename);
			_pdflibTask = new PDFLibTask(paramMap, 9999);
			return 9999;
		} else return -1;
	}

	/**
	 * Downloads the native PDF library archive that matches the device CPU into the app's private
	 * data folder. The server may answer with an error XML document instead of a file.
	 */
	private class PDFLibTask extends DownloadTask implements DownloadHandler {
		/**
		 * True only while the target file is being written and not yet completed. Every failure
		 * path uses it to delete a partial file.
		 */
		private boolean isDownloading = false;
		private File target = null;
		
		public PDFLibTask(HashMap<String, String> paramMap, int notifyID) {
			super();
			this.notifyID = notifyID;
			this.taskID = TASK_PDFLIB;
			this.bookName = paramMap.get("filename");
			this.paramMap = paramMap;
			target = new File(_appCtx.getApplicationInfo().dataDir + "/mylibs/lib2pdf.zip");
		}
		
		/**
		 * Runs on the UI thread after cancel. It removes a half-written archive and clears the
		 * progress views through the base class.
		 */
		protected void onCancelled() {
			super.onCancelled();
			if (isDownloading && target.exists()) target.delete();
		}
		
		/**
		 * MyHttpClient.download calls back into handleDownload and returns its result. A cancelled
		 * run returns null, so onPostExecute records an empty result.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// The CPU type chooses which library build the server sends.
				String cpu = AppUtils.getCPUType2();
				String url = "/wisbook/delivery_m.jsp?act=pdf&ver=2&lib=" + cpu;
				MyHttpClient httpClient = MyHttpClient.getInstance();
				result = httpClient.download(url, null, _res, this);
				if (this.isCancelled()) {
					if (isDownloading && target.exists()) target.delete();
					result = null;
				}
			} catch (Exception e) {
				result = e.getMessage();
				if (isDownloading && target.exists()) target.delete();
			}
			
			return result;
		}
		
		/**
		 * Streams a zip or binary body straight into the target file, 8 KB at a time. Any other
		 * content type is read as an XML reply whose "result" attribute is "OK" or an error code,
		 * which is mapped to a message. A null parse gives a null result.
		 */
		public String handleDownload(HttpEntity entity, AbortableHttpRequest dwnRequest) throws Exception {
			String result = null;
			String ctype = entity.getContentType().getValue();
			if (ctype.indexOf("application/zip") >= 0 || ctype.indexOf("application/octet-stream") >= 0) {
				long contentLength = entity.getContentLength();
				if (contentLength <= 0) contentLength = 100;

				InputStream is = entity.getContent();
				int count = 0, percent = 0, c = 0;
				try {
					byte[] b = new byte[8192];
					FileOutputStream fout = new FileOutputStream(target);
					try {
						isDownloading = true;
						// Reading stops early when both the dialog progress bar and the
						// notification are detached. In that case the result stays null.
						while ((c = is.read(b, 0, 8192)) != -1	&& (progress != null || notify != null)) {
							fout.write(b, 0, c);
							count += c;
							// Reports only when progress has risen by more than 5 points. Example:
							// with 1,000,000 bytes, 70,000 read gives 7 > 0+5, so 7 is published,
							// and the next report needs more than 12.
							if ((count * 100L) / contentLength > percent+5) {
								percent = (int) ((count * 100L) / contentLength);
								if (percent > 100) percent = 100;
								publishProgress(percent);
							}
							
							if (this.isCancelled()) {
								dwnRequest.abort();
								break;
							}
						}
						
						// The final 100 makes the bar complete even when the last chunk fell
						// inside the 5-point step.
						if (progress != null || notify != null) {
							fout.flush();
							if (percent < 100) publishProgress(100);
						}
					} finally {
						fout.close();
					}
				} finally {
					is.close();
				}

				// Only a download that still had a listener at the end counts as complete.
				// Clearing isDownloading keeps the finished file from being deleted.
				if (progress != null || notify != null) {
					isDownloading = false;
					result = "OK";
				}
			} else {
				// Bytes before the XML declaration are dropped before parsing, e.g. a stray prefix
				// ahead of "<?xml".
				String xmlStr = new String(EntityUtils.toByteArray(entity), "UTF-8");
				int startIndex = xmlStr.indexOf("<?xml");
				if (startIndex > 0) xmlStr = xmlStr.substring(startIndex);
				Element root = XMLUtils.parseXMLStr(xmlStr, "UTF-8");
				if (root != null) {
					result = root.getAttribute("result");
					if (!result.equals("OK")) {
						result = AppUtils.getMemberErrorInfo(result, root);
					}
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Saves a file fetched from a web link into the download folder on the SD card. It never
	 * overwrites a file there, and it hands a successfully saved file to BookLoad.
	 */
	private class DLBrowserTask extends DownloadTask implements DownloadHandler {
		private boolean isDownloading = false;
		private File target = null;
		/**
		 * Expected length taken from the parameter map. The entity's own length is used only when
		 * this value is not positive.
		 */
		private long contentLength = 0;
		
		public DLBrowserTask(HashMap<String, String> paramMap, int notifyID) {
			super();
			this.paramMap = paramMap;
			this.filename = paramMap.get("filename");
			this.bookName = filename;
			this.notifyID = notifyID;
			this.taskID = TASK_BROWSER;
		}
		
		protected void onCancelled() {
			super.onCancelled();
			if (isDownloading && target != null && target.exists()) target.delete();
		}
		
		/**
		 * First picks a free target name, then downloads. On success the file is loaded as a book
		 * and statistics are saved under the source's name.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			String fileUrl = paramMap.get("url");
			// Keeps only the last path part, so a supplied name cannot point outside the download
			// folder.
			if (filename != null) filename = new File(filename).getName();
			target = new File(AppUtils.getSdcardPath() + "/download/");
			if (!target.exists()) target.mkdirs();
			target = new File(AppUtils.getSdcardPath() + "/download/" + filename);
			// Adds a counter before the extension until the name is unused. Example: "novel.txt"
			// becomes "novel2.txt", then "novel3.txt".
			if (target.exists()) {
				int p = 0, index = 1;
				String name = null, ext = null;
				// The condition p > 0 treats a name that starts with its only dot, such as ".cfg",
				// as having no extension.
				p = filename.lastIndexOf('.');
				if (p > 0) {
					name = filename.substring(0, p);
					ext = filename.substring(p);
				}
				do {
					index++;
					if (ext != null) filename = name + index + ext;
					else filename += index;
					target = new File(AppUtils.getSdcardPath() + "/download/" + filename);
				} while (target.exists());
			}
			
			try {
				// A missing or non-numeric value throws here. The catch below turns the exception
				// message into the result.
				contentLength = Long.parseLong(paramMap.get("contentLength"));
				String referer = paramMap.get("from");
				MyHttpClient httpClient = MyHttpClient.getInstance();
				// "OPDS" uses the catalog download call. A "referer:" value passes what follows
				// the 8-character prefix as the referer.
				if (referer != null && referer.equals("OPDS")) {
					result = httpClient.opdsDownload(fileUrl, null, null, _res, this);
				} else if (referer != null && referer.startsWith("referer:")) {
					result = httpClient.download(fileUrl, referer.substring(8), _res, this);
				} else {
					result = httpClient.download(fileUrl, null, _res, this);
				}
				if (this.isCancelled()) {
					result = null;
				} else if (!"OK".equals(result)) {
					// A failed or cut-short download is not loaded, and its partial file goes.
					if (isDownloading && target.exists()) target.delete();
				} else {
					// When conversion is requested, the source charset is the other of GBK and
					// BIG5. Example: with MyApp.CHARSET "GBK", the file is read as BIG5 and
					// converted to GBK.
					String charset = MyApp.CHARSET;
					String toCharset = null;
					String bConverting = paramMap.get("isConverting");
					if (bConverting != null && bConverting.equals("true")) {
						toCharset = MyApp.CHARSET;
						if (toCharset.equals("GBK")) charset = "BIG5";
						else charset = "GBK";
					}
					BookLoad.getInstance().loadBook(target.getAbsolutePath(), "", charset, toCharset, _appCtx, null);
					// The statistics key is the URL's root path with its first seven characters
					// removed.
					String storeName = AppUtils.getRootPath(fileUrl).substring(7);
					_appCtx.saveStats(storeName);
				}
			} catch (Throwable e) {
				result = e.getMessage();
				if (isDownloading && target.exists()) target.delete();
			}
			
			return result;
		}
		
		/**
		 * Accepts any content type. Apart from the length fallback, it writes and reports progress
		 * exactly like the PDF task's handler.
		 */
		public String handleDownload(HttpEntity entity, AbortableHttpRequest dwnRequest) throws Exception {
			String result = null;
			// The local copy leaves the field unchanged, so a retry starts from the map's value
			// again.
			long contentLength = this.contentLength;
			if (contentLength <= 0) contentLength = entity.getContentLength();
			if (contentLength <= 0) contentLength = 100;
			InputStream is = entity.getContent();
			int count = 0, percent = 0, c = 0;
			try {
				byte[] b = new byte[8192];
				FileOutputStream fout = new FileOutputStream(target);
				try {
					isDownloading = true;
					while ((c = is.read(b, 0, 8192)) != -1	&& (progress != null || notify != null)) {
						fout.write(b, 0, c);
						count += c;
						if ((count * 100L) / contentLength > percent+5) {
							percent = (int) ((count * 100L) / contentLength);
							if (percent > 100) percent = 100;
							publishProgress(percent);
						}
						
						if (this.isCancelled()) {
							dwnRequest.abort();
							break;
						}
					}
					
					if (progress != null || notify != null) {
						fout.flush();
						if (percent < 100) publishProgress(100);
					}
				} finally {
					fout.close();
				}
			} finally {
				is.close();
			}

			if (progress != null || notify != null) {
				isDownloading = false;
				result = "OK";
			}
			
			return result;
		}
	}
	
	/**
	 * Downloads a zipped book from a store room and unpacks it into a new folder under
	 * wisbook/books. As BookLoad's load handler, it also reports unpacking progress.
	 */
	private class BookTask extends DownloadTask implements DownloadHandler, BookLoad.LoadHandler {
		private String storeID = null;
		private String bookID = null;

		public BookTask(HashMap<String, String> paramMap, int notifyID) {
			super();
			this.paramMap = paramMap;
			this.storeID = paramMap.get("storeID");
			this.bookID = paramMap.get("bookID");
			this.bookName = paramMap.get("bookName");
			this.notifyID = notifyID;
			this.taskID = TASK_BOOK;
		}
		
		/**
		 * Builds the delivery request from the room and book ID. Any exception's message becomes
		 * the result shown to the user.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String url = "/wisbook/delivery_m.jsp?act=_dwn&room=" + storeID + "&bid=" + bookID;
				// the login token is only sent when the version name marks a VIP build
				if (MyApp.loginID != null && "4.7".indexOf("VIP") > 0) url += "&tk=" + MyApp.loginID;
				MyHttpClient httpClient = MyHttpClient.getInstance();
				result = httpClient.download(url, null, _res, this);
			} catch (Exception e) {
				result = e.getMessage();
			}
			
			return result;
		}

		/**
		 * Buffers the whole body in memory, because the archive is unzipped only after the
		 * download ends. A non-binary reply is parsed as an XML result, as in the PDF task.
		 */
		public String handleDownload(HttpEntity entity, AbortableHttpRequest dwnRequest) throws Exception {
			String result = null;
			String ctype = entity.getContentType().getValue();
			if (ctype.indexOf("application/octet-stream") >= 0) {
				long contentLength = entity.getContentLength();
				if (contentLength <= 0) contentLength = 100;
				InputStream is = entity.getContent();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				int count = 0, percent = 0, c = 0;
				try {
					byte[] b = new byte[8192];
					while ((c = is.read(b, 0, 8192)) != -1	&& (progress != null || notify != null)) {
						bout.write(b, 0, c);
						count += c;
						if ((count * 100L) / contentLength > percent+5) {
							percent = (int) ((count * 100L) / contentLength);
							if (percent > 100) percent = 100;
							publishProgress(percent);
						}
						
						if (this.isCancelled()) {
							dwnRequest.abort();
							break;
						}
					}
					
					bout.flush();
					if (percent < 100) publishProgress(100);
				} finally {
					is.close();
				}
				
				// A cancelled task writes nothing to disk. A run whose listeners were detached
				// leaves the result null.
				if (this.isCancelled()) {
					result = null;
				} else if (progress != null || notify != null) {
					// The folder is "B" plus the book name. If that exists, numbered names are
					// tried, e.g. "BTitle2", then "BTitle3".
					String filename = AppUtils.getSdcardPath() + "/wisbook/books/B"
						+ bookName;
					File f = new File(filename);
					if (f.exists()) {
						int index = 1;
						do {
							index++;
							f = new File(filename + index);
						} while (f.exists());
					} 
					f.mkdirs();
					InputStream fin = new ByteArrayInputStream(bout.toByteArray());
					try {
						BookLoad.getInstance().unzipFile(fin, f.getAbsolutePath(), "GBK", this);
					} finally {
						fin.close();
					}
					
					// Counts downloads per server day in the "dl_date" preference as "date;count".
					// Example: "D;3" on day D becomes "D;4", and any other day or any malformed
					// value starts again at today + ";1".
					if ("4.7".indexOf("VIP") > 0 && !storeID.equals("my")) {
						String dl_date = _appCtx.getPreference("dl_date");
						String today = _appCtx.getServerDate();
						String tmpStr;
						if (dl_date != null) {
							int p = dl_date.indexOf(";");
							if (p > 0) {
								count = Integer.parseInt(dl_date.substring(p+1));
								dl_date = dl_date.substring(0,p);
								if (dl_date.equals(today)) tmpStr = dl_date + ";" + (count+1);
								else tmpStr = today + ";1";
							} else tmpStr = today + ";1";
						} else tmpStr = today + ";1";
						_appCtx.setPreference("dl_date", tmpStr);
					}

					_appCtx.saveStats("_joyss_");
					result = "OK";
				}
			} else {
				String xmlStr = new String(EntityUtils.toByteArray(entity), "UTF-8");
				int startIndex = xmlStr.indexOf("<?xml");
				if (startIndex > 0) xmlStr = xmlStr.substring(startIndex);
				Element root = XMLUtils.parseXMLStr(xmlStr, "UTF-8");
				if (root != null) {
					result = root.getAttribute("result");
					if (!result.equals("OK")) result = AppUtils.getMemberErrorInfo(result, root);
				}
			}
			
			return result;
		}
		
		/**
		 * Called by BookLoad while unzipping. Sending two values makes onProgressUpdate show the
		 * number in the dialog text instead of moving the bar.
		 */
		@Override
		public void showProgress(int percent) throws Exception {
			publishProgress(100, percent);
		}
	}
	
	/**
	 * Packs a stored book folder into a temporary archive and uploads it. It gets byte counts back
	 * through MyHttpClient's upload listener.
	 */
	private class UploadTask extends DownloadTask implements MyHttpClient.UploadListener {
		private String bookID = null;
		private long fsize = 0;
		private int percent = 0;
		
		public UploadTask(HashMap<String, String> paramMap, int notifyID) {
			super();
			this.paramMap = paramMap;
			this.bookID = paramMap.get("bookID");
			this.bookName = paramMap.get("bookName");
			this.notifyID = notifyID;
			this.taskID = TASK_UPLOAD;
		}

		/**
		 * A folder with toc.ncx is packed as an epub, and any other as a zip. The archive is named
		 * after the book plus the optional "isCorrect" suffix and deleted after the upload.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// The fixed category value is URL-encoded as UTF-8 so it can go into the query
				// string.
				String cat = URLEncoder.encode("其它", "UTF-8");
				String isPublic = paramMap.get("isPublic");
				String enc = paramMap.get("enc");
				String url = "/wisbook/delivery_m.jsp?act=_ulbk&cat=" + cat + "&pub=" + isPublic + "&enc=" + enc;
				File fBook = new File(AppUtils.getSdcardPath() + "/wisbook/books/" + bookID);
				if (fBook.exists() && fBook.isDirectory()) {
					char fType = 'T';
					File ncx = new File(fBook.getAbsolutePath() + "/toc.ncx");
					if (ncx.exists()) fType = 'E';
					String archiveName = paramMap.get("isCorrect");
					if (archiveName != null && archiveName.length() > 0) archiveName = bookName + archiveName;
					else archiveName = bookName;
					File fTemp = new File(AppUtils.getSdcardPath() + "/wisbook/temp/");
					if (!fTemp.exists()) fTemp.mkdirs();
					if (fType == 'E') fTemp = new File(AppUtils.getSdcardPath() + "/wisbook/temp/" + archiveName + ".epub");
					else fTemp = new File(AppUtils.getSdcardPath() + "/wisbook/temp/" + archiveName + ".zip");
					zipBook(fBook, fTemp, fType);
					if (progress != null || notify != null) {
						if (fTemp.exists()) {
							try {
								fsize = fTemp.length();
								if (fsize > 0) {
									// Archives over 10,000,000 bytes are refused before any
									// network call, with a size-limit message.
									if (fsize > 10000000) result = _res.getString(R.string.info_maxfile, "10M");
									else {
										MyHttpClient httpClient = MyHttpClient.getInstance();
										Element root = httpClient.uploadFile(url, fTemp, this, _res);
										if (root != null) {
											result = root.getAttribute("result");
											if (!result.equals("OK")) {
												result = AppUtils.getMemberErrorInfo(result, root);
											}
										}
									}
								}
								fTemp.delete();
							} catch (Exception e2) {
								result = e2.getMessage();
								AppUtils.log(e2.toString());
								if (fTemp.exists()) fTemp.delete();
							}
						}
					}
				} else result = "Book does not exist";
			} catch (Exception e) {
				result = e.getMessage();
				AppUtils.log(e.toString());
			}
			
			return result;
		}
		
		/**
		 * Throwing when both listeners are detached is how the upload is stopped. The exception
		 * reaches doInBackground's inner catch, which deletes the temporary file.
		 */
		public void onProgress(long bytes) throws IOException {
			if (progress == null && notify == null) {
				throw new IOException("Uploading is cancelled");
			} else {
				// The 100L-free product is a long because bytes and fsize are longs. fsize is
				// always positive here, because uploads start only when fsize > 0.
				int t_percent = (int) (bytes * 100 / fsize);
				// Example: with fsize 2,000,000, 130,000 bytes gives 6, which is more than 0 by
				// over 5, so 6 is published. Values of 99 and above are always sent, so the end is
				// shown.
				if (t_percent - percent > 5 || t_percent >= 99) {
					percent = t_percent;
					publishProgress(percent);
				}
			}
		}
	}

	/**
	 * Only one task shows in a dialog at a time. The matching task gets the dialog and every other
	 * task loses its own.
	 */
	public void showProgressInDialog(int notifyID, Dialog dialog) {
		if (_pdflibTask != null) {
			if (notifyID == 9999) _pdflibTask.setDialog(dialog);
			else _pdflibTask.setDialog(null);
		}
		
		if (_tasks != null) {
			for (int i = 0; i < _tasks.size(); i++) {
				DownloadTask task = _tasks.get(i);
				if (task != null) {
					if (task.getNotifyID() == notifyID) task.setDialog(dialog);
					else task.setDialog(null);
				}
			}
		}
	}
	
	/**
	 * Builds the progress notification and attaches it to the task with this ID. Attaching it is
	 * what starts a pending task.
	 */
	public void showProgressInStatusBar(int notifyID, String bookName, int taskID) {

		RemoteViews vRemote = new RemoteViews(_appCtx.getPackageName(), R.layout.download);
		if (taskID == TASK_UPLOAD) {
			vRemote.setTextViewText(R.id.lblMessage, _res.getString(R.string.info_uploading) + ": " + bookName);
		} else {
			vRemote.setTextViewText(R.id.lblMessage, _res.getString(R.string.info_downloading) + ": " + bookName);
		}
		vRemote.setProgressBar(R.id.progressBar, 100, 0, false);
		Intent it = new Intent(_appCtx, RemoteActivity.class);
		it.putExtra("notifyID", notifyID);
		it.putExtra("taskID", taskID);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using the notification ID as the request code keeps each task's PendingIntent separate,
		// so the extras of one task do not replace another's.
		PendingIntent contentIntent = PendingIntent.getActivity(_appCtx, notifyID, it, 0);

		Notification notify;
		if (taskID == TASK_UPLOAD) {
			notify = new Notification(android.R.drawable.stat_sys_upload, null, System.currentTimeMillis());
		} else {
			notify = new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
		}
		notify.contentView = vRemote;
		notify.contentIntent = contentIntent;

		NotificationManager nfManager = (NotificationManager)_appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		nfManager.notify(notifyID, notify);

		// The notification is posted even when no task matches. In that case nothing will ever
		// update it.
		if (notifyID == 9999) {
			if (_pdflibTask != null) _pdflibTask.setNotify(notify);
		} else {
			if (_tasks != null) {
				for (int i = 0; i < _tasks.size(); i++) {
					DownloadTask task = _tasks.get(i);
					if (task != null && task.getNotifyID() == notifyID) {
						task.setNotify(notify);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Writes the book folder into fTemp with UTF-8 entry names. An epub gets its fixed container
	 * entries and the book under OPS/, while other books keep their files at the archive root. On
	 * failure the partial archive is deleted and the error is rethrown.
	 */
	public void zipBook(File fBook, File fTemp, char fType) throws Exception {
		ZipOutputStream zout = null;
		try {
			try {
				FileOutputStream fout = new FileOutputStream(fTemp);
				// The Adler32 checksum is computed over the bytes written to the file.
				CheckedOutputStream cout = new CheckedOutputStream(fout, new Adler32());
				zout = new ZipOutputStream(new BufferedOutputStream(cout));
				zout.setEncoding("UTF-8");
				if (fType == 'E') {
					//处理epub书籍
					zipEpubRootPath(zout);
					zipFolder(zout, fBook, "OPS/", false);
				} else {
					//处理txt、html书籍
					zipFolder(zout, fBook, "", false);
				}
				zout.flush();
			} catch (Exception e1) {
				if (fTemp.exists()) fTemp.delete();
				throw e1;
			}
		} finally {
			if (zout != null) zout.close();
		}
	}
	
	/**
	 * Adds the entries an epub reader looks for: OPS/ and META-INF/ folders, a container.xml that
	 * points to OPS/content.opf, and a mimetype file.
	 */
	private void zipEpubRootPath(ZipOutputStream zout) throws Exception {
		//压缩生成epub必须项
		String entryName, content;
		/* 目录：OPS */
		zout.putNextEntry(new ZipEntry("OPS/"));
		zout.closeEntry();
		/* 目录：META-INF */
		zout.putNextEntry(new ZipEntry("META-INF/"));
		zout.closeEntry();
		/* 文件：META-INF/container.xml */
		entryName = "META-INF/container.xml";
		content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\">"
				+ "<rootfiles><rootfile media-type=\"application/oebps-package+xml\" full-path=\"OPS/content.opf\"/>"
				+ "</rootfiles></container>";
		zout.putNextEntry(new ZipEntry(entryName));
		// These three bytes are the UTF-8 byte-order mark written ahead of the XML text.
		zout.write(0xEF);
		zout.write(0xBB);
		zout.write(0xBF);
		zout.write(content.getBytes());
		zout.closeEntry();
		/* 文件：mimetype */
		entryName = "mimetype";
		content = "application/epub+zip";
		zout.putNextEntry(new ZipEntry(entryName));
		zout.write(content.getBytes());
		zout.closeEntry();
	}
	
	/**
	 * Adds fSrc's contents recursively, with folders as entries ending in "/". Text-type files are
	 * re-encoded as UTF-8 with a BOM, and every other file is copied byte for byte.
	 */
	private void zipFolder(ZipOutputStream zout, File fSrc, String rootName, boolean isConvertToEpub) throws Exception {
		String[] flist = fSrc.list();
		// Sorting makes the entry order, and so the chapter numbers below, follow file-name order.
		Arrays.sort(flist);
		// Dropping the leading character turns the stored cover path into a bare file name, so it
		// can be compared with each lower-cased name.
		String cover = MyApp.cover_file.substring(1);
		String entryName, contents;
		int p1, p2, zidx = 1;
		for (int i=0; i<flist.length; i++) {
			File f = new File(fSrc.getAbsolutePath() + "/" + flist[i]);
			if (f.isDirectory()) {
				entryName = f.getName();
				entryName = rootName + entryName + "/";
				zout.putNextEntry(new ZipEntry(entryName));
				zout.closeEntry();
				zipFolder(zout, f, entryName, isConvertToEpub);
			} else {
				String fname = f.getName().toLowerCase();
				if (!fname.equals(cover)) { //不处理封面
					if (fname.endsWith(".txt") || fname.endsWith(".htm") || fname.endsWith(".html")
							|| fname.endsWith(".xhtml") || fname.endsWith(".xml") || fname.endsWith(".opf")
							|| fname.endsWith(".ncx") || fname.endsWith(".wbk") || fname.endsWith(".wbh")) {
						contents = AppUtils.getUTF8StringFromFile(f);
						// Encoded .wbk and .wbh files are decoded with the user's ID and stored as
						// .txt and .html.
						if (fname.endsWith(".wbk") || fname.endsWith(".wbh")) {
							contents = ChapterActivity.decodeAnBook(contents, _appCtx.u_id);
							entryName = f.getName();
							if (fname.endsWith(".wbk")) entryName = entryName.substring(0, entryName.length()-4) + ".txt";
							else entryName = entryName.substring(0, entryName.length()-4) + ".html";
						} else {
							entryName = f.getName();
						}
						// Only src attributes inside navMap are rewritten. Example: src="c1.wbh"
						// becomes src="c1.html", so the table of contents matches the renamed
						// entries. The check p1 > 0 also requires navMap not to start the file.
						if (fname.endsWith(".ncx")) {
							p1 = contents.indexOf("<navMap>");
							p2 = contents.indexOf("</navMap>");
							if (p1 > 0 && p2 > p1) {
								String text_before = contents.substring(0, p1);
								String text_after = contents.substring(p2);
								contents = contents.substring(p1, p2);
								contents = contents.replaceAll("(\\ssrc=[\"\'][^>]+?\\.)wbh([\"\'])", "$1html$2");
								contents = contents.replaceAll("(\\ssrc=[\"\'][^>]+?\\.)wbk([\"\'])", "$1txt$2");
								contents = text_before + contents + text_after;
							}
						}
						// When converting to epub, text chapters get sequential names such as
						// chapter1.html and chapter2.html. Plain text is wrapped in a minimal HTML
						// page titled with the old file name.
						if (isConvertToEpub && (fname.endsWith(".txt") || fname.endsWith(".htm") || fname.endsWith(".html")
								|| fname.endsWith(".xhtml") || fname.endsWith(".xml") || fname.endsWith(".wbk") || fname.endsWith(".wbh"))) {
							String ext;
							p1 = entryName.lastIndexOf('.');
							ext = entryName.substring(p1);
							if (fname.endsWith(".txt") || fname.endsWith(".wbk")) {
								ext = ".html";
								String title = entryName.substring(0, p1);
								contents = contents.replace("\r", "");
								contents = ChapterView.convertToHtmlStr(contents);
								contents = "<html>\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><title>"
										+ title + "</title></head>\n<body>" + contents + "\n</body></html>";
							} else if (fname.endsWith(".wbh")) ext = ".html";
							entryName = "chapter" + zidx + ext;
							zidx++;
						}
						zout.putNextEntry(new ZipEntry(rootName + entryName));
						zout.write(0xEF);
						zout.write(0xBB);
						zout.write(0xBF);
						zout.write(contents.getBytes("UTF-8"));
						zout.closeEntry();
					} else {
						// The file is reopened by its path under fSrc and closed after copying.
						InputStream fin = new FileInputStream(fSrc.getAbsolutePath() + "/" + flist[i]);
						try {
							this.zipFile(zout, fin, rootName + f.getName());
						} finally {
							fin.close();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies the stream into one new entry in 8 KB blocks. The caller keeps ownership of the
	 * stream and must close it.
	 */
	private void zipFile(ZipOutputStream zout, InputStream in, String entryName) throws Exception {
		zout.putNextEntry(new ZipEntry(entryName));
		byte[] buf = new byte[8192];
		int n = 0;
		while ((n = in.read(buf,0,8192)) != -1) {
			zout.write(buf, 0, n);
		}
		zout.closeEntry();
	}

	/**
	 * Implemented by the download tasks. MyHttpClient hands it the response entity and a request
	 * handle it can abort, and its return value becomes the download result.
	 */
	public interface DownloadHandler {
		public String handleDownload(HttpEntity entity, AbortableHttpRequest dlRequest) throws Exception;
	}
		
	/**
	 * Progress can go to a dialog, a status-bar notification, both or neither. The task starts
	 * when its notification is attached and keeps running only while at least one is attached.
	 */
	public abstract class DownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * These are volatile because the UI thread attaches and detaches them while the background
		 * loops read them to decide whether to keep going.
		 */
		protected volatile Dialog dialog = null;
		protected volatile ProgressBar progress = null;
		protected volatile Notification notify = null;
		protected HashMap<String, String> paramMap = null;
		protected String task_result = null;
		protected int notifyID = 0;
		protected String bookName = null;
		protected String filename = null;
		protected int taskID = 0;
		/**
		 * The last percent shown in the notification. A dialog opened later starts from this
		 * value.
		 */
		protected int tmp_progress = 0;

		/**
		 * Attaching a notification is the only step that calls execute, and it does so once, while
		 * the task is still pending.
		 */
		public void setNotify(Notification notify) {
			this.notify = notify;
			if (notify != null && getStatus() == AsyncTask.Status.PENDING) execute((String[])null);
		}
		
		public Notification getNotify() {
			return this.notify;
		}
		
		public int getNotifyID() {
			return this.notifyID;
		}
		
		public String getTaskResult() {
			return this.task_result;
		}
	
		public HashMap<String, String> getParamMap() {
			return this.paramMap;
		}
	
		/**
		 * Resets the notification's text and icon from the finished state back to in progress and
		 * posts it again. The new task is started earlier by setNotify.
		 */
		public void doRetry() {
			if (notify != null) {
				if (taskID == TASK_UPLOAD) {
					notify.contentView.setTextViewText(R.id.lblMessage, _res.getString(R.string.info_uploading) + ": " + bookName);
					notify.icon = android.R.drawable.stat_sys_upload;
				} else {
					notify.contentView.setTextViewText(R.id.lblMessage, _res.getString(R.string.info_downloading) + ": " + bookName);
					notify.icon = android.R.drawable.stat_sys_download;
				}
				_notifyManager.notify(notifyID, notify);
			}
		}
		
		public Dialog getDialog() {
			return this.dialog;
		}
	
		/**
		 * Attaching a dialog to a running task shows its current message and progress. Attaching
		 * one to a task that ended with a non-empty result replays onPostExecute so the dialog
		 * shows the outcome. A null dialog only detaches the progress bar.
		 */
		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
			if (dialog != null) {
				if (taskID == TASK_UPLOAD) dialog.setTitle(_res.getString(R.string.menu_upload));
				else dialog.setTitle(_res.getString(R.string.download));
				progress = (ProgressBar)dialog.findViewById(R.id.progressBar);
				if (task_result == null) {
					TextView tvMessage = (TextView)dialog.findViewById(R.id.lblMessage);
					if (taskID == TASK_UPLOAD) {
						tvMessage.setText(_res.getString(R.string.info_uploading) + ": " + bookName);
					} else {
						tvMessage.setText(_res.getString(R.string.info_downloading) + ": " + bookName);
					}
					// With no notification there is no saved progress, so the bar starts again at
					// 0.
					if (notify != null) progress.setProgress(tmp_progress);
					else {
						tmp_progress = 0;
						progress.setProgress(0);
					}
				} else if (task_result.length() > 0) {
					this.onPostExecute(task_result);
				}
			} else {
				progress = null;
			}
		}
		
		protected void onPreExecute() {
			task_result = null;
			tmp_progress = 0;
		}
		
		/**
		 * Also called directly on success and on a credits failure. It clears every view
		 * reference, so any loop still running stops, and removes the notification.
		 */
		protected void onCancelled() {
			notify = null;
			progress = null;
			dialog = null;
			_notifyManager.cancel(notifyID);
		}
		
		/**
		 * One value is a percent for the progress bar. Two values, sent while a book is unpacked,
		 * put the second value in the dialog text.
		 */
		protected void onProgressUpdate(Integer... values) {
			if (progress != null && values.length == 1) progress.setProgress(values[0]);
			if (values.length > 1 && dialog != null) {
				TextView tvMessage = (TextView)dialog.findViewById(R.id.lblMessage);
				tvMessage.setText(_res.getString(R.string.info_busy) + ": " + values[1]);
			}
			// The notification is posted again on every update, even when only the dialog text
			// changed.
			if (notify != null) {
				if (values.length == 1) {
					tmp_progress = values[0];
					notify.contentView.setProgressBar(R.id.progressBar, 100, values[0], false);
				}
				_notifyManager.notify(notifyID, notify);
			}
		}
		
		/**
		 * Records the result so getDownloadResult and a later setDialog can see it. A null result
		 * from a cancelled or detached run is stored as an empty string.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				task_result = "";
			} else {
				task_result = result;
				if (result.equals("OK")) {
					if (dialog != null) {
						if (notify != null) {
							if (taskID == TASK_UPLOAD) {
								notify.contentView.setTextViewText(R.id.lblMessage, "\"" + bookName + "\"" + _res.getString(R.string.info_uploaded));
								notify.icon = android.R.drawable.stat_sys_upload_done;
							} else {
								notify.contentView.setTextViewText(R.id.lblMessage, "\"" + bookName + "\"" + _res.getString(R.string.info_dlover));
								notify.icon = android.R.drawable.stat_sys_download_done;
							}
							_notifyManager.notify(notifyID, notify);
						}
						if (progress != null) progress.setProgress(100);
						TextView tvMessage = (TextView)dialog.findViewById(R.id.lblMessage);
						if (taskID == TASK_UPLOAD) {
							tvMessage.setText("\"" + bookName + "\"" + _res.getString(R.string.info_uploaded));
						} else {
							tvMessage.setText("\"" + bookName + "\"" + _res.getString(R.string.info_dlover));
						}
						if (filename != null) tvMessage.setHint(filename);
						Button btnCancel = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON3);
						btnCancel.setText(_res.getString(R.string.btn_gotoroom));
						Button btnHide = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON2);
						btnHide.setText(_res.getString(R.string.btn_close));
					} else {
						// With no dialog attached, success flags the book room for a refresh and
						// clears the notification.
						_appCtx.tmp_bookroom_showing = true;
						_appCtx.tmp_bookroom_changed = true;
						onCancelled();
						if (dialog != null) dialog.dismiss();
						if (_appCtx.act_bookroom != null) _appCtx.act_bookroom.refreshList();
					}
				} else {
					// A credits shortage with a dialog open marks the close button with a
					// "credits" hint, then closes the dialog and the notification.
					if (result.equals("_credits_not_enough_") && dialog != null) {
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON2).setHint("credits");
						dialog.dismiss();
						onCancelled();
						return;
					}
					
					// Empties both progress displays before the error message, with the book name
					// appended, is shown.
					publishProgress(0);
					if (result.equals("_credits_not_enough_")) result = _res.getString(R.string.info_nocredits);
					result += ": " + bookName;
					if (notify != null) {
						if (taskID == TASK_UPLOAD) notify.icon = android.R.drawable.stat_sys_upload_done;
						else notify.icon = android.R.drawable.stat_sys_download_done;
						notify.contentView.setTextViewText(R.id.lblMessage, result);
						_notifyManager.notify(notifyID, notify);
					}
					if (dialog != null) {
						TextView tvMessage = (TextView)dialog.findViewById(R.id.lblMessage);
						tvMessage.setText(result);
						Button btnCancel = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON3);
						if (!result.equals("_credits_not_enough_")) btnCancel.setText(_res.getString(R.string.btn_retry));
						Button btnHide = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON2);
						btnHide.setText(_res.getString(R.string.btn_close));
					}
				}
			}
		}
	}
}
