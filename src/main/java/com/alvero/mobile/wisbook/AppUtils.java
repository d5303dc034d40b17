/*
 * Static helpers shared by the app's activities, with no state of their own apart from reading and
 * clearing fields on MyApp. It covers CPU ABI detection and the PDF library check, error and help
 * dialogs, and launching the browser or the store. It also covers string list splitting and
 * joining, file reading, copying and deletion, charset detection and a strict UTF-8 decoder.
 * Further helpers handle conversion between GBK and BIG5 text through ZhCode, CRLF line I/O, MD5
 * hex digests, and a reversible Base64 character substitution. Error messages travel as the
 * sentinels "_session_expired_" and "_credits_not_enough_" from getMemberErrorInfo into showError
 * or showErrorDialog, which pick the UI for each.
 */
package com.alvero.mobile.wisbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvero.mobile.wisbook.store.DownloadManager;
import com.alvero.mobile.wisbook.store.RemoteActivity;
import android.util.Base64;
import com.alvero.mobile.wisbook.util.XMLUtils;
import com.alvero.mobile.wisbook.util.ZhCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class AppUtils {
	
	/**
	 * Informational log under the app's shared tag.
	 */
	public static void log(String msg){
		Log.i("HS.Wisbook", msg);
	}
	
	/**
	 * Debug-level log that also records the throwable's stack trace.
	 */
	public static void log(String msg, Throwable t){
		Log.d("HS.Wisbook", msg, t);
	}

	/**
	 * Checks both reported ABIs in a fixed order and returns the first match, so the order decides
	 * ties: an ABI of "arm64-v8a" with a second ABI of "armeabi-v7a" yields "v7a". Anything
	 * unmatched, including plain "armeabi", falls back to "arm".
	 */
	public static String getCPUType2() {
		String CPU_ABI = Build.CPU_ABI;
		String CPU_ABI2;
		// Build.CPU_ABI2 is replaced by "" when null so the equals calls below cannot throw.
		if (Build.CPU_ABI2 == null) {
			CPU_ABI2 = "";
		} else {
			CPU_ABI2 = Build.CPU_ABI2;
		};
		if ((CPU_ABI.equals("armeabi-v7a")) || (CPU_ABI2.equals("armeabi-v7a"))) {
			return "v7a";	//32-bit
		} else if ((CPU_ABI.equals("arm64-v8a")) || (CPU_ABI2.equals("arm64-v8a"))) {
			return "v8a";	//64-bit
		} else if ((CPU_ABI.equals("x86_64")) || (CPU_ABI2.equals("x86_64"))) {
			return "x64";	//64-bit
		} else if ((CPU_ABI.equals("x86")) || (CPU_ABI2.equals("x86"))) {
			return "x86";	//32-bit
		} else if ((CPU_ABI.equals("mips64")) || (CPU_ABI2.equals("mips64"))) {
			return "mip64";	//64-bit
		} else if ((CPU_ABI.equals("mips")) || (CPU_ABI2.equals("mips"))) {
			return "mip";	//32-bit
		} else {
			return "arm";	//32-bit
		}
    }
	
	/**
	 * Returns true when lib2pdf.so already exists under the app data dir's "mylibs" folder. It
	 * also returns true when the .so is missing but external storage is mounted and a non-empty
	 * lib2pdf.zip is present. It returns false when it has to prompt for a download, when storage
	 * is not mounted, or on any exception.
	 */
	static boolean checkPDFLib(final Activity act){
		boolean result = true;
		
		try	{
			PackageManager manager = act.getPackageManager();			
		    ApplicationInfo appInfo = manager.getApplicationInfo(act.getPackageName(), 0);
		    String dataDir = appInfo.dataDir;
		    String libDir = dataDir + "/mylibs";
			File fTarget = new File(libDir + "/lib2pdf.so");
			if (!fTarget.exists()){
				String sdCardStatus = Environment.getExternalStorageState();
				if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {	
					File fData = new File(libDir);
					if (!fData.exists()) {
						fData.mkdirs();
					}
					String libfile = libDir + "/lib2pdf.zip";
					File f = new File(libfile);
					// A zero-length zip counts as missing, so a truncated download prompts again.
					if (!f.exists() || f.length() <= 0) {
						new AlertDialog.Builder(act)
						.setTitle(act.getString(R.string.info_title))
						.setMessage(act.getString(R.string.pdf_no_lib))
						.setPositiveButton(act.getString(R.string.download),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									MyApp appCtx = (MyApp) act.getApplicationContext();
									DownloadManager dlManager = appCtx.getDownloadManager();
									String filename = act.getString(R.string.pdf_lib);
									// A negative ID makes the dialog show the pdf_downloading
									// string as an error instead of starting progress UI.
									int notifyID = dlManager.startPDFLibDownload(filename);
									if (notifyID < 0) {							    		
										showErrorDialog(act, act.getString(R.string.pdf_downloading));
									} else {										
										//通知栏显示下载进度条
										dlManager.showProgressInStatusBar(notifyID, filename, DownloadManager.TASK_PDFLIB);
										
										//打开一个Activity以显示下载进度							
										Intent it = new Intent(act, RemoteActivity.class);
										// RemoteActivity reads these two extras to find the
										// download task whose progress it shows.
										it.putExtra("notifyID", notifyID);
										it.putExtra("taskID", DownloadManager.TASK_PDFLIB);
										act.startActivity(it);
									}
								}
							}
						).setNeutralButton(act.getString(R.string.btn_cancel), null)
						.create().show();
						// The dialog is non-blocking, so false is returned at once, before the
						// user picks a button.
						result = false;
					}
				} else {
					showErrorDialog(act, act.getString(R.string.error_nosdcard));
					result = false;
				}
			}
		} catch (Exception e) {
			log("checkPDFLib:" + e.toString());
			result = false;
		}
		return result;
	}
	
	public static String getSdcardPath(){
		File sdcard = Environment.getExternalStorageDirectory();
		return sdcard.getPath();
	}

	/**
	 * Turns a failed server response into a message: result "expired" becomes the session
	 * sentinel. Otherwise the "msg" element is used, converted from GBK to the app's charset,
	 * except the credits sentinel, which must stay intact for showErrorDialog to match it.
	 */
	public static String getMemberErrorInfo(String result, Element response) {
		String msg;
		if (result.equals("expired")) {
			msg = "_session_expired_";
		} else {
			msg = XMLUtils.getSubElementText(response, "msg");
			if (!msg.equals("_credits_not_enough_")) {
				msg = toLocaleStr(msg, "GBK");	
			}
		}
		return msg;
	}
	
	/**
	 * Shows an error by replacing the whole activity content with a centred, auto-linked TextView.
	 * The credits sentinel instead goes to a dialog that finishes the activity, and the session
	 * sentinel first clears the stored user id and password. Any exception while building the view
	 * is swallowed.
	 */
	public static void showError(Activity act, String msg){
		if (msg.equals("_credits_not_enough_")) {
			showErrorDialog(act, msg, true);
		} else {
			try {
				if (msg.equals("_session_expired_")) {
					MyApp appCtx = (MyApp) act.getApplicationContext();
					appCtx.u_id = null;
					appCtx.u_pwd = null;
					msg = act.getResources().getString(R.string.info_expired);
				}
				TextView tv = new TextView(act);
				tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				tv.setGravity(Gravity.CENTER);
				tv.setAutoLinkMask(Linkify.ALL);
				tv.setText(msg);
				act.setContentView(tv);
			} catch (Exception ex) {
			}
		}
	}	
	
	public static void showErrorDialog(Activity act, String msg) {
		showErrorDialog(act, msg, false);
	}	
	
	/**
	 * Three paths. The credits sentinel gets a three-button dialog: rules page, buy, close. The
	 * session sentinel clears credentials and either opens the login dialog on a BaseActivity or
	 * shows the expired text. Anything else is shown as a plain message. When isFinishing is true
	 * the activity finishes after the user acts. On the login path, isFinishing is ignored.
	 */
	public static void showErrorDialog(final Activity act, String msg, final boolean isFinishing){
		try {
			if (msg.equals("_credits_not_enough_")) {
				Resources res = act.getResources();			
				Dialog dialog = new AlertDialog.Builder(act)
					.setTitle(res.getString(R.string.info_title))
					.setMessage(res.getString(R.string.info_nocredits, MyApp.web_host))
					.setPositiveButton(res.getString(R.string.btn_rule),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The rules page is opened in the in-app BrowserActivity on the
							// configured web host.
							String url = "http://" + MyApp.web_host + "/topic-9640.html";
							launchMyBrowser(url, act);
							if (isFinishing) {
								act.finish();		    			
							}
						}
					}).setNeutralButton(res.getString(R.string.btn_buy),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPayDialog(act, isFinishing);
						} 			
					}).setNegativeButton(res.getString(R.string.btn_close),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isFinishing) {
								act.finish();
							}
						}
					}).create();
				dialog.show();	
			} else {
				Resources res = act.getResources();
				if (msg.equals("_session_expired_")) {
					MyApp appCtx = (MyApp) act.getApplicationContext();
					appCtx.u_id = null;
					appCtx.u_pwd = null;
					if (act instanceof BaseActivity) {
						((BaseActivity) act).showLoginDialog();
						// Returning here skips the generic dialog, so no second popup appears over
						// the login dialog.
						return;    				
					} else {
						msg = res.getString(R.string.info_expired);
					}
				}
				
				Dialog dialog = new AlertDialog.Builder(act)
					.setTitle(res.getString(R.string.info_title))
					.setMessage(msg)
					.setNegativeButton(res.getString(R.string.btn_close),	null).create();
				if (isFinishing) {
					// Finishing on dismiss rather than on the button also covers closing by the
					// back key.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
						@Override
						public void onDismiss(DialogInterface dialog) {
							act.finish();
						}
					});
				}
				dialog.show();
			}				
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Opens the store page of the package name plus ".vip", so a package "pkg" opens "pkg.vip",
	 * while a name already ending in ".vip" is kept as it is.
	 */
	public static void showPayDialog(Activity act, boolean isFinishing) {
		String pname = AppUtils.class.getPackage().getName();
		if (!pname.endsWith(".vip")) {
			pname = pname + ".vip";
		}
		Uri u = Uri.parse("market://details?id=" + pname);
		Intent it = new Intent(Intent.ACTION_VIEW, u);
		act.startActivity(it);	
		if (isFinishing) {
			act.finish();
		}
	}

	/**
	 * Builds the help dialog from the help layout. The help_txt string is formatted with the web
	 * host and the ".vip" package name, its newlines become <br> because Html.fromHtml collapses
	 * plain newlines, and LinkMovementMethod makes the links clickable.
	 */
	public static void showHelpDialog(final Activity act) {    	
		LayoutInflater inflater = LayoutInflater.from(act);
		View vRoot = inflater.inflate(R.layout.help, null);
		
		Resources res = act.getResources();
		String pname = AppUtils.class.getPackage().getName();
		if (!pname.endsWith(".vip")) {
			pname = pname + ".vip";
		}
		TextView tv = (TextView) vRoot.findViewById(R.id.help_txt);
		tv.setLinkTextColor(0xFF0066CC);
		tv.setText(Html.fromHtml(
			res.getString(R.string.help_txt, MyApp.web_host, pname)
				.replace("\n", "<br>")));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		String btnText = res.getString(R.string.btn_score);
		Dialog dialog = new AlertDialog.Builder(act)
			.setTitle(res.getString(R.string.help_title))
			.setIcon(R.drawable.wisbook)
			.setView(vRoot)
			.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Unlike the help text, the rate button targets this package's own store page,
					// with no ".vip" suffix.
					String pname = AppUtils.class.getPackage().getName();
					Uri u = Uri.parse("market://details?id=" + pname);
					Intent it = new Intent(Intent.ACTION_VIEW, u);
					act.startActivity(it);		        	
				}
		    }
		).setNegativeButton(res.getString(R.string.btn_close), null).create();
		dialog.show();					
    }
	
	/**
	 * Hands the URL to whatever external app handles ACTION_VIEW.
	 */
	public static void launchBrowser(String url, Activity act){
		Uri u = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, u);
		act.startActivity(it);				
	}	
	
	/**
	 * Opens the URL inside the app's BrowserActivity via the "url" extra.
	 */
	public static void launchMyBrowser(String url, Activity act){
		Intent it = new Intent(act, BrowserActivity.class);
		it.putExtra("url", url);
		act.startActivity(it);						
	}	
	
	public static String getRootPath(String url) {
		String result = "";
		int p = url.indexOf("://");
		if (p > 0) {
			p = url.indexOf("/", p + 3);
			if (p > 0){
				result = url.substring(0, p);
			} else {
				result = url;
			}
		}
		return result;
	}	
	
	/**
	 * Delimiter goes between items only: ["a","b"] with "," gives "a,b"; an empty list gives "".
	 */
	public static String join(List<String> strs, String delimiter){
		StringBuilder sbuf = new StringBuilder();
		int count = strs.size();
		for(int i = 0; i < count; i ++){
			if (i > 0 ){
				sbuf.append(delimiter);
			}
			sbuf.append(strs.get(i));
		}
		return sbuf.toString();
	}
	
	/**
	 * Appends pieces to the caller's list, keeping inner empty pieces but dropping a trailing one.
	 * Tracing "a,,b," with ",": p2=1 adds "a", p2=2 adds "", p2=4 adds "b", then p1=5 equals the
	 * length so nothing more is added.
	 */
	public static void split(String value, String delimiter, List<String> result){		
		int p2, p1 = 0, len = delimiter.length();
		p2 = value.indexOf(delimiter);
		while (p2 >= p1) {
			result.add(value.substring(p1, p2));
			p1 = p2 + len;
			p2 = value.indexOf(delimiter, p1);
		}
		if (p1 < value.length()) {
			result.add(value.substring(p1));
		}
	}

	/**
	 * Same scanning as the List version, but the Set collapses duplicate pieces.
	 */
	public static void split(String value, String delimiter, Set<String> result){		
		int p2, p1 = 0, len = delimiter.length();
		p2  = value.indexOf(delimiter);
		while (p2 >= p1) {
			result.add(value.substring(p1, p2));
			p1 = p2 + len;
			p2 = value.indexOf(delimiter, p1);
		}
		if (p1 < value.length()) {
			result.add(value.substring(p1));
		}
	}
	
	/**
	 * Reads a value from "k=v,k2=v2" text: name "k2" gives "v2". Null text or a missing name gives
	 * "".
	 */
	public static String getParamValue(String text, String name) {
		String result = "";
		if (text != null){
			int p = text.indexOf(name + "=");
			if (p >= 0){
				result = text.substring(p + name.length() + 1);
				
				//值本身带逗号时会被截断
				p = result.indexOf(',');
				if (p >= 0) {
					result = result.substring(0, p);
				}
			}
		}
		return result;
	}
	
	/**
	 * Scans from the end, so the last item whose suffix matches is removed and returned; null when
	 * none match.
	 */
	static String removeItem(String key, List<String> items){
		int count = items.size();
		for(int i = count - 1; i >= 0; i--){
			String result = items.get(i);
			if (result.endsWith(key)){
				items.remove(i);
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Index of the last item ending with key, or -1.
	 */
	static int getItemIndex(String key, List<String> items){
		int count = items.size();
		for(int i = count - 1; i >= 0; i--){
			String value = items.get(i);
			if (value.endsWith(key)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Last item ending with key without removing it, or null.
	 */
	static String getItem(String key, List<String> items){
		int count = items.size();
		for(int i = count - 1; i >= 0; i--){
			String result = items.get(i);
			if (result.endsWith(key)){
				return result;
			}
		}
		return null;
	}
	
	//在书籍目录中搜索第一个pdf文件
	public static String getFilepathOfPDF(String bookpath){
		String filepath = null;
		File fBook = new File(bookpath);
		// File.list() gives null for a missing path or a non-directory, which leaves the result
		// null. Its order is not sorted, so "first" means first in listing order.
		String[] booklist = fBook.list(); 
		if (booklist != null && booklist.length > 0){
			for(int i = 0; i < booklist.length; i++){
				if (booklist[i].toLowerCase().endsWith(".pdf")){
					filepath = bookpath + "/" + booklist[i];
					break;
				}
			}
		}
		return filepath;
	}
	
	//合并书籍目录中以D开头的分类目录，空目录被删除
	public static String mergeDirToCats(String cats) {
		// Padding with spaces lets the lookup below match whole space-separated names only. For
		// cats "A B" with non-empty dir "DC", dir "DA" and empty dir "DE", the result is "A B C"
		// and DE is deleted. DA is already present, so it is left alone.
		String result = " " + cats + " ";
		File root = MyApp.getBookDir();
		File[] files = root.listFiles();
		if (files != null) {
			int count = files.length;
			for (int i = 0; i < count; i++) {
				if (files[i].isDirectory()) {
					String filename = files[i].getName();
					if (filename.startsWith("D")) {
						filename = filename.substring(1);
						if (result.indexOf(" " + filename + " ") < 0) {
							if (files[i].list().length == 0) {
								files[i].delete();
							} else {
								result += filename + " ";
							}
						}
					}
				}
			}
		}
		return result.trim();
	}	
	
	//删除文件目录及其子目录中的所有文件及其子目录
	public static boolean deleteDir(File fDir) {
		// Depth-first: children are emptied before each directory itself is deleted, since
		// File.delete cannot remove a non-empty directory.
		File[] bookList = fDir.listFiles();
		if (bookList != null) {
			for (int i = 0; i < bookList.length; i++) {
				if (bookList[i].isDirectory()) {
					deleteDir(bookList[i]);					
				} else {
					bookList[i].delete();
				}
			}
		}
		fDir.delete();
		// Returns true in every case, whatever the individual deletes did.
		return true;
	}
	
	public static byte[] readFile(File fSource)
			throws Exception {
		// The buffer is sized from the file length cast to int, filled by one read call.
		byte[] buf = new byte[(int) fSource.length()];
		InputStream fin = new FileInputStream(fSource);
		try {
			fin.read(buf);
		} finally {
			fin.close();
		}	
		return buf;
	}
	
	public static void copyFile(File from, File to)
			throws Exception {
		FileInputStream fis = new FileInputStream(from);
		try {
			FileOutputStream fos = new FileOutputStream(to);
			try {
			    // Copies in 8 KB chunks; the nested finally blocks close the output and then the
			    // input even when a write throws.
			    byte[] b = new byte[8192];
			    int c;
			    while ((c = fis.read(b)) != -1) {
			         fos.write(b, 0, c);
			    }
			    fos.flush();
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * A byte-order mark overrides the charset argument, and the mark is stripped before decoding.
	 * Each check needs more bytes than the mark, so a 2-byte file holding only FF FE is not
	 * treated as marked. Without a mark, a non-UTF-8 charset is still tried as strict UTF-8 first,
	 * and the given charset is used only when that decode throws.
	 */
	public static String getStringFromBytes(byte[] b, String charset)
			throws Exception {
		String s;
		if (b.length > 2 && b[0] == (byte)0xFF && b[1] == (byte)0xFE) {
			byte[] b2 = new byte[b.length - 2];
			System.arraycopy(b, 2, b2, 0, b2.length);
			s = new String(b2, "UTF-16LE");
		} else if (b.length > 2 && b[0] == (byte)0xFE && b[1] == (byte)0xFF) {
			byte[] b2 = new byte[b.length - 2];
			System.arraycopy(b, 2, b2, 0, b2.length);
			s = new String(b2, "UTF-16BE");
		} else if (b.length > 3 && b[0] == (byte)0xEF && b[1] == (byte)0xBB && b[2] == (byte)0xBF) {
			byte[] b2 = new byte[b.length - 3];
			System.arraycopy(b, 3, b2, 0, b2.length);
			s = new String(b2, "UTF8");
		} else {
			if (charset.equals("UTF8") || charset.equals("UTF-8")) {
				s = new String(b, charset);
			} else {
				try {
					s = getUTF8String(b);
				} catch (Exception ex) {
					s = new String(b, charset);
				}
			}
		}
		return s;
	}	

	/**
	 * Two passes: the first validates every sequence and counts chars so the array can be sized
	 * exactly, and the second decodes. Only 1-, 2- and 3-byte forms are accepted, while lead bytes
	 * 0x80-0xBF and 0xF0-0xFF throw. That rejection is what lets getStringFromBytes fall back to
	 * another charset.
	 */
	public static String getUTF8String(byte[] b) throws Exception {
		int off = 0, len = b.length, count = 0;
		int max = off + len;
		int i = off;
		while (i < max) {
			int c = b[i++] & 0xff;
			switch (c >> 4) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				/* 0xxxxxxx*/
				count++;
				break;
			case 12: case 13:
				/* 110x xxxx   10xx xxxx*/
				if ((b[i++] & 0xC0) != 0x80)
					throw new IllegalArgumentException();
				count++;
				break;
			case 14:
				/* 1110 xxxx  10xx xxxx  10xx xxxx */
				if (((b[i++] & 0xC0) != 0x80) || ((b[i++] & 0xC0) != 0x80))
					throw new IllegalArgumentException();
				count++;
				break;
			default:
				/* 10xx xxxx,  1111 xxxx */
				throw new IllegalArgumentException();
			}
		}
		if(i != max)
			throw new IllegalArgumentException();

		char[] cs = new char[count];
		count = 0;
		while (off < max) {
			int c = b[off++] & 0xff;
			switch (c >> 4) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				/* 0xxxxxxx*/
				cs[count++] = (char) c;
				break;
			case 12: case 13:
				/* 110x xxxx   10xx xxxx*/
				cs[count++] = (char) (((c & 0x1F) << 6) | (b[off++] & 0x3F));
				break;
			case 14:
				/* 1110 xxxx  10xx xxxx  10xx xxxx */
				c = ((c & 0xF) << 12) |
					((b[off++] & 0x3F) << 6) |
					 ((b[off++] & 0x3F));
				cs[count++] = (char) c;
				break;
			default:
				/* 10xx xxxx,  1111 xxxx */
				throw new IllegalArgumentException();
			}
		}
		return new String(cs, 0, count);
	}
	
	/**
	 * Returns "" instead of throwing when the file cannot be read or decoded.
	 */
	public static String getUTF8StringFromFile(File f) {
		String s = "";
		try {
			s = getStringFromBytes(readFile(f), "UTF8");
		} catch (Exception ex) {
		}
		return s;
	}

	/**
	 * Decodes with the given charset only, without mark detection; returns "" if the file is
	 * missing or anything fails.
	 */
	public static String getStringFromFile(File f, String charset) {
		String s = "";
		try {
			if (f.exists()){
				int len;
				byte[] buf = new byte[len = (int)f.length()];
				FileInputStream fin = new FileInputStream(f);
				try {
					fin.read(buf, 0, len);
				} finally {
					fin.close();
				}
				s = new String(buf, charset);
			}
		} catch (Exception ex){
		}
		return s;
	}
	
	public static void writeUTF8StringToFile(String text, File f){
		try {
			// Append is false, so existing content is replaced.
			FileOutputStream fout = new FileOutputStream(f, false);
			try {
				fout.write(text.getBytes("UTF-8"));
				fout.flush();
			} finally {
				fout.close();
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Text search for the first plain <tag>...</tag>, not an XML parse: a tag with attributes is
	 * not found. A CDATA wrapper inside is unwrapped, 9 being the length of "<![CDATA[", and the
	 * result is trimmed. Returns null when either tag is absent or out of order.
	 */
	static String getElementText(String tagName, String xmlStr) {		
		int p1 = xmlStr.indexOf("<" + tagName + ">");
		if (p1 >= 0) {
			int p2 = xmlStr.indexOf("</" + tagName + ">");
			if (p2 > p1) {
				String result = xmlStr.substring(p1 + tagName.length() + 2, p2);
				p1 = result.indexOf("<![CDATA[");
				p2 = result.indexOf("]]>");
				if (p1 >= 0 && p2 > p1) {
					result = result.substring(p1 + 9, p2);	 
				}
				return result.trim();		
			}
		}
		return null;
	}
	
	//标签带有namespace前缀时，为方便解析，清除namespace
	public static Element loadXMLFileTrimNS(File xmlFile) throws Exception { 
		Element root = XMLUtils.loadXMLFile(xmlFile);
		String tagName = root.getTagName();
		int p = tagName.indexOf(':');
		if (p > 0) {			
			String prefix = tagName.substring(0, p+1);
			String content = getUTF8StringFromFile(xmlFile);
			content = content.replace("<" + prefix, "<");
			content = content.replace("</" + prefix, "</");
			writeUTF8StringToFile(content, xmlFile);			
			root = XMLUtils.loadXMLFile(xmlFile);
		}		
		return root;
	}	
	
	/**
	 * Only "GBK" selects BIG5 to GBK; any other target converts GBK to BIG5. Empty, null or
	 * failing input is returned unchanged.
	 */
	public static String toCharsetStr(String text, String toCharset) {		
		if (text == null || text.length() == 0 ) {
			return text;
		}
	  	try	{
	  		ZhCode handler = ZhCode.getInstance();
	  		if (toCharset.equals("GBK")) {
	  			text = handler.convertString(text, ZhCode.BIG5, ZhCode.GBK);
	  		} else {
	  			text = handler.convertString(text, ZhCode.GBK, ZhCode.BIG5);
	  		}
	  	} catch (Exception ex){
	  	}
	  	return text;
	}
	
	public static String toGBKStr(String text) {
		if (text == null || text.length() == 0 ) {
			return text;
		}		
		try {
			// Round-tripping through BIG5 bytes yields the same string only if every char can be
			// encoded in BIG5, since unencodable chars are replaced. Only such text is converted.
			byte[] b = text.getBytes("BIG5");
			String  tmpStr = new String(b, "BIG5");
			if (tmpStr.equals(text))
			{
				ZhCode handler = ZhCode.getInstance();
				text = handler.convertString(text, ZhCode.BIG5, ZhCode.GBK);
			}
		} catch (Exception ex) {
		}
		return text;
	}	
	
	/**
	 * Converts toward MyApp.CHARSET, but only when the text round-trips through the source charset
	 * unchanged, using the same test as toGBKStr.
	 */
	static String toLocaleStr(String text) {

    	if (text == null || text.length() == 0) {
    		return text;
    	}
    	try	{    		
    		if (MyApp.CHARSET.equals("BIG5")) {
    			byte[] b = text.getBytes("GBK");
        		String tmpStr = new String(b, "GBK");
        		if (tmpStr.equals(text))
        		{
        			ZhCode handler = ZhCode.getInstance();
        			text = handler.convertString(text, ZhCode.GBK, ZhCode.BIG5);
        		}	    			
    		} else {
    			byte[] b = text.getBytes("BIG5");
        		String tmpStr = new String(b, "BIG5");
        		if (tmpStr.equals(text))
        		{
        			ZhCode handler = ZhCode.getInstance();
        			text = handler.convertString(text, ZhCode.BIG5, ZhCode.GBK);
        		}
    		}
    	} catch (Exception ex){
    	}
    	return text;
    }
    
    /**
     * Converts unconditionally toward MyApp.CHARSET unless the text's declared charset already
     * equals it.
     */
    public static String toLocaleStr(String text, String charset) {
    	if (text == null || text.length() == 0 
    		|| charset.equals(MyApp.CHARSET)) {
    		return text;
    	}
    	try	{
    		ZhCode handler = ZhCode.getInstance();
    		if (MyApp.CHARSET.equals("BIG5")) {
    			text = handler.convertString(text, ZhCode.GBK, ZhCode.BIG5);
    		} else {
    			text = handler.convertString(text, ZhCode.BIG5, ZhCode.GBK);
    		}
    	} catch (Exception ex){
    	}
    	return text;
    }	

    /**
     * Opposite direction to toLocaleStr: from MyApp.CHARSET back to the other charset.
     */
    public static String restoreLocaleStr(String text, String charset) {
    	if (text == null || text.length() == 0 ) {
    		return text;
    	}
    	try	{
    		ZhCode handler = ZhCode.getInstance();
    		if (MyApp.CHARSET.equals("BIG5")) {
    			text = handler.convertString(text, ZhCode.BIG5, ZhCode.GBK);
    		} else {
    			text = handler.convertString(text, ZhCode.GBK, ZhCode.BIG5);
    		}
    	} catch (Exception ex){
    	}
    	return text;
    }	
    
    public static String getCurrentDateStr(){
		// A new formatter per call, using the default locale and time zone.
		SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy-MM-dd");
		return dateFormatter.format(new Date());	
    }
    
    public static String getCurrentTimeStr(){
		SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
		return dateFormatter.format(new Date());	
    }    
    
    //时间字符串转换为long型数值（毫秒）
    static long getTimeStamp(String timeStr){
		SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
		long l = 0;
		try {
			Date d = dateFormatter.parse(timeStr);
			l = d.getTime();
		} catch (Exception ex) {
		}
		return l;
    }

	/**
	 * Lines are UTF-8 with a CRLF terminator, the format readLine expects.
	 */
	public static void writeLine(OutputStream out, String msg) throws IOException {
		out.write((msg + "\r\n").getBytes("UTF-8"));
	}

	/**
	 * Reads bytes until a CR is followed by LF. The CR has already been buffered, so trim removes
	 * it, along with any other edge whitespace. At end of stream, whatever was read is returned,
	 * or "" if nothing was.
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		int b;
		int lastByte = -1;
		while((b = in.read()) != -1){
			if (b == '\n' && lastByte == '\r'){
				break;
			}
			buff.write(b);
			lastByte = b;
		}
		String result = new String(buff.toByteArray(),"UTF-8");
		return result.trim();
	}

	//MD5摘要，大写十六进制
	public static String getMD5Str(String dataStr) throws Exception {
		if (dataStr != null) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input hashes by that
			// encoding.
			md.update(dataStr.getBytes());
			StringBuilder sb = new StringBuilder();
			byte[] buf = md.digest();
			for (byte b : buf) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	//MD5摘要，小写十六进制
	public static String digestData(String dataStr) throws Exception {
		if (dataStr != null) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(dataStr.getBytes());
			return toHexString(md.digest());
		} else {
			return null;
		}
	}

	/**
	 * Masking after the shift undoes sign extension: byte 0xAB (-85) >> 4 is -6, & 0xf gives 10,
	 * so 'a', then & 0xf gives 11, so "ab".
	 */
	private static String toHexString(byte[] b) {
		if (b == null) {
			return "";
		}
		char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			result.append(digits[b[i] >> 4 & 0xf]);
			result.append(digits[b[i] & 0xf]);
		}
		return result.toString();
	}
    
    /**
     * Base64-encodes the UTF-8 bytes, then substitutes characters in place with mixStr1. "Hi"
     * encodes to "SGk=" and becomes "QEiz", ignoring any line break the encoder appends. Null or
     * failure yields "".
     */
    public static String mixInfo(String info){
    	if (info != null) {
    		try{
    			byte[] b = Base64.encode(info.getBytes("UTF-8"), 0);
    			mixStr1(b);
    			return new String(b, "UTF-8");			
    		} catch (Exception ex) {
    			return "";			
    		}
    	} else {
    		return "";
    	}    	
    }
    
    /**
     * Undoes mixInfo: substitution reversed by unmixStr1 first, then Base64 decoding. Null or
     * failure yields "".
     */
    public static String unmixInfo(String mixedStr){
    	if (mixedStr != null) {
    		try	{
    			byte[] b = mixedStr.getBytes("UTF-8");
    			unmixStr1(b);
    			b = Base64.decode(b, 0);
    			return new String(b, "UTF-8");    			
    		} catch (Exception ex) {
    			return "";
    		}
    	} else {
    		return "";
    	}    
    }
    
    /**
     * Character substitution over Base64 output: digits, A, B, a, b and '=' use the listed cases,
     * other letters shift down by two, and anything else such as '+' or '/' is unchanged.
     */
    private static void mixStr1(byte[] b){
    	if (b == null) return;
    	for(int i = 0; i < b.length; i++) {
    		char c = (char)b[i];
    		switch(c){
    		case '0': // 53 - 5
    			b[i] = (byte)'5';
				break;
    		case '1': // 55 - 7
    			b[i] = (byte)'7';
    			break;
    		case '2': // 52 - 4
    			b[i] = (byte)'4';
    			break;
    		case '3': // 50 - 2
    			b[i] = (byte)'2';
    			break;
    		case '4': // 56 - 8
    			b[i] = (byte)'8';
    			break;
    		case '5': // 54 - 6
    			b[i] = (byte)'6';
    			break;
    		case '6': // 49 - 1
    			b[i] = (byte)'1';
    			break;
    		case '7': // 51 - 3
    			b[i] = (byte)'3';
    			break;
    		case '8': // 57 - 9
    			b[i] = (byte)'9';
    			break;
    		case '9': // 48 - 0
    			b[i] = (byte)'0';
    			break;
    		case 'A': // 89 - Y
    			b[i] = (byte)'Y';
    			break;				
    		case 'B': // 90 - Z
    			b[i] = (byte)'Z';
    			break;
    		case 'a': // 61 - =
    			b[i] = (byte)'=';
    			break;
        	case 'b': // 121 - y
        		b[i] = (byte)'y';
        		break;	        			
        	case '=': // 122 - z
        		b[i] = (byte)'z';
        		break;
    		default:
    			if (c >= 'C' && c <= 'Z'){
    				b[i] = (byte)(c - 2);
    			} else if (c >= 'c' && c <= 'z'){
    				b[i] = (byte)(c - 2);
    			}
    		}
    	}
    }
    
    /**
     * Exact inverse of mixStr1 for every character it changes: each explicit case maps back, and
     * A-X and a-x shift up by two.
     */
    private static void unmixStr1(byte[] b){
    	if (b == null) return;
    	for(int i = 0; i < b.length; i++) {
    		char c = (char)b[i];
    		switch(c){
    		case '0': // 57 - 9
    			b[i] = (byte)'9';
    			break;
    		case '1': // 54 - 6
    			b[i] = (byte)'6';
    			break;
    		case '2': // 51 - 3
    			b[i] = (byte)'3';
    			break;
    		case '3': // 55 - 7
    			b[i] = (byte)'7';
    			break;
    		case '4': // 50 - 2
    			b[i] = (byte)'2';
    			break;
    		case '5': // 48 - 0
    			b[i] = (byte)'0';
    			break;
    		case '6': // 53 - 5
    			b[i] = (byte)'5';
    			break;
    		case '7': // 49 - 1
    			b[i] = (byte)'1';
    			break;
    		case '8': // 52 - 4
    			b[i] = (byte)'4';
    			break;
    		case '9': // 56 - 8
    			b[i] = (byte)'8';
    			break;				
    		case 'Y': // 65 - A
    			b[i] = (byte)'A';
    			break;				
    		case 'Z': // 66 - B
    			b[i] = (byte)'B';
    			break;
    		case 'y': // 98 - b
    			b[i] = (byte)'b';
    			break;
    		case 'z': // 61 - =
    			b[i] = (byte)'=';
    			break;	        		
    		case '=': // 97 - a
    			b[i] = (byte)'a';
    			break;
    		default:
    			if (c >= 'A' && c <= 'X'){
    				b[i] = (byte)(c + 2);
    			} else if (c >= 'a' && c <= 'x'){
    				b[i] = (byte)(c + 2);
    			}
    		}
    	}
    }
    
}
