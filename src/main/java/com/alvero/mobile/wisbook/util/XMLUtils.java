/*
 * Wraps DOM parsing and lookups around a single shared DocumentBuilderFactory. The loaders turn a
 * file or string into a root Element, getXMLEncoding and getXMLCharset map an XML declaration or a
 * Content-Type value to a charset name, and the getters read the first matching descendant or its
 * text. Lookups return empty strings instead of null for missing tags, and getSubElement appends a
 * new empty element when none exists, so callers can chain calls without null checks but the tree
 * changes.
 */
package com.alvero.mobile.wisbook.util;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtils {
	/**
	 * Configured once by the static block below before any builder is made; each load call creates
	 * its own DocumentBuilder from it.
	 */
	private static DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	
	static{
		// do not resolve external entities in parsed documents
		disableFeature("http://xml.org/sax/features/external-general-entities");
		disableFeature("http://xml.org/sax/features/external-parameter-entities");
	}
	
	/**
	 * A parser that rejects a feature keeps its default for it, and loading still proceeds.
	 */
	private static void disableFeature(String feature){
		try{
			docFactory.setFeature(feature, false);
		}catch(Exception e){
			//feature not supported by this parser
		}
	}
	
	public static Element loadXMLFile(File xmlFile) throws Exception{
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(xmlFile);
		
		return doc.getDocumentElement();
	}
	
	public static Element parseXMLStr(String xmlStr, String encoding) throws Exception{
		// The reader is closed in finally whether parsing succeeds or throws.
		StringReader strReader = new StringReader(xmlStr);
		try{
			InputSource insrc = new InputSource(strReader);
			insrc.setEncoding(encoding);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(insrc);
			return doc.getDocumentElement();
		}finally{
			strReader.close();
		}
	}
	
	public static String getXMLEncoding(String xmlStr){
		String prefixStr;
		
		if (xmlStr.length() > 100){
			prefixStr = xmlStr.substring(0,100).toLowerCase();
		}else{
			prefixStr = xmlStr.toLowerCase();
		}
		
		// Only the first 100 chars are checked, cut before spaces are removed. Example: <?xml
		// version='1.0' encoding = 'GB2312'?> becomes <?xmlversion="1.0"encoding="gb2312"?>, which
		// matches encoding="gb and gives GBK, as gbk or gb18030 would; no match gives UTF-8.
		prefixStr = prefixStr.replace('\'', '"').replaceAll(" ", "");
		if (prefixStr.indexOf("encoding=\"utf-8") > 0){
			return "UTF-8";
		}else if (prefixStr.indexOf("encoding=\"utf-16") > 0){
			return "UTF-16";
		}else if (prefixStr.indexOf("encoding=\"gb") > 0){
			return "GBK";
		}else if (prefixStr.indexOf("encoding=\"big5") > 0){
			return "BIG5";
		}else if (prefixStr.indexOf("encoding=\"iso-8859-1") > 0){
			return "ISO-8859-1";
		}
		
		return "UTF-8";
	}
	
	public static String getXMLCharset(String contentType){
		String prefixStr = contentType.toLowerCase().replaceAll(" ", "");
		// Unlike getXMLEncoding this returns an empty string when no known charset is found; since
		// the match must start after index 0, a value beginning with charset= also returns empty.
		if (prefixStr.indexOf("charset=utf-8") > 0){
			return "UTF-8";
		}else if (prefixStr.indexOf("charset=utf-16") > 0){
			return "UTF-16";
		}else if (prefixStr.indexOf("charset=gb") > 0){
			return "GBK";
		}else if (prefixStr.indexOf("charset=big5") > 0){
			return "BIG5";
		}else if (prefixStr.indexOf("charset=iso-8859-1") > 0){
			return "ISO-8859-1";
		}
		return "";
	}
	
	public static Element getSubElement(Element elem, String tagName){
		// getElementsByTagName searches all descendants in document order, not only children, so a
		// nested element of the same name can be returned.
		NodeList objList = elem.getElementsByTagName(tagName);
		Element subElem;
		if (objList == null || objList.getLength() <= 0){
			// A missing tag is created empty and appended to elem, so later calls return this same
			// element.
			subElem = elem.getOwnerDocument().createElement(tagName);
			elem.appendChild(subElem);
		}else{
			subElem = (Element)objList.item(0);
		}
		return subElem;
	}
	
	public static boolean hasSubElement(Element elem, String tagName){
		boolean result = false;
		try{
			// Unlike getSubElement, only direct children are compared, by node name; any exception
			// yields false.
			org.w3c.dom.Node child = elem.getFirstChild();
			while (child != null){
				if (child.getNodeName().equals(tagName)){
					result = true;
					break;
				}
				child = child.getNextSibling();
			}
		}catch(Throwable e){
			//skip
		}
		return result;
	}
	
	public static String getSubElementText(Element elem, String tagName){
		NodeList objList = elem.getElementsByTagName(tagName);
		String value=null;
		if (objList != null && objList.getLength() > 0){
			org.w3c.dom.Node subElem = objList.item(0);
			
			try{
				value = ((Element)subElem).getTextContent();
			}catch(Throwable e){
				//skip
			}
			
			// getTextContent joins all descendant text; when that is null or empty the first
			// child's node value is used, which is null if that child is an element. A missing tag
			// gives an empty string.
			if (value == null || value.length() == 0){
				org.w3c.dom.Node child = subElem.getFirstChild();
				if (child == null){
					value = "";
				}else{
					value = child.getNodeValue();
				}
			}
		}else{
			value = "";
		}
		
		return value;
	}
	
	public static String getElementText(Element elem){
		String value = null;
		try{
			value = elem.getTextContent();
		}catch(Throwable e){
			//skip
		}
			
		// Same fallback as getSubElementText, applied to elem itself.
		if (value == null || value.length() == 0){
			org.w3c.dom.Node child = elem.getFirstChild();
			if (child == null){
				value = "";
			}else{
				value = child.getNodeValue();
			}
		}
		
		return value;
	}
}
