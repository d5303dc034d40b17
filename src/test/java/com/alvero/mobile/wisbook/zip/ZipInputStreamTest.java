package com.alvero.mobile.wisbook.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import org.junit.Test;

public class ZipInputStreamTest {

	private static byte[] zip(String charset, String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zout = new java.util.zip.ZipOutputStream(bout, Charset.forName(charset));
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zout.putNextEntry(new java.util.zip.ZipEntry(namesAndTexts[i]));
			zout.write(namesAndTexts[i + 1].getBytes("GBK"));
			zout.closeEntry();
		}
		zout.close();
		return bout.toByteArray();
	}

	// reads every entry as BookLoad does: name, folder flag, size, contents
	private static String readAll(byte[] data, String charset) throws Exception {
		StringBuilder sb = new StringBuilder();
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data), charset);
		byte[] b = new byte[3];
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			assertTrue(entry.getSize() != 0 || entry.isDirectory());
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int c;
			while ((c = zin.read(b, 0, b.length)) != -1) {
				bout.write(b, 0, c);
			}
			sb.append(entry.getName()).append(entry.isDirectory() ? "/" : "=" + bout.toString("GBK")).append(';');
			zin.closeEntry();
		}
		assertNull(zin.getNextEntry());
		zin.closeEntry();
		zin.close();
		return sb.toString();
	}

	@Test
	public void gbkNamesAndUtf8FlaggedNames() throws Exception {
		byte[] gbk = zip("GBK", "书库/", "", "书库/第一章.txt", "天地玄黄，宇宙洪荒。", "目录.txt", "第一章");
		assertEquals("书库//;书库/第一章.txt=天地玄黄，宇宙洪荒。;目录.txt=第一章;", readAll(gbk, "GBK"));
		// an entry flagged UTF-8 is read as UTF-8 whatever charset is given (epub)
		byte[] utf8 = zip("UTF-8", "OEBPS/封面.xhtml", "封面");
		assertEquals("OEBPS/封面.xhtml=封面;", readAll(utf8, "GBK"));
	}
}
