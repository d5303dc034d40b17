/*
 * Checks ZhCode converting strings between simplified (GBK) and traditional (BIG5) Chinese: a
 * round trip, a second traditional form mapping back, and same-code conversion leaving text as it
 * is.
 */
package com.alvero.mobile.wisbook.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZhCodeTest {

	@Test
	public void convertsSimplifiedToTraditionalAndBack() {
		ZhCode zh = ZhCode.getInstance();
		String simplified = "书房小记: 灯下读书, 头发";
		String traditional = zh.convertString(simplified, ZhCode.GBK, ZhCode.BIG5);
		assertEquals("書房小記: 燈下讀書, 頭發", traditional);
		assertEquals(simplified, zh.convertString(traditional, ZhCode.BIG5, ZhCode.GBK));
		// Every traditional form maps back, not only the first one.
		assertEquals("头发", zh.convertString("頭髮", ZhCode.BIG5, ZhCode.GBK));
		assertEquals(simplified, zh.convertString(simplified, ZhCode.GBK, ZhCode.GBK));
	}
}
