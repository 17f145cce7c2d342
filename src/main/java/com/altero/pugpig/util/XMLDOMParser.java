package com.altero.pugpig.util;


public class XMLDOMParser {
	public XMLDOMParser() {
	}
	public Object initWithData(byte[] data) {
		return null;
	}
	public String stringFromQuery(String q) {
		return null;
	}
	public Dictionary dictionaryFromQuery(String q, String keyAttr) {
		return null;
	}
}
