/*
 * Imports a book file or folder into its own new folder under the app's books directory on
 * external storage, and returns that folder's path. loadBook picks a unique folder name and then
 * dispatches on the source's extension. PDFs are copied as they are, zips go through unzipBook,
 * and single text or web files go through unpackBook. EPUBs go through unzipEpubBook, after which
 * the folder is renamed after the book title and chapters are split at table-of-contents anchors.
 * writeTxtBook re-encodes text to UTF-8, each file written by the unpack and unzip paths advances
 * a shared progress counter sent to an optional LoadHandler, and cover thumbnails are cut from the
 * image an OPF manifest names, with an empty file written when none can be made.
 */
package com.alvero.mobile.wisbook.book;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.util.XMLUtils;
import com.alvero.mobile.wisbook.zip.ZipEntry;
import com.alvero.mobile.wisbook.zip.ZipInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookLoad
{
	/**
	 * Receives the running count of files written so far, not a percentage. An exception thrown
	 * here propagates out of the unpack or unzip loop, and from loadBook it also causes the partly
	 * built book folder to be deleted.
	 */
	public interface LoadHandler {
		void showProgress(int progress) throws Exception;
	};
	
	/**
	 * Byte limits are checked before reading: .txt sources up to 5,000,000 bytes,
	 * .htm/.html/.xhtml/.xml up to 500,000 bytes, and any other file up to 1,000,000 bytes.
	 * MAX_TXT_FILE_SIZE is a character count, the size of each chunk writeTxtBook writes.
	 */
	private final static int MAX_TXT_SOURCE_SIZE = 5 * 1000 * 1000;
	private final static int MAX_TXT_FILE_SIZE = 50 * 1000;
	private final static int MAX_HTML_FILE_SIZE = 500 * 1000;
	private final static int MAX_IMAGE_FILE_SIZE = 1000 * 1000;
	//导入的文件限制为50MB
	private final static int MAX_FILE_SIZE = 50 * 1000 * 1000;
	
	/**
	 * Single shared loader. Its _progress field carries the file count through one whole import.
	 */
	private static BookLoad _loader = null;
	/**
	 * Reset to 0 by loadBook and unzipFile, and incremented after each output file, so it counts
	 * files across all helper calls of one import.
	 */
	private int _progress = 0;
	
	private BookLoad()
	{
	}
	
	// 单例公有方法
	public static BookLoad getInstance() {
		// Created lazily on first call, with no locking.
		if (_loader == null)
			_loader = new BookLoad();
		
		return _loader;
	}
	
	/**
	 * Creates a new book folder, fills it from source, and returns its absolute path. cat, when
	 * non-empty, selects a "D"+cat subfolder. charset is the source text encoding, and toCharset,
	 * if given, is the target for name and text conversion. Any failure deletes the new folder and
	 * rethrows.
	 */
	public String loadBook(String source, String cat, String charset, String toCharset, Context ctx, LoadHandler handler)
			throws Throwable {
		_progress = 0;
		
		String bookPath = null;
		File target = null;
		Resources res = ctx.getResources();
		File fSource = null;
		
		try {
			String filename = source;
			// Keeps only the last path segment, e.g. "/sdcard/Download/My Book.txt" gives "My
			// Book.txt".
			int p = filename.lastIndexOf('/');
			if (p >= 0)
				filename = filename.substring(p + 1);
			String srcName = filename;
			
			String lowerSource = source.toLowerCase();
			fSource = new File(source);
			
			//检查文件大小
			if (!fSource.isDirectory()) {
				// Folders skip the size checks and keep their whole name, because no extension is
				// stripped from them.
				long len = fSource.length();
				if (len == 0)
					throw new Exception(res.getString(R.string.info_emptyfile));
				
				// PDFs are exempt because they are copied as they are rather than read into
				// memory.
				if (len > MAX_FILE_SIZE && !lowerSource.endsWith(".pdf"))
					throw new Exception(res.getString(R.string.info_maxfile, "50M"));
				
				p = filename.lastIndexOf('.');
				if (p >= 0) {
					filename = filename.substring(0, p);
				}
			}
			// Characters that are not allowed in file names are replaced, e.g. "a:b?" becomes
			// "a：b？", and then "__" becomes "--".
			filename = getValidFileName(filename);
			filename = filename.replace("__", "--");
			
			//不对PDF文件名转码
			if (toCharset != null && !toCharset.equals(charset) && !lowerSource.endsWith(".pdf"))
				filename = AppUtils.toCharsetStr(filename, toCharset);
			
			String filepath = AppUtils.getSdcardPath() + "/wisbook/books/";
			// The folder name gets a "B" prefix, e.g. ".../wisbook/books/D3/BMy Book" for cat "3".
			if (cat.length() > 0)
				filepath += "D" + cat + "/";
			filename = filepath + "B" + filename;
			
			target = new File(filename);
			// The first free suffix starts at 2: if "BMy Book" exists it tries "BMy Book2", then
			// "BMy Book3", and so on.
			if (target.exists()) {
				int index = 1;
				do {
					target = new File(filename + (++index));
				} while (target.exists());
			}
			
			// The path was just shown not to exist, so false here means it could not be created.
			if (!target.mkdirs())
				throw new Exception(res.getString(R.string.info_mkdir));
			bookPath = target.getAbsolutePath();

			//导入文件或文件夹
			if (fSource.isDirectory()) {
				// Only the folder's direct files are imported, each through unpackBook, and
				// subfolders are ignored.
				File[] fileList = fSource.listFiles();
				if (fileList != null) {
					for (int i = 0, count = fileList.length; i < count; i++) {
						if (!fileList[i].isDirectory()) {
							unpackBook(fileList[i], bookPath, charset, toCharset, res, handler);
						}
					}
				}
			}
			else if (lowerSource.endsWith(".zip")) {
				InputStream fin = new FileInputStream(fSource);
				try {
					unzipBook(fin, bookPath, charset, toCharset, res, handler);
				}
				finally {
					fin.close();
				}
			}
			else if (lowerSource.endsWith(".pdf")){
				// The PDF keeps its original file name inside the folder, and a "PDF" marker is
				// written to wisbook.cfg.
				File fTarget = new File(bookPath + "/" + srcName);
				AppUtils.copyFile(fSource, fTarget);
				
				AppUtils.writeUTF8StringToFile("PDF", new File(bookPath + "/wisbook.cfg"));
			}
			else if (lowerSource.endsWith(".epub")) {
				InputStream fin = new FileInputStream(fSource);
				try {
					unzipEpubBook(fin, bookPath, charset, toCharset, res, handler);
				}
				finally {
					fin.close();
				}
				
				// This reads the OPF location recorded in META-INF/container.xml, e.g.
				// "OEBPS/content.opf". Stripping the file part below leaves "OEBPS", or "" when
				// the OPF sits at the top of the archive.
				String epubRootPath = getEpubBookRootPath(bookPath);
				String bookName = null;
				if (epubRootPath != null) {
					p = epubRootPath.lastIndexOf('/');
					if (p < 0)
						p = epubRootPath.lastIndexOf('\\');
					if (p >= 0)
						epubRootPath = epubRootPath.substring(0, p);
					else
						epubRootPath = "";
					bookName = getEpubBookName(bookPath, epubRootPath);
				}
				
				//根据epub书名，改变存放书籍内容的文件夹名称
				if (bookName == null || bookName.length() <= 0)
					throw new Exception(res.getString(R.string.error_invalidepub));
				
				// The title-based name gets the same numeric-suffix search as the first folder
				// name.
				filename = filepath + "B" + bookName;
				boolean isBookPath = false;
				// When the title matches the temporary name, e.g. "Foo.epub" with title "Foo", the
				// search above yields "BFoo2" because "BFoo" still exists. The content is moved
				// there, "BFoo" is deleted, and "BFoo2" is renamed back to "BFoo".
				if (filename.equals(bookPath))
					isBookPath = true;
				File epubTarget = new File(filename);
				if (epubTarget.exists()) {
					int index = 1;
					do {
						epubTarget = new File(filename + (++index));
					} while (epubTarget.exists());
				}
				// Only the content folder holding content.opf is kept, so META-INF and other
				// top-level entries are discarded with target below. With an empty root path this
				// is the whole folder.
				File fContent = new File(bookPath + "/" + epubRootPath);
				if (!fContent.renameTo(epubTarget))
					throw new Exception("Failed to move book folder");
				AppUtils.deleteDir(target);
				
				if (isBookPath) {
					if (!epubTarget.renameTo(target))
						throw new Exception("Failed to move book folder");
				}
				else
					target = epubTarget;
				bookPath = target.getAbsolutePath();
				
				// 按锚点拆分章节页面
				splitEpubBook(bookPath);
			}
			else if (lowerSource.endsWith(".txt") || lowerSource.endsWith(".htm")
					|| lowerSource.endsWith(".html")
					|| lowerSource.endsWith(".xhtml")
					|| lowerSource.endsWith(".xml")) {
				// Single text or web files go through the same size limits and text conversion as
				// folder members.
				unpackBook(fSource, bookPath, charset, toCharset, res, handler);
			}
		} catch (Throwable error) {
			AppUtils.log(error.toString(), error);
			// Removes the folder created above, so a failed import leaves nothing behind.
			if (target != null && target.exists()) {
				AppUtils.deleteDir(target);
			}
			throw error;
		}
		
		return bookPath;
	}
	
	/**
	 * Copies one file into targetPath, applying the per-type byte limits. Text and web files are
	 * routed through writeTxtBook for decoding, UTF-8 output and splitting. Any other file is
	 * written byte for byte.
	 */
	private void unpackBook(File source, String targetPath, String charset, String toCharset, Resources res, LoadHandler handler) throws Exception {
		int len = (int)source.length();
		if (len > MAX_FILE_SIZE)
			throw new Exception(res.getString(R.string.info_maxfile, "50M"));
		String filename = source.getName();
		
		String lowerName = filename.toLowerCase();
		boolean isTXTFile = false;
		if (lowerName.endsWith(".txt") || lowerName.endsWith(".htm")
				|| lowerName.endsWith(".html")
				|| lowerName.endsWith(".xhtml")
				|| lowerName.endsWith(".xml")) {
			isTXTFile = true;
		}
		// A .txt source may be large because writeTxtBook splits it, while web pages are limited
		// to 500K and anything else to 1M.
		if (isTXTFile && !lowerName.endsWith(".txt") && len > MAX_HTML_FILE_SIZE)
			throw new Exception(res.getString(R.string.info_maxhtmlfile, (MAX_HTML_FILE_SIZE / 1000) + "K"));
		if (isTXTFile && lowerName.endsWith(".txt") && len > MAX_TXT_SOURCE_SIZE)
			throw new Exception(res.getString(R.string.info_toolargefile));
		if (!isTXTFile && len > MAX_IMAGE_FILE_SIZE)
			throw new Exception(res.getString(R.string.info_maximgfile, (MAX_IMAGE_FILE_SIZE / 1000000) + "M"));
		
		// Unlike loadBook, the name is converted whenever toCharset is set, even if it equals
		// charset.
		if (toCharset != null)
			filename = AppUtils.toCharsetStr(filename, toCharset);
		
		if (filename.indexOf("__") >= 0)
			filename = filename.replace("__", "--");
		filename = targetPath + "/" + filename;
		
		// The whole file is held in memory, which the size limits above bound.
		byte[] buf = new byte[len];
		InputStream fin = new FileInputStream(source);
		try {
			fin.read(buf);
		} finally {
			fin.close();
		}
		
		// writeTxtBook reports its own progress once per file it writes, so progress is reported
		// here only for copied files.
		if (isTXTFile) {
			writeTxtBook(buf, filename, charset, toCharset, handler);
		}
		else {
			FileOutputStream fout = new FileOutputStream(filename);
			try {
				fout.write(buf, 0, len);
				fout.flush();
			} finally {
				fout.close();
			}
			if(handler != null)handler.showProgress(_progress++);
		}
	}
	
	
	/**
	 * Extracts every zip entry that stays inside filepath, without any size limits or text
	 * conversion. It creates folders for directory entries and missing parents, and it skips
	 * entries whose recorded size is 0. Extraction into the books tree also produces a cover
	 * thumbnail.
	 */
	public void unzipFile(InputStream fis, String filepath, String charset, LoadHandler handler) throws Exception {
		_progress = 0;
		ZipInputStream zin = null;
		
		try {
			zin = new ZipInputStream(fis, charset == null ? MyApp.CHARSET
					: charset);
			
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String filename = entry.getName().trim();
				filename = filepath + "/" + filename;
				
				// Entries whose resolved path escapes filepath, e.g. "../x", are skipped rather
				// than written.
				if (!isInsideDir(filepath, filename)) {
					zin.closeEntry();
					continue;
				}
				
				/**
				 * <文件夹> 以'/'或'\'结尾，并且大小为0
				 */
				if (entry.isDirectory()) {
					File dir = new File(filename);
					if (!dir.exists())
						dir.mkdirs();
					zin.closeEntry();
					continue;
				}
				
				//有些zip文件没有假文件夹，即下级目录的全路径
				int p = filename.lastIndexOf('/');
				// A '/' is always found because filepath and the entry name were joined with one,
				// so the parent folder is always derived.
				if (p < 0)
					p = filename.lastIndexOf('\\');
				File dir = new File(filename.substring(0, p));
				if (!dir.exists())
					dir.mkdirs();
				
				// Entries that record size 0 produce no file.
				int size = (int) entry.getSize();
				if (size == 0) {
					zin.closeEntry();
					continue;
				}
				
				FileOutputStream fout = new FileOutputStream(filename);
				try {
					byte[]	b = new byte[8192];
					int c;
					while ((c = zin.read(b, 0, b.length)) != -1) {
						fout.write(b, 0, c);
					}
					fout.flush();
				} finally {
					fout.close();
				}

				zin.closeEntry();
				if(handler != null)handler.showProgress(_progress++);
			}
		} finally {
			if (zin != null)
				zin.close();
		}
		
		// Only extractions under a books folder get a cover thumbnail, taken from that folder's
		// content.opf.
		if (filepath.contains("/wisbook/books/")) {
			createCoverThumb(filepath);
		}
	}
	
	/**
	 * Makes the cover thumbnail for a book whose content.opf lies directly in bookPath. Parse
	 * errors are only logged, and when no image thumbnail is written an empty cover file is
	 * created instead.
	 */
	public static void createCoverThumb(String bookPath) {
		boolean isCreated = false;
		File fOPF = new File(bookPath + "/content.opf");
		if (fOPF.exists()) {
			try {
				String content = AppUtils.getStringFromBytes(
						AppUtils.readFile(fOPF), "UTF-8");
				// Anything before <package is dropped and replaced by a fixed UTF-8 declaration,
				// so the parser sees a predictable prolog.
				int p = content.indexOf("<package");
				if (p >= 0) {
					Element root = XMLUtils.parseXMLStr(
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
									+ content.substring(p), "UTF-8");
					if (root != null) {
						content = getCoverItem(root);
						if (content != null && content.length() > 0) {
							isCreated = createCoverThumb(bookPath + "/" + content, bookPath);
						}
					}
				}
			} catch (Throwable t) {
				AppUtils.log(t.toString());
			}
		}

		if (!isCreated) {
			createEmptyThumb(bookPath);
		}
	}
	
	
	/**
	 * Returns the full-path attribute of the first rootfile in META-INF/container.xml, or null if
	 * the file, the container element or the attribute is missing.
	 */
	private String getEpubBookRootPath(String filepath)  throws Exception
	{
		String result = null;
		String filename = filepath + "/META-INF/container.xml";
		File f = new File(filename);
		if (f.exists()) {
			String content = AppUtils.getUTF8StringFromFile(f);
			String xmlns = null;
			// The first namespace prefix found is used for element names, e.g. ' xmlns:ocf="..."'
			// gives "ocf", so "<ocf:container" and "ocf:rootfiles" are looked up. A candidate
			// holding <, >, a quote or nothing is discarded.
			int p1 = content.indexOf(" xmlns:");
			if (p1 > 0) {
				int p2 = content.indexOf('=', p1);
				if (p2 > p1) {
					xmlns = content.substring(p1 + 7, p2);
					if (xmlns.indexOf(">") >= 0 ||
							xmlns.indexOf("<") >= 0 ||
							xmlns.indexOf("\"") >= 0 ||
							xmlns.length() == 0)
						xmlns = null;
				}
			}
			
			int p;
			if (xmlns == null)
				p = content.indexOf("<container");
			else
				p = content.indexOf("<" + xmlns + ":container");
			if (p >= 0) {
				Element root = XMLUtils.parseXMLStr(
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content.substring(p),
						"UTF-8");
				if (root != null) {
					// The first rootfiles element is taken, then its first rootfile.
					Element elem = XMLUtils.getSubElement(root, xmlns == null ? "rootfiles" : xmlns + ":rootfiles");
					elem = XMLUtils.getSubElement(elem, xmlns == null ? "rootfile" : xmlns + ":rootfile");
					if (elem != null && elem.hasAttribute("full-path")) {
						result = elem.getAttribute("full-path");
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads dc:title from the renamed content.opf under rootPath, trimmed and made safe for use as
	 * a folder name, or returns null. It also writes the cover thumbnail into the OPF's folder,
	 * which loadBook later moves into the book path.
	 */
	private String getEpubBookName(String bookPath, String rootPath) throws Exception
	{
		String result = null;
		
		// An empty rootPath means the OPF is at the folder top, which avoids a doubled slash.
		String filename = bookPath + "/" + rootPath;
		if (rootPath.length() > 0) {
			filename += "/content.opf";
		}
		else {
			filename += "content.opf";
		}
		
		File f = new File(filename);
		if (f.exists()) {
			String content = AppUtils.getStringFromBytes(AppUtils.readFile(f), "UTF-8");
			int p = content.indexOf("<package");
			if (p >= 0) {
				Element root = XMLUtils.parseXMLStr(
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content.substring(p),
						"UTF-8");
				if (root != null) {
					// The title is taken from metadata/dc:title.
					Element elem = XMLUtils.getSubElement(root, "metadata");
					elem = XMLUtils.getSubElement(elem, "dc:title");
					result = XMLUtils.getElementText(elem);
					if (result != null) {
						result = result.trim();
						if (result.length() > 0) {
							result = result.replace("__", "--");
							result = getValidFileName(result);
						}
					}
					
					// The thumbnail goes next to content.opf because that folder becomes the book
					// folder after the move.
					boolean isCreated = false;
					
					// 创建封面
					filename = getCoverItem(root);
					
					String contentPath = f.getParent();
					if (filename != null && filename.length() > 0) {
						isCreated = createCoverThumb(contentPath + "/" + filename, contentPath);
					}
					
					if (!isCreated) {
						createEmptyThumb(contentPath);
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns the href of the first manifest item whose id is "cover", "cover-image" or
	 * "coverpage". The result is null when no item matches and may be empty, so callers check
	 * both.
	 */
	private static String getCoverItem(Element root) {
		String result = null;
		
		Element elem = XMLUtils.getSubElement(root, "manifest");
		NodeList items = elem.getElementsByTagName("item");
		if (items != null) {
			for (int i = 0, count = items.getLength(); i < count; i++) {
				elem = (Element) items.item(i);
				String id = elem.getAttribute("id");
				if (id != null && (id.equals("cover")
						|| id.equals("cover-image") || id.equals("coverpage"))) {
					result = elem.getAttribute("href");
					break;
				}
			}
		}
		
		return result;
	}
	
	


	/**
	 * Rewrites toc.ncx so that chapters targeted by "file#anchor" links are cut into separate
	 * files. Links collected from the DOM pick the anchors, a regex pass over the raw navMap text
	 * rewrites them, and splitHtmlFileByAnchors cuts the files. Errors are logged and leave the
	 * book as extracted.
	 */
	private void splitEpubBook(String bookPath) throws Exception
	{
		File fNCX = new File(bookPath + "/toc.ncx");
		if (fNCX.exists()) {
			try {
				//获取按锚点拆分的页面列表
				HashSet<String> splitChapterSet = new HashSet<String>();
				Element root = AppUtils.loadXMLFileTrimNS(fNCX);
				Element navMap = XMLUtils.getSubElement(root, "navMap");
				NodeList chapterList = navMap.getElementsByTagName("navPoint");
				if (chapterList != null && chapterList.getLength() > 0) {
					for (int i = 0, count = chapterList.getLength(); i < count; i++) {
						Element elem = (Element) chapterList.item(i);
						Element parent = (Element) elem.getParentNode();
						// navPoints nested two or more levels deep are skipped, so only the first
						// two levels can cause a split.
						if (parent.getNodeName().equals("navPoint") &&
								parent.getParentNode().getNodeName().equals("navPoint")) {
							continue;
						}

						Element content = XMLUtils.getSubElement(elem, "content");
						String chapterID = content.getAttribute("src");
						if (chapterID.indexOf('#') >= 0) {
							splitChapterSet.add(chapterID);
						}
					}
				}

				//获取页面对应的锚点列表
				String content = AppUtils.getUTF8StringFromFile(fNCX);
				// The navMap is edited as raw text so that the rest of the file is kept exactly,
				// apart from the prolog. The required p1 > 0 means navMap cannot open the file.
				int p1 = content.indexOf("<navMap>");
				int p2 = content.indexOf("</navMap>");
				if (p1 > 0 && p2 > p1) {
					String text_before = content.substring(0, p1);
					String text_after = content.substring(p2);
					content = content.substring(p1, p2);

					// Any existing XML declaration is replaced with a fixed UTF-8 one, because the
					// file is written back as UTF-8.
					p1 = text_before.indexOf("<?xml");
					int p = text_before.indexOf('<', p1 + 5);
					if (p1 >= 0 && p > 0) {
						text_before = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text_before.substring(p);
					}

					HashMap<String, String> fileMap = null;
					StringBuffer sb = null;
					Matcher m = null;
					if (splitChapterSet.size() > 0) {
						// group(2) is the path without extension, group(3) the extension, and
						// group(4) the anchor. The extension pattern is loose, so the check below
						// keeps only .html, .htm, xhtml and .xml.
						Pattern pattern = Pattern.compile("<content(\\s[^>]*?)src=['\"]([^>]+?)(\\.x?h?t?ml?)#([^>]+?)['\"]",
								Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
						m = pattern.matcher(content);
						while (m.find()) {
							String chapterID = m.group(2) + m.group(3);
							String lowerName = chapterID.toLowerCase();
							if (!lowerName.endsWith(".html") && !lowerName.endsWith(".htm")
									&& !lowerName.endsWith("xhtml")
									&& !lowerName.endsWith(".xml")) {
								continue;
							}

							String anchor = m.group(4);
							if (splitChapterSet.contains(chapterID + "#" + anchor)) {

								if (sb == null) {
									sb = new StringBuffer();
								}

								// The anchor moves in front of the extension to name the split
								// file, e.g. src="ch1.html#s2" becomes src="ch1#s2.html".
								m.appendReplacement(sb,
										"<content" + m.group(1) + "src=\"" + m.group(2)
										+ "#" + anchor + m.group(3) + "\"");

								if (fileMap == null) {
									fileMap = new HashMap<String, String>();
								}

								// Anchors gather per chapter in navMap order, joined with '|',
								// e.g. "ch1.html" → "s2|s3".
								String anchors = fileMap.get(chapterID);
								if (anchors == null) {
									fileMap.put(chapterID, anchor);
								}
								else {
									fileMap.put(chapterID, anchors + "|" + anchor);
								}
							}
						}
					}

					//按锚点分割文件
					if (fileMap != null) {
						// Each chapter is split once with all its anchors. Paths that resolve
						// outside the book folder are left alone.
						Iterator<Map.Entry<String,String>> iter = fileMap.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<String,String> aEntry = iter.next();
							String chapterPath = bookPath + "/" + aEntry.getKey();
							if (!isInsideDir(bookPath, chapterPath)) {
								continue;
							}
							splitHtmlFileByAnchors(chapterPath, aEntry.getValue());
						}

						if (sb != null) {
							m.appendTail(sb);
							content = sb.toString();
							// An entry whose anchor split off no file (absent from its chapter, at
							// its top, or in a part already cut off) gets its chapter's src back.
							for (Map.Entry<String,String> aEntry : fileMap.entrySet()) {
								p = aEntry.getKey().lastIndexOf('.');
								HashSet<String> anchors = new HashSet<String>();
								AppUtils.split(aEntry.getValue(), "|", anchors);
								for (String anchor : anchors) {
									String anchorFile = aEntry.getKey().substring(0, p) + "#" + anchor + aEntry.getKey().substring(p);
									if (!new File(bookPath + "/" + anchorFile).exists())
										content = content.replace("src=\"" + anchorFile + "\"", "src=\"" + aEntry.getKey() + "#" + anchor + "\"");
								}
							}
							// The ncx is rewritten only when at least one link was changed.
							AppUtils.writeUTF8StringToFile(text_before + content + text_after, fNCX);
						}
					}
					else {
						// With no split links, the file is still rewritten with the normalized
						// prolog.
						AppUtils.writeUTF8StringToFile(text_before + content + text_after, fNCX);
					}
				}
			} catch (Throwable e) {
				// Any failure leaves toc.ncx and the chapters as they were before this step,
				// except for writes already done.
				AppUtils.log(e.toString());
			}
		}
	}
	
	/**
	 * Cuts the chapter at the first tag carrying each anchor's id. It writes the tail to
	 * "name#anchor.ext" and keeps the head in the original file.
	 */
	private void splitHtmlFileByAnchors(String filepath, String anchors)
	{
		File fChapter = new File(filepath);
		if (fChapter.exists()) {
			String text = AppUtils.getUTF8StringFromFile(fChapter);
			int p = filepath.lastIndexOf('.');
			String ext = filepath.substring(p);
			String filename = filepath.substring(0, p);
			
			ArrayList<String> anchorList = new ArrayList<String>();
			AppUtils.split(anchors, "|", anchorList);
			boolean isSplit = false;
			// Anchors are handled last to first so that each cut removes only text after the
			// earlier anchors. For example, with ids s2 at offset 100 and s3 at 500, "ch1#s3.html"
			// gets text from 500 on, "ch1#s2.html" gets 100–500, and ch1.html keeps 0–100.
			for (int i = anchorList.size() - 1; i >= 0; i--) {
				String anchor = anchorList.get(i);
				if (anchor.length() == 0) {
					continue;
				}
				
				// The id may be quoted or unquoted and must end in a quote, whitespace, '/' or
				// '>', so "s2" does not match id="s20".
				Pattern pattern = Pattern.compile("<[^>]+?\\sid=['\"]?" + Pattern.quote(anchor) + "['\"\\s/>]",
						Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				Matcher m = pattern.matcher(text);
				if (m.find()) {
					p = m.start();
					// A match at offset 0 would leave the chapter empty, so no split file is made
					// for it.
					if (p > 0) {
						String anchorFile = filename + "#" + anchor + ext;
						if (!isInsideDir(fChapter.getParent(), anchorFile)) {
							continue;
						}
						AppUtils.writeUTF8StringToFile(text.substring(p), new File(anchorFile));
						text = text.substring(0, p);
						isSplit = true;
					}
				}
			}
			
			// The chapter is rewritten only if something was cut off.
			if (isSplit) {
				AppUtils.writeUTF8StringToFile(text, fChapter);
			}
		}
	}
	
	/**
	 * Extracts an EPUB into filepath. It renames each .opf to content.opf and each .ncx to toc.ncx
	 * in their own folders so later steps find fixed names. When toCharset is set, text entries
	 * are converted and stored as UTF-8. If the result is one lone folder, that folder is lifted
	 * to filepath.
	 */
	private void unzipEpubBook(InputStream in, String filepath, String charset,
			String toCharset, Resources res, LoadHandler handler) throws Exception {
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(in, charset == null ? MyApp.CHARSET
					: charset);
			
			byte[] b = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String filename = entry.getName().trim();
				if (toCharset != null)
					filename = AppUtils.toCharsetStr(filename, toCharset);
				
				String lowerName = filename.toLowerCase();
				// A second .opf in the same folder would overwrite the first under this name.
				if (lowerName.endsWith(".opf")) {
					int p = filename.lastIndexOf('/');
					if (p < 0)
						p = filename.lastIndexOf('\\');
					if (p >= 0)
						filename = filename.substring(0, p) + "/content.opf";
					else
						filename = "content.opf";
				}
				else if (lowerName.endsWith(".ncx")) {
					int p = filename.lastIndexOf('/');
					if (p < 0)
						p = filename.lastIndexOf('\\');
					if (p >= 0)
						filename = filename.substring(0, p) + "/toc.ncx";
					else
						filename = "toc.ncx";
				}
				filename = filepath + "/" + filename;
				
				// "__" is replaced across the whole joined path, not only the entry name.
				if (filename.indexOf("__") >= 0)
					filename = filename.replace("__", "--");
				
				if (!isInsideDir(filepath, filename)) {
					zin.closeEntry();
					continue;
				}
				
				/**
				 * <文件夹> 以'/'或'\'结尾，并且大小为0
				 */
				if (entry.isDirectory()) {
					File dir = new File(filename);
					if (!dir.exists())
						dir.mkdirs();
					zin.closeEntry();
					continue;
				}
				
				//有些zip文件没有假文件夹，即下级目录的全路径
				int p = filename.lastIndexOf('/');
				if (p < 0)
					p = filename.lastIndexOf('\\');
				File dir = new File(filename.substring(0, p));
				if (!dir.exists())
					dir.mkdirs();
				
				int fileSize = (int) entry.getSize();
				if (fileSize == 0) {
					zin.closeEntry();
					continue;
				}

				boolean isConverting = false;
				// The extension test is case-sensitive here. .opf and .ncx always match because
				// they were renamed in lowercase above.
				if (toCharset != null && (filename.endsWith(".txt")
						|| filename.endsWith(".htm")
						|| filename.endsWith(".html")
						|| filename.endsWith(".xhtml")
						|| filename.endsWith(".xml")
						|| filename.endsWith(".opf")
						|| filename.endsWith(".ncx")
						)) {
					isConverting = true;
				}
				
				// The entry is decoded as UTF-8 whatever charset is, converted, and written back
				// as UTF-8.
				if (isConverting) {
					//按编码转换的文件，必须全部读完后处理
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					try {
						int c;
						while ((c = zin.read(b, 0, b.length)) != -1) {
							bout.write(b, 0, c);
						}
						String content = new String(bout.toByteArray(), "UTF-8");
						content = AppUtils.toCharsetStr(content, toCharset);
						AppUtils.writeUTF8StringToFile(content, new File(filename));
					} finally {
						bout.close();
					}
				}
				else {
					FileOutputStream fout = new FileOutputStream(filename);
					try {
						int c;
						while ((c = zin.read(b, 0, b.length)) != -1) {
							fout.write(b, 0, c);
						}
						fout.flush();
					} finally {
						fout.close();
					}
				}
				
				zin.closeEntry();
				if(handler != null)handler.showProgress(_progress++);
			}
		} finally {
			// closeEntry errors are ignored so that the stream is still closed.
			if (zin != null) {
				try {
					zin.closeEntry();
				} catch (Exception e) {
				}
				zin.close();
			}
		}

		// A zip wrapping everything in one top folder ends up with that folder's contents directly
		// in filepath.
		if (!removeRootPath(filepath)) {
			throw new Exception("Failed to move book folder");
		}
	}

	/**
	 * Extracts a plain zip into filepath. Per-entry limits are taken from the recorded size: 50M
	 * for any entry, 500K for web pages, 5M for .txt, 1M for other files. Text entries go through
	 * writeTxtBook, other entries are copied, and a lone top folder is lifted afterwards.
	 */
	private void unzipBook(InputStream in, String filepath, String charset,
			String toCharset, Resources res, LoadHandler handler) throws Exception {
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(in, charset == null ? MyApp.CHARSET
					: charset);
			
			int p;
			byte[] b = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String filename = entry.getName();
				if (toCharset != null) {
					filename = AppUtils.toCharsetStr(filename, toCharset);
				}
				
				// The "__" → "--" replacement is applied to the entry name only, before the path
				// is joined.
				if (filename.indexOf("__") >= 0)
					filename = filename.replace("__", "--");
				filename = filepath + "/" + filename.trim();
				
				if (!isInsideDir(filepath, filename)) {
					zin.closeEntry();
					continue;
				}
				
				/**
				 * <文件夹> 以'/'或'\'结尾，并且大小为0
				 */
				if (entry.isDirectory()) {
					File dir = new File(filename);
					if (!dir.exists())
						dir.mkdirs();
					zin.closeEntry();
					continue;
				}
				
				//有些zip文件没有假文件夹，即下级目录的全路径
				p = filename.lastIndexOf('/');
				if (p < 0)
					p = filename.lastIndexOf('\\');
				File dir = new File(filename.substring(0, p));
				if (!dir.exists())
					dir.mkdirs();
				
				int fileSize = (int) entry.getSize();
				if (fileSize == 0) {
					zin.closeEntry();
					continue;
				}
				
				// An oversized entry aborts the whole import, and loadBook then deletes the
				// folder.
				if (fileSize > MAX_FILE_SIZE)
					throw new Exception(res.getString(R.string.info_extfile, (MAX_FILE_SIZE / 1000000) + "M"));
				
				String lowerName = filename.toLowerCase();
				if (lowerName.endsWith(".txt") || lowerName.endsWith(".htm")
						|| lowerName.endsWith(".html")
						|| lowerName.endsWith(".xhtml")
						|| lowerName.endsWith(".xml")) {
					
					if (!lowerName.endsWith(".txt") && fileSize > MAX_HTML_FILE_SIZE)
						throw new Exception(res.getString(R.string.info_exthtmlfile, (MAX_HTML_FILE_SIZE / 1000) + "K"));
					
					if (lowerName.endsWith(".txt") && fileSize > MAX_TXT_SOURCE_SIZE)
						throw new Exception(res.getString(R.string.info_toolargefile));
					
					//文本文件，分割成多个文件
					int c;
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					while ((c = zin.read(b, 0, b.length)) != -1) {
						bout.write(b, 0, c);
					}
					// The entry is buffered fully because writeTxtBook decodes and splits the
					// whole text.
					writeTxtBook(bout.toByteArray(), filename, charset, toCharset, handler);
				}
				else {
					if (fileSize > MAX_IMAGE_FILE_SIZE)
						throw new Exception(res.getString(R.string.info_extimgfile, (MAX_IMAGE_FILE_SIZE / 1000000) + "M"));
					
					FileOutputStream fout = new FileOutputStream(filename);
					try {
						int c;
						while ((c = zin.read(b, 0, b.length)) != -1) {
							fout.write(b, 0, c);
						}
						fout.flush();
					} finally {
						fout.close();
					}
				}
				zin.closeEntry();
				if(handler != null)handler.showProgress(_progress++);
			}
		} finally {
			if (zin != null) {
				try {
					zin.closeEntry();
				} catch (Exception e) {
				}
				zin.close();
			}
		}
		
		if (!removeRootPath(filepath)) {
			throw new Exception("Failed to move book folder");
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first. With base "/a/b",
	 * "/a/b/../c" gives "/a/c" and is rejected, and the separator test keeps "/a/bc" from passing
	 * as inside "/a/b". A resolution error counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * If filepath holds exactly one entry and it is a folder, that folder replaces filepath. For
	 * example, "BFoo/Foo/..." becomes "BFoo/...". It returns false only when a rename fails, and
	 * true when there is nothing to do.
	 */
	private boolean removeRootPath(String filepath) {
		//书籍目录下只有一个子目录时，以该子目录替换书籍目录
		boolean result = true;
		File d = new File(filepath);
		String[] fileList = d.list();
		if (fileList != null && fileList.length == 1) {
			File dd = new File(filepath + "/" + fileList[0]);
			if (dd.isDirectory()) {
				int p = filepath.lastIndexOf('/');
				if (p < 0)
					p = filepath.lastIndexOf('\\');
				String parentPath = filepath.substring(0, p+1);
				String bookName = filepath.substring(p+1);
				
				//重命名临时书籍目录，防止因已存在而移动失败
				String uniqueID = String.valueOf(System.currentTimeMillis()) + bookName;
				// The temporary sibling name is the current milliseconds plus the book name. The
				// child cannot be renamed straight onto its own parent's path.
				File tmpFile = new File(parentPath + uniqueID);
				
				//移动到上级目录
				result = dd.renameTo(tmpFile);
				if (result) {
					//删除源目录
					d.delete();
					// The parent is now empty, so after its deletion the temporary folder takes
					// its path.
					result = tmpFile.renameTo(d);
				}
			}
		}
		return result;
	}
	
	/**
	 * 把文本文件分割成多个,50000 个字符一个文件。
	 * @param b
	 * @param filename
	 * @param charset
	 * @param toCharset
	 * @param handler
	 * @throws Exception
	 */
	private void writeTxtBook(byte[] b, String filename, String charset, String toCharset, LoadHandler handler) throws Exception {
		// Bytes are decoded with charset and optionally converted. Output is always UTF-8. Callers
		// only pass names with a text or web extension, so a '.' is always found below.
		String content = AppUtils.getStringFromBytes(b, charset);
		if (toCharset != null)
			content = AppUtils.toCharsetStr(content, toCharset);
		
		int p = filename.lastIndexOf('.');
		String ext = filename.substring(p).toLowerCase();
		//只处理txt文件
		if (ext.equals(".txt")) {
			// Carriage returns are removed only from .txt files, leaving "\n" line ends. Web files
			// are kept as they are.
			content = content.replace("\r", "");
		}
		
		int size = content.length();
		//只处理txt文件
		if (size > MAX_TXT_FILE_SIZE && ext.equals(".txt")) {
			// The chunk size is counted in characters after the CR removal. For example, 120,000
			// characters give "name 001.txt" (0–50,000), "name 002.txt" (50,000–100,000) and "name
			// 003.txt" (100,000–120,000), and the original name is not written.
			String s = filename.substring(0, p);
			int index = 1;
			do {
				FileOutputStream fout;
				// The last chunk is clipped to the text length.
				p = index * MAX_TXT_FILE_SIZE;
				if (p > size)
					p = size;
				
				// 分割存放
				if (index < 10)
					fout = new FileOutputStream(s + " 00" + index + ".txt");
				else if (index < 100)
					fout = new FileOutputStream(s + " 0" + index + ".txt");
				else
					fout = new FileOutputStream(s + " " + index + ".txt");
				
				try {
					int i = (index - 1) * MAX_TXT_FILE_SIZE;
					fout.write(content.substring(i, p).getBytes("UTF8"));
					fout.flush();
				} finally {
					fout.close();
				}
				
				index++;
				if(handler != null)handler.showProgress(_progress++);
			} while ((index - 1) * MAX_TXT_FILE_SIZE < size);
		} else {
			// Web files, and .txt files of at most 50,000 characters, are written under their own
			// name.
			FileOutputStream fout = new FileOutputStream(filename);
			try {
				fout.write(content.getBytes("UTF8"));
				fout.flush();
			} finally {
				fout.close();
			}
			if(handler != null)handler.showProgress(_progress++);
		}
	}
	
	/**
	 * 除去文件名中的非法字符
	 * 
	 * @param filename
	 * @return
	 */
	private String getValidFileName(String filename) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0, count = filename.length(); i < count; i++) {
			char c = filename.charAt(i);
			switch ((int)c)
			{
			case 34:
				//" - 以右双引号代替
				buf.append('”');
				break;
			case 42:
			case 47:
			case 92:
			case 124:
				// 除去*/\|
				buf.append(' ');
				break;
			case 60:
				// 替换<
				buf.append('(');
				break;
			case 62:
				// 替换>
				buf.append(')');
				break;
			case 63:
				// ? - 以全角问号代替
				buf.append('？');
				break;
			case 58:
				// : - 以全角冒号代替
				buf.append('：');
				break;
			default:
				//其他字符保留
				buf.append(c);
				break;
			}
		}
		
		return buf.toString();
	}

    // 动态创建封面
	private static boolean createCoverThumb(String coverFile, String bookPath)
	{
		// Writes a PNG thumbnail to bookPath + MyApp.cover_file. coverFile may be an image or a
		// web page whose first <img> names the image. It returns false when no image file is found
		// or decoding fails, leaving the caller to write an empty cover.
		boolean result = false;

		File fCover = new File(coverFile);
		String ext = "";
		int p = coverFile.lastIndexOf('.');
		if (p > 0)
			ext = coverFile.substring(p+1).toLowerCase();
		
		String content;
		if (ext.equals("html") || ext.equals("htm") ||
				ext.equals("xml") || ext.equals("xhtml")) { // 网页文件

			// For a missing page, a ".wbh" file of the same base name is tried first and decoded
			// with ChapterActivity.decodeCover. A ".html" file is tried last, unless the page was
			// already .html.
			if (!fCover.exists()) {
				coverFile = coverFile.substring(0, p) + ".wbh";
				fCover = new File(coverFile);
				// 不存在时，再找html文件
				if (!fCover.exists()) {
					// 已经是找html文件了
					if (ext.equals("html"))
						return false;

					coverFile = coverFile.substring(0, p) + ".html";
					fCover = new File(coverFile);
					if (!fCover.exists())
						return false;

					content = AppUtils.getUTF8StringFromFile(fCover);
				}
				else {
					content = ChapterActivity.decodeCover(AppUtils.getUTF8StringFromFile(fCover));
				}
			}
			else {
				content = AppUtils.getUTF8StringFromFile(fCover);
			}
			
			// The page is lowercased, so the extracted path is lowercase too. An <img at the very
			// start (offset 0) is not used.
			content = content.toLowerCase();
			p = content.indexOf("<img ");
			if (p > 0) {
				int p2 = content.indexOf(">", p);
				if (p2 > p) {
					content = content.substring(p, p2+1);
					p = content.indexOf("src=");
					if (p > 0) {
						// Quotes become spaces and the path ends at the first space, "/>" or ">".
						// For example, '<img src="images/c.jpg"/>' gives "images/c.jpg", resolved
						// against the page's folder.
						coverFile = content.substring(p+4).replace("\"", " ").replace("'", " ").trim();
						p = coverFile.indexOf(" ");
						if (p < 0) {
							p = coverFile.indexOf("/>");
							if (p < 0)
								p = coverFile.indexOf(">");
						}
						coverFile = fCover.getParent() + "/" + coverFile.substring(0, p);
						
						fCover = new File(coverFile);
					}
				}
			}
		}
		
		// This also covers an image path from the page that does not exist.
		if (!fCover.exists()) {
			//图片文件不存在，由调用方创建空封面文件
			return false;
		}
		
		String thumbFile = bookPath + MyApp.cover_file;

		// The target is 42×48 pixels by integer division, or 28×32 below 240 dpi.
		int coverSizeX = 128 / 3;
		int coverSizeY = 144 / 3;
		if (MyApp.densityDpi < 240) {
			// 较低密度屏幕
			coverSizeX = 28;
			coverSizeY = 32;
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(coverFile, options);
			
			// 计算比例
			int r = (int)((float)options.outHeight / coverSizeY);
			// Only the bounds are read first. The height ratio picks a power-of-two subsample,
			// e.g. a 600-pixel-tall cover with a 48-pixel target gives 600/48 = 12, so r = 8 and
			// about 75 rows are decoded.
			if (r < 3)
				r = 1;
			else if (r < 6)
				r = 2;
			else if (r < 12)
				r = 4;
			else
				r = 8;

			options.inSampleSize = r;
			options.inDither = false;
			options.inJustDecodeBounds = false;
			
			// 按比例加载封面图片
			Bitmap bmpImg= BitmapFactory.decodeFile(coverFile, options);
			if (bmpImg != null) {
				//按宽高中的大比例缩放图片
				Matrix matrix = new Matrix();
				// The larger ratio makes the image cover both target sides. For example, 50×75 to
				// 42×48 gives max(0.84, 0.64) = 0.84, so the image becomes 42×63.
				float m = Math.max((float)coverSizeX / bmpImg.getWidth(),
						(float)coverSizeY / bmpImg.getHeight());
				matrix.setScale(m, m);
				Bitmap bmpNew = Bitmap.createBitmap(bmpImg, 0, 0, bmpImg.getWidth(), bmpImg.getHeight(), matrix, true);
				
				//居中裁剪
				int dX = Math.max(0, bmpNew.getWidth() - coverSizeX);
				// The overflow is split evenly, e.g. 63 − 48 = 15 rows, so the crop starts at row
				// 7.
				int dY = Math.max(0, bmpNew.getHeight() - coverSizeY);
				Bitmap bmpThumb = Bitmap.createBitmap(bmpNew, dX / 2, dY / 2, coverSizeX, coverSizeY);
				
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(thumbFile));
				try {
					bmpThumb.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				} finally {
					out.close();
					// createBitmap can return its input, so these checks keep a bitmap from being
					// recycled twice.
					if (bmpThumb != bmpNew)
						bmpThumb.recycle();
					if (bmpNew != bmpImg)
						bmpNew.recycle();
					bmpImg.recycle();
				}
				result = true;
			}
		} catch (Exception e) {
			AppUtils.log("createCoverThumb:" + e.toString(), e);
			result = false;
		}
		
		return result;
	}

	/**
	 * Creates or truncates a zero-byte file at the cover path. Errors are ignored.
	 */
	public static void createEmptyThumb(String bookPath) {
		try {
			FileOutputStream out = new FileOutputStream(bookPath + MyApp.cover_file);
			try {
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {}
	}
}
