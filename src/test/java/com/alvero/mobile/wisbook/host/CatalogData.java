package com.alvero.mobile.wisbook.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.view.View;
import android.view.ViewGroup;

import com.alvero.mobile.wisbook.MyTableLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Host helpers for the OPDS, web search and news jobs: small epubs and files in the server's data
 * folder, and the row of an OPDS list.
 */
public class CatalogData {

	/** Writes text to dir/name, making its folders. */
	public static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(UTF_8));
		return f;
	}

	/** A one-chapter epub with the given title and author. */
	public static File epub(File dir, String name, String title, String author) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			entry(zip, "mimetype", "application/epub+zip");
			entry(zip, "META-INF/container.xml", xml + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			entry(zip, "OEBPS/content.opf", xml + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author
					+ "</dc:creator><dc:description>" + title + " by " + author + "</dc:description><dc:identifier id=\"id\">" + name
					+ "</dc:identifier></metadata><manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine><itemref idref=\"c1\"/></spine></package>");
			entry(zip, "OEBPS/c1.xhtml", xml + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body><p>"
					+ title + ", chapter one.</p></body></html>");
		}
		return f;
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(UTF_8));
		zip.closeEntry();
	}

	/** The view in the tree tagged with a MyTableLayout row of that title, or null. */
	public static View row(View v, String title) {
		if (v.getTag() instanceof MyTableLayout.ItemVO && title.equals(((MyTableLayout.ItemVO) v.getTag()).title_disp))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = row(((ViewGroup) v).getChildAt(i), title);
			if (found != null)
				return found;
		}
		return null;
	}
}
