/*
 * Converts Chinese text char by char between the two forms chosen by the GBK and BIG5 constants,
 * using two lookup tables loaded once from the hcutf8.txt resource beside this class. getInstance
 * creates the single instance on first use, its constructor fills both tables, and convertString
 * then swaps each char found in the table for the requested direction.
 */
package com.alvero.mobile.wisbook.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class ZhCode {
	private static ZhCode _self=null;

	/**
	 * Selector values for convertString, not charset names.
	 */
	public static int GBK = 1;
	public static int BIG5 = 2;

	/**
	 * s2thash maps the first char of each resource line to its second char; t2shash maps every
	 * later char of the line back to the first.
	 */
	private Hashtable<Character, Character> s2thash = new Hashtable<Character, Character>();
	private Hashtable<Character, Character> t2shash = new Hashtable<Character, Character>();

	public static ZhCode getInstance(){
		if (_self == null){
			_self = new ZhCode();
		}
		return _self;
	}

	private ZhCode() {
		BufferedReader in = null;
		try {
			// getResourceAsStream returns null when the file is missing; the reader then throws,
			// the catch prints it, and both tables stay empty, so convertString returns its input
			// unchanged.
			InputStream pydata = ZhCode.class.getResourceAsStream("hcutf8.txt");
			in = new BufferedReader(new InputStreamReader(pydata, "UTF8"));
			String dataline = in.readLine();
			if (dataline != null && dataline.startsWith("\ufeff"))
				dataline = dataline.substring(1); //a byte order mark before the first mapping
			while (dataline != null) {
				dataline = dataline.trim();
				if (dataline != null && dataline.length() != 0) {
					char c1 = dataline.charAt(0);
					if (c1 != '#' && c1 != '\ufeff' && c1 != '\ufffe'){ //skip comment lines and byte order marks
						// For a line xyz, s2thash gets x to y while t2shash gets y and z to x;
						// chars equal to x are not stored, and a key met again on a later line
						// takes the later mapping.
						if (c1 != dataline.charAt(1)){
							s2thash.put(c1, dataline.charAt(1));
						}
						for (int i=1; i<dataline.length(); i++){
							if (c1 != dataline.charAt(i)){
								t2shash.put(dataline.charAt(i), c1);
							}
						}
					}
				}
				dataline = in.readLine();
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
	}

	public String convertString(String inline, int source_encoding,
			int target_encoding) {
		// The output keeps the input's length; chars with no entry stay, and any encoding pair
		// other than GBK to BIG5 or BIG5 to GBK returns an unchanged copy.
		StringBuilder outline = new StringBuilder(inline);
		Character charvalue;
		for (int lineindex = 0; lineindex < outline.length(); lineindex++) {
			charvalue = outline.charAt(lineindex);
			if (source_encoding == GBK && target_encoding == BIG5) {
				charvalue = s2thash.get(charvalue);
				if (charvalue != null){
					outline.setCharAt(lineindex, charvalue);
				}
			}
			else if (source_encoding == BIG5 && target_encoding == GBK) {
				Character charvalue1 = t2shash.get(charvalue);
				if (charvalue1 != null){
					outline.setCharAt(lineindex, charvalue1);
				}
			}
		}
		return outline.toString();
	}
}
