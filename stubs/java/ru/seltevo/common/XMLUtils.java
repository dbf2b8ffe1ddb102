// Stand-in for the billing host: XML serialization and lookups over DOM.
package ru.seltevo.common;

import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLUtils {

	public static void serialize(Node node, Result result, String encoding, boolean indent) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, encoding);
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			t.transform(new DOMSource(node), result);
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void serialize(Document doc, OutputStream out, String encoding) {
		serialize(doc, new StreamResult(out), encoding, false);
	}

	public static void serializeXML(Document doc, OutputStream out, String encoding) {
		serialize(doc, new StreamResult(out), encoding, false);
	}

	public static void serializeXML(Document doc, Writer out, String encoding) {
		serialize(doc, new StreamResult(out), encoding, false);
	}

	public static String serializeXML(Document doc, String encoding) {
		StringWriter out = new StringWriter();
		serializeXML(doc, out, encoding);
		return out.toString();
	}

	/**
	 * Текст по выражению XPath, def - если пусто.
	 */
	public static String selectText(Node node, String xpath, String def) {
		try {
			String result = XPathFactory.newInstance().newXPath().evaluate(xpath, node);
			return result != null && result.length() > 0 ? result : def;
		} catch (XPathExpressionException e) {
			return def;
		}
	}

	public static String selectText(Node node, String xpath) {
		return selectText(node, xpath, null);
	}

	/**
	 * Первый элемент документа с указанным именем.
	 */
	public static Node getNode(Document doc, String name) {
		return doc != null ? doc.getElementsByTagName(name).item(0) : null;
	}
}
