/*
 * Parses XML bytes into a DOM once in initWithData and answers XPath queries against it through
 * the shared nodes helper. A failed parse leaves the document null, which makes nodes return null,
 * so every later query gives null instead of throwing. Bad XPath expressions are logged and
 * answered the same way.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * An XML document queried with XPath. Data that does not parse gives a parser whose queries all
 * answer null.
 */
public class XMLDOMParser {
	private Document document;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public XMLDOMParser() {
	}

	public Object initWithData(byte[] data) {
		document = parse(data);
		return this;
	}

	/** A DOM of the data with no external entity or DTD loaded; null when it does not parse. */
	static Document parse(byte[] data) {
		if (data == null)
			return null;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Every external entity or DTD reference resolves to empty content, so nothing is
			// fetched for it during the parse.
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			builder.setErrorHandler(null);
			return builder.parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			PPLog.Log("XML does not parse: %s", e);
			return null;
		}
	}

	/** The text (or attribute value) of the first match, or null. */
	public String stringFromQuery(String q) {
		NodeList nodes = nodes(q, document);
		// Only the first match is read; getTextContent on an attribute node gives its value.
		return (nodes == null || nodes.getLength() == 0) ? null : nodes.item(0).getTextContent();
	}

	/** Each match's text keyed by keyAttr (an XPath relative to the match, e.g. "@name"). */
	public Dictionary dictionaryFromQuery(String q, String keyAttr) {
		NodeList nodes = nodes(q, document);
		if (nodes == null)
			return null;
		Dictionary result = new Dictionary();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// The key expression is evaluated with the matched node as its context; matches where
			// it finds nothing are left out of the result.
			NodeList keys = nodes(keyAttr, node);
			if (keys != null && keys.getLength() > 0)
				result.setObject(node.getTextContent(), keys.item(0).getTextContent());
		}
		return result;
	}

	private NodeList nodes(String q, Object context) {
		if (context == null)
			return null;
		try {
			return (NodeList)xpath.evaluate(q, context, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			PPLog.Log("Bad XPath %s: %s", q, e);
			return null;
		}
	}
}
