/*
 * Reads a TransactionSet document and turns each include element into a list of transaction XML
 * paths. The set can come from a stream or from an already parsed root element. Directory includes
 * are listed through the FileOpenHelper, relative to relativeFile.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

class TransactionSetParser extends BaseParser {
	private String relativeFile;
	private FileOpenHelper helper;

	public TransactionSetParser(InputStream is, String relativeFile, FileOpenHelper helper) {
		super(is, "TransactionSet");
		this.relativeFile = relativeFile;
		this.helper = helper;
	}

	public TransactionSetParser(Element root, String relativeFile, FileOpenHelper helper) {
		super(root);
		this.relativeFile = relativeFile;
		this.helper = helper;
	}

	@SuppressWarnings("unchecked")
	public List<String> makeIncludeFiles(Element node) {
		String path = node.getAttribute("src");

		Log.d("TransactionSetParser", "---include-------------" + path);
		if (path.endsWith(".xml")) {
			List<String> result = new ArrayList<String>();
			result.add(path);
			return result;
		}

		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		List<String> result = helper.listDir(relativeFile, path);
		if (result == null) {
			result = new ArrayList<String>();
			result.add(path);
			return result;
		} else {
			List<String> newResult = new ArrayList<String>();
			for (String r : result) {
				if (r.endsWith(".xml"))
					newResult.add(path + "/" + r);
			}

			return newResult;
		}
	}

	@Override
	protected Object makeConfig(Element node) throws ParserException {
		if (node.getTagName().equals("include"))
			return makeIncludeFiles(node);
		return null;
	}

	@Override
	public String getRootAttribute(String name) {
		return super.getRootAttribute(name);
	}
}
