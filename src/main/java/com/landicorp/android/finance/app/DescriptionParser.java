/*
 * Parses a file with root "Description", turning each "code" child into a pair of its name
 * attribute and text content. For example, <code name="A">text</code> gives ("A", "text"), and
 * other tags yield null.
 */
package com.landicorp.android.finance.app;

import android.util.Pair;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;

import org.w3c.dom.Element;

class DescriptionParser extends BaseParser {

	public DescriptionParser(InputStream inputStream) {
		super(inputStream, "Description");
	}

	@Override
	protected Object makeConfig(Element node) throws ParserException {
		String tagName = node.getTagName();
		if(tagName.equals("code")){
			Pair<String, String> desc = new Pair<String, String>(node.getAttribute("name"), node.getTextContent());
			return desc;
		}
		return null;
	}
	
}
