/*
 * Turns a parsed feed document into list items for a MyListAdapter. parseRSSChannel picks the item
 * elements by the root tag (rss, rdf:RDF or Atom feed), then reads link, title, author, date and
 * body through XMLUtils helpers and appends each usable item to the caller's list. Dates pass
 * through formatDateStr, which uses getMonth, the month tables and date_format to rewrite RFC 822
 * style dates as yyyy-MM-dd HH:mm. Missing sub-elements read as empty strings, and getSubElement
 * may append empty elements to the parsed tree along the way.
 */
package com.alvero.mobile.wisbook.util;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSSAdapter {
	/**
	 * Index i holds the abbreviation for Calendar.MONTH value i, so JAN is 0 and DEC is 11;
	 * month_zh keeps the same order.
	 */
	private static String[] month_en = {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};
	private static String[] month_zh = {"一月","二月","三月","四月","五月","六月","七月","八月","九月","十月","十一月","十二月"};
	/**
	 * Output pattern of formatDateStr, e.g. 2011-10-06 08:25, so seconds are dropped from every
	 * formatted date.
	 */
	private static SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Appends to items and never clears it, in document order; a root other than rss, rdf:RDF or
	 * feed adds nothing.
	 */
	public static void parseRSSChannel(Element root, ArrayList<MyListAdapter.ItemVO> items) throws Exception{
		NodeList itemList = null;
		String nodeName = root.getTagName();
		
		if (nodeName.equals("rss")){
			// getSubElement returns the first channel anywhere below root, or appends an empty one
			// when there is none, so a channel-less rss gives an empty list rather than null.
			itemList = XMLUtils.getSubElement(root, "channel").getElementsByTagName("item");
		}else if (nodeName.equals("rdf:RDF")){
			itemList = root.getElementsByTagName("item"); // RSS 1.0 items are the channel's siblings
		}else if (nodeName.equals("feed")){
			itemList = root.getElementsByTagName("entry");
		}
		
		if (itemList == null)
			return;
		
		Element elem;
		org.w3c.dom.Node child;
		for (int i = 0; i<itemList.getLength(); i++){
			elem = (Element)itemList.item(i);
			if (elem == null)
				continue;
			
			MyListAdapter.ItemVO aItem = new MyListAdapter.ItemVO();
			if (nodeName.equals("rss")){

				// guid is used only when link is absent or empty, since getSubElementText returns
				// an empty string for a missing tag.
				aItem.data = XMLUtils.getSubElementText(elem, "link"); //data
				if (aItem.data.length() == 0){
					aItem.data = XMLUtils.getSubElementText(elem, "guid"); //data
				}
				aItem.title_disp = XMLUtils.getSubElementText(elem, "title"); //title_disp
				aItem.title_real = XMLUtils.getSubElementText(elem, "author");//title_real
				if (aItem.title_real.length() == 0){
					aItem.title_real = XMLUtils.getSubElementText(elem, "dc:creator");//title_real
				}
				// title_real becomes author>>date, e.g. editor>>2011-10-06 08:25; with no author
				// it starts with >>, and an unparseable date is kept as written.
				aItem.title_real += ">>" + formatDateStr(XMLUtils.getSubElementText(elem, "pubDate")); //title_real
				
				aItem.text = XMLUtils.getSubElementText(elem, "description");
				
			}else if (nodeName.equals("rdf:RDF")){
				aItem.data = XMLUtils.getSubElementText(elem, "link"); //data
				aItem.title_disp = XMLUtils.getSubElementText(elem, "title"); //title_disp
				// RSS 1.0 has no author fallback, so a missing dc:creator leaves the text before
				// >> empty.
				aItem.title_real = XMLUtils.getSubElementText(elem, "dc:creator")+">>"+formatDateStr(XMLUtils.getSubElementText(elem, "dc:date"));//title_real
				
				aItem.text = XMLUtils.getSubElementText(elem, "description");
				if (aItem.text.length() == 0){
					aItem.text = XMLUtils.getSubElementText(elem, "dc:description");
				}
				
			}else if (nodeName.equals("feed")){
				NodeList childNodes = elem.getElementsByTagName("link");//data (node:link)
				Element subElem;
				if (childNodes != null){
					String tmpStr;
					// Atom may list several links: the first link with an href and either no type
					// or type text/html wins, otherwise the first link without an href supplies
					// its text; links with other types are skipped.
					for (int j=0; j<childNodes.getLength(); j++){
						subElem = (Element)childNodes.item(j);
						if (subElem.hasAttribute("href")){
							tmpStr = subElem.getAttribute("type");
							if (tmpStr.length() == 0 || tmpStr.equals("text/html")){
								aItem.data = subElem.getAttribute("href"); //data
								break;
							}
						}else{
							// An href-less link holds the URL as text: its first child's value, or
							// getTextContent when it has no children.
							child = subElem.getFirstChild();
							if (child == null){
								aItem.data = subElem.getTextContent();
							}else{
								aItem.data = child.getNodeValue();
							}
							break;
						}
					}
				}
				
				// A missing author is created empty by getSubElement, so subElem is never null and
				// the name then reads as an empty string.
				subElem = XMLUtils.getSubElement(elem, "author");
				// An author with a name child uses that child's text; otherwise the author
				// element's own text is taken.
				childNodes = subElem.getElementsByTagName("name");//title_real (node:author->name)
				if (childNodes != null && childNodes.getLength() > 0){
					aItem.title_real = XMLUtils.getSubElementText(subElem, "name"); //title_real
				}else{
					child = subElem.getFirstChild();
					if (child == null){
						aItem.title_real = subElem.getTextContent();
					}else{
						aItem.title_real = child.getNodeValue();
					}
				}
				// getNodeValue returns null when the first child is an element; without this the
				// concatenation below would produce null>>.
				if (aItem.title_real == null){
					aItem.title_real = "";
				}
				// modified is preferred, then updated.
				String tmpStr = XMLUtils.getSubElementText(elem, "modified");
				if (tmpStr.length() == 0){
					tmpStr = XMLUtils.getSubElementText(elem, "updated");
				}
				aItem.title_real += ">>" + formatDateStr(tmpStr); //title_real
								
				aItem.title_disp = XMLUtils.getSubElementText(elem, "title"); //title_disp
				
				// summary is preferred, then content.
				aItem.text = XMLUtils.getSubElementText(elem, "summary");
				if (aItem.text.length() == 0){
					aItem.text = XMLUtils.getSubElementText(elem, "content");
				}
				
			}
			
			// An item needs both a non-blank link and a non-blank title; any other item is skipped
			// without error.
			if (aItem.data == null || aItem.data.trim().length() == 0 || aItem.title_disp == null || aItem.title_disp.trim().length() == 0)
				continue;
			
			// Only the title goes through AppUtils.toLocaleStr with GBK; text and title_real are
			// stored as read.
			aItem.title_disp = AppUtils.toLocaleStr(aItem.title_disp, "GBK");
		
			aItem.tag = MyListAdapter.ITEM_NEWS; //tag for RSS items
			items.add(aItem);
		}
	}
	
	/**
	 * Parses "Thu, 06 Oct 2011 00:25:47 GMT" to "2011-10-06 08:25". Fields not parsed, such as
	 * seconds, keep the current time's values. Any mismatch or exception returns the input
	 * unchanged.
	 */
	private static String formatDateStr(String dateStr){
		try{
			Calendar cal = Calendar.getInstance();
			//Thu, 06 Oct 2011 00:25:47 +0800
			int p1=dateStr.indexOf(',');
			// Needs a comma after the weekday or a GMT suffix. For Thu, 06 Oct 2011 00:25:47 GMT
			// the comma is at 3, so p1 becomes 4 and each step reads up to the next space or
			// colon: day 06, month Oct (9), year 2011, hour 00, minute 25. Without a comma p1 goes
			// from -1 to 0 and the day is read from the start.
			if (p1>0 || dateStr.indexOf("GMT")>0){
				p1++;
				int p2=dateStr.indexOf(' ',p1+1);
				
				if (p2>p1){
					cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStr.substring(p1,p2).trim()));
					
					p1=p2+1;p2=dateStr.indexOf(' ',p1+1);
					if (p2>p1){
						cal.set(Calendar.MONTH, getMonth(dateStr.substring(p1,p2).trim()));
						
						p1=p2+1;p2=dateStr.indexOf(' ',p1+1);
						if (p2>p1){
							cal.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(p1,p2).trim()));
							
							p1=p2+1;p2=dateStr.indexOf(':',p1+1);
							if (p2>p1){
								cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStr.substring(p1,p2).trim()));
								
								p1=p2+1;p2=dateStr.indexOf(':',p1+1);
								if (p2>p1){
									cal.set(Calendar.MINUTE, Integer.parseInt(dateStr.substring(p1,p2).trim()));
									
									p1=p2+1;
									// GMT adds 8 hours. Any other offset, +0800 among them, leaves
									// the time as written.
									if (dateStr.indexOf("GMT")>0){
										//GMT+0800
										cal.add(Calendar.HOUR, 8);
									}
									dateStr = date_format.format(cal.getTime());
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
		}
		
		return dateStr;
	}
	
	/**
	 * Returns the Calendar.MONTH index of a month name and 0 (January) when nothing matches, so a
	 * full name such as October also gives 0.
	 */
	private static int getMonth(String m_str){
		int result = 0;
		
		// The test char must appear after the first position to pick month_zh; Chinese names are
		// compared exactly, English ones ignoring case, so Oct matches OCT.
		if (m_str.indexOf(0x6708) > 0){
			//zh-CN
			for (int i=0; i<month_zh.length; i++){
				if (month_zh[i].equals(m_str)){
					result = i;
					break;
				}
			}
		}else{
			//en
			for (int i=0; i<month_en.length; i++){
				if (month_en[i].equalsIgnoreCase(m_str)){
					result = i;
					break;
				}
			}
		}
		
		return result;
	}
}
