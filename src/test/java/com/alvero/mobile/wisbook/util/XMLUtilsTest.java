/*
 * Checks XMLUtils on a server reply: charset names taken from the XML declaration and from a
 * content type, parsing a string to its root element, and reading a child element's text.
 */
package com.alvero.mobile.wisbook.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMLUtilsTest {

	@Test
	public void readsAServerReplyInItsCharset() throws Exception {
		String reply = "<?xml version='1.0' encoding='GB2312'?><wisbook result=\"OK\"><user><msg>hello</msg></user></wisbook>";
		// A declared GB2312 comes back as GBK, the wider set that contains it; Big5 comes back
		// upper-cased.
		assertEquals("GBK", XMLUtils.getXMLEncoding(reply));
		assertEquals("BIG5", XMLUtils.getXMLCharset("text/xml; charset=Big5"));
		assertEquals("", XMLUtils.getXMLCharset("application/octet-stream"));

		Element root = XMLUtils.parseXMLStr(reply, "UTF-8");
		assertEquals("OK", root.getAttribute("result"));
		assertEquals("hello", XMLUtils.getSubElementText(root, "msg"));
		// A child that is absent gives an empty string, not null.
		assertEquals("", XMLUtils.getSubElementText(root, "none"));
	}
}
