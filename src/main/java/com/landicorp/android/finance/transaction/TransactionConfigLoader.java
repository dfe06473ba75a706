/*
 * Builds a TransactionSet from configuration XML: the set parser yields lists of transaction file
 * names, and each file is opened relative to the set's own file and parsed into a Transaction of
 * steps, a global config, a reversal handler and record handlers. Any file that cannot be opened
 * aborts the whole load with FileNotFoundException.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import org.w3c.dom.Element;

/**
 * Reads the TransactionSet element (inline, or the file its src names) and every transaction file
 * it includes.
 */
public class TransactionConfigLoader {
	public TransactionSet load(String xmlFile, Element transactionSetNode, FileOpenHelper helper)
			throws FileNotFoundException {
		TransactionSetParser setParser;
		String setFile = xmlFile;
		if (transactionSetNode.hasAttribute("src")) {
			String src = transactionSetNode.getAttribute("src");
			InputStream is = helper.openRelativeInputFile(xmlFile, src);
			if (is == null)
				throw new FileNotFoundException(src);
			// Included files are resolved against setFile, so with src they are relative to the
			// set file, not to the file holding the element.
			setFile = helper.isRelative(src) ? relativePath(xmlFile, src) : src;
			setParser = new TransactionSetParser(is, setFile, helper);
		} else
			setParser = new TransactionSetParser(transactionSetNode, xmlFile, helper);
		TransactionSet set = new TransactionSet();
		while (!setParser.isEnd()) {
			@SuppressWarnings("unchecked")
			List<String> files = (List<String>) setParser.nextConfig();
			// A null config from the set parser carries no files and is skipped.
			if (files == null)
				continue;
			for (String file : files) {
				InputStream is = helper.openRelativeInputFile(setFile, file);
				if (is == null)
					throw new FileNotFoundException(file);
				// A later transaction with the same name replaces an earlier one in the set.
				set.addTransaction(loadTransaction(is));
			}
		}
		return set;
	}

	private static String relativePath(String xmlFile, String src) {
		int slash = xmlFile.lastIndexOf('/');
		// Example: "conf/main.xml" with "set.xml" gives "conf/set.xml"; a path with no slash
		// returns src as it is.
		return slash < 0 ? src : xmlFile.substring(0, slash + 1) + src;
	}

	static Transaction loadTransaction(InputStream is) {
		TransactionParser parser = new TransactionParser(is);
		Transaction transaction = new Transaction(parser.getName());
		while (!parser.isEnd()) {
			Object config = parser.nextConfig();
			// Config objects of any other type are dropped.
			if (config instanceof TransactionStep)
				transaction.addStep((TransactionStep) config);
			else if (config instanceof TransactionGlobalConfig)
				transaction.setGlobalConfig((TransactionGlobalConfig) config);
			else if (config instanceof ReversalHandler)
				transaction.setReversalHandler((ReversalHandler) config);
			else if (config instanceof RecordHandler)
				transaction.addRecordHandler((RecordHandler) config);
		}
		return transaction;
	}
}
