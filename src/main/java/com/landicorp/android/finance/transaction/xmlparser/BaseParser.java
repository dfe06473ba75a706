/*
 * Loads an XML configuration, checks its root tag, and then acts as a forward iterator over the
 * root's child elements. isEnd tells whether a child is left, and nextConfig advances and converts
 * that child through the subclass's makeConfig. Text, comments and other non-element nodes between
 * children are skipped. The attribute helpers are for makeConfig to read attributes.
 */
package com.landicorp.android.finance.transaction.xmlparser;

import com.landicorp.android.finance.transaction.exception.ParserException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks the element children of one root element, handing each to makeConfig.
 */
public abstract class BaseParser {
	private Element root;
	private Node next;

	public BaseParser(InputStream is, String rootTagName) {
		// A null stream is reported as a ParserException naming the root tag, before any parsing
		// starts.
		if (is == null)
			throw new ParserException("配置文件不存在: " + rootTagName);
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		} catch (Exception e) {
			throw new ParserException("配置文件解析失败: " + rootTagName, e);
		} finally {
			// The stream is closed here in every case, so callers must not read it after
			// construction.
			try {
				is.close();
			} catch (java.io.IOException e) {
			}
		}
		if (!root.getTagName().equals(rootTagName))
			throw new ParserException("根标签应为" + rootTagName + ": " + root.getTagName());
		// next always points at the upcoming element child or null. Setting it here makes isEnd
		// correct before the first nextConfig call.
		next = nextElement(root.getFirstChild());
	}

	/**
	 * No root-tag check is done for an element handed in directly.
	 */
	public BaseParser(Element root) {
		this.root = root;
		next = nextElement(root.getFirstChild());
	}

	private static Node nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return node;
	}

	protected abstract Object makeConfig(Element node) throws ParserException;

	public boolean isEnd() {
		return next == null;
	}

	public Object nextConfig() {
		// Callers must check isEnd first; calling this with no element left fails on
		// next.getNextSibling.
		Element node = (Element) next;
		// Advancing before makeConfig keeps the iterator moving even when makeConfig throws.
		next = nextElement(next.getNextSibling());
		return makeConfig(node);
	}

	protected String getAttribute(Element node, String name) {
		// A missing attribute comes back as null instead of the DOM's empty string, so callers can
		// tell missing from empty.
		return node.hasAttribute(name) ? node.getAttribute(name) : null;
	}

	protected int getIntegerAttribute(Element node, String name) {
		try {
			// A missing attribute reads as an empty string and so also ends in the
			// ParserException. Surrounding spaces are allowed, e.g. " 12 " gives 12.
			return Integer.parseInt(node.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			throw new ParserException(node.getTagName() + "标签" + name + "属性应为整数!");
		}
	}

	protected String getRootAttribute(String name) {
		return getAttribute(root, name);
	}
}
