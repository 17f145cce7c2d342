/*
 * Parses an XML property list by reading the URL's bytes through DataUtils, building a DOM with
 * XMLDOMParser, and converting the elements recursively. Any conversion error is logged and makes
 * the whole result null.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;

/**
 * Reads an XML property list: dict to Dictionary, array to ArrayList, string, integer to Integer,
 * real to Float and true/false to Boolean.
 */
public class PropertyList {
	/** The property list at a file: URL or in the assets (file:///android_asset/...); null when missing or unreadable. */
	public static Object withContentsOfURL(URL u) {
		Document doc = XMLDOMParser.parse(DataUtils.dataWithContentsOfURL(u));
		if (doc == null)
			return null;
		Element root = doc.getDocumentElement();
		try {
			// A plist root is unwrapped to its first child element; any other root is converted as
			// it stands.
			return root.getTagName().equals("plist") ? value(firstElement(root.getFirstChild())) : value(root);
		} catch (Exception e) {
			PPLog.Log("Bad property list %s: %s", u, e);
			return null;
		}
	}

	/**
	 * Skips whitespace text and comments to reach the next element, or returns null when none is
	 * left.
	 */
	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element)n;
	}

	private static Object value(Element e) throws Exception {
		if (e == null)
			return null;
		String tag = e.getTagName();
		// The trimmed text is used for numbers; strings keep their exact content.
		String text = e.getTextContent().trim();
		switch (tag) {
			case "dict": {
				Dictionary dict = new Dictionary();
				// Children are read in pairs, key then value; a key with no value after it gets a
				// null value, which removes it, and the loop then ends.
				for (Element k = firstElement(e.getFirstChild()); k != null; ) {
					Element v = firstElement(k.getNextSibling());
					dict.setObject(value(v), k.getTextContent());
					k = (v == null) ? null : firstElement(v.getNextSibling());
				}
				return dict;
			}
			case "array": {
				ArrayList<Object> list = new ArrayList<Object>();
				for (Element c = firstElement(e.getFirstChild()); c != null; c = firstElement(c.getNextSibling()))
					list.add(value(c));
				return list;
			}
			case "string":
				return e.getTextContent();
			case "integer":
				// A value out of int range throws, which fails the whole list; reals are parsed as
				// Float, so extra precision is lost.
				return Integer.valueOf(text);
			case "real":
				return Float.valueOf(text);
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			default:
				throw new IllegalArgumentException("unknown element " + tag);
		}
	}
}
