/*
 * Parses the print XML and stores each template element's text under its name in a new manager.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;
import org.w3c.dom.Element;

/**
 * Reads the print file: &lt;Print&gt;&lt;template name="sale"&gt;text&lt;/template&gt;&lt;/Print&gt;.
 */
public class PrinterTemplateLoader {
	public PrinterTemplateManager load(String xmlFile, String src, FileOpenHelper helper) {
		final PrinterTemplateManager manager = new PrinterTemplateManager();
		// The anonymous parser fills the manager as a side effect and returns null for every
		// element, so nextConfig is called only to drive the walk.
		BaseParser parser = new BaseParser(helper.openRelativeInputFile(xmlFile, src), "Print") {
			@Override
			protected Object makeConfig(Element node) throws ParserException {
				if (node.getTagName().equals("template"))
					manager.addTemplate(getAttribute(node, "name"), node.getTextContent());
				return null;
			}
		};
		while (!parser.isEnd())
			parser.nextConfig();
		return manager;
	}
}
