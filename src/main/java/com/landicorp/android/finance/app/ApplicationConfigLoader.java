/*
 * Reads an application XML file with root "Application" and turns each child element into a config
 * object through an anonymous BaseParser. Most handlers hand off to a specialised loader, passing
 * the element's "src" path together with the main file name and the FileOpenHelper. The load loop
 * then sorts each object by type into a new ApplicationConfig. Packet configs are the exception:
 * they go straight into the default PacketFactory. Subclasses supply the database upgrade
 * callbacks, because the loader passes itself to the DatabaseLoader.
 */
package com.landicorp.android.finance.app;

import android.content.Context;
import android.util.Pair;

import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.landicorp.android.finance.packet.PacketConfig;
import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.TransactionConfigLoader;
import com.landicorp.android.finance.transaction.TransactionSet;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.database.DatabaseLoader;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseUpgradeHandler;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateLoader;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.Element;

abstract class ApplicationConfigLoader implements DatabaseUpgradeHandler{
	public ApplicationConfig load(final Context context,String xmlFile, FileOpenHelper helper)
			throws ParserException {
		// The helper opens the main file by name, and nested files are later opened relative to
		// this same name.
		InputStream inputStream = helper.openInputFile(xmlFile);
		BaseParser parser = new BaseParser(inputStream, "Application") {

			@Override
			protected Object makeConfig(Element node) throws ParserException {
				// Tags other than the five listed yield null, which the load loop skips.
				String name = node.getTagName();
				if (name.equals("Print"))
					return makePrintConfig(node);
				if (name.equals("Database"))
					return makeDatabaseConfig(node);
				if (name.equals("TransactionSet"))
					return makeTransactionSetConfig(node);
				if (name.equals("Description"))
					return makeCodeDescription(node);
				if (name.equals("PacketConfig"))
					return makePacketConfig(node);
				return null;
			}
			
			private Object makePrintConfig(Element node){
				PrinterTemplateLoader printerLoader = new PrinterTemplateLoader();
				return printerLoader.load(xmlFile, getAttribute(node, "src"), helper);
			}
			
			private Object makeDatabaseConfig(Element node){
				DatabaseLoader dbLoader = new DatabaseLoader(ApplicationConfigLoader.this);
				return dbLoader.load(context,xmlFile, getAttribute(node, "src"), helper);
			}
			
			private Object makeTransactionSetConfig(Element node){
				TransactionConfigLoader transactionLoader = new TransactionConfigLoader();
				try {
					// A missing transaction file is printed and becomes null, so the load goes on
					// and leaves the transaction set unset.
					return transactionLoader.load(xmlFile, node, helper);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@SuppressWarnings("unchecked")
			private Object makeCodeDescription(Element node){
				// Unlike the other handlers, this one reads "src" straight from the element and
				// opens the file itself, relative to xmlFile.
				String filename = (node.getAttribute("src"));
				InputStream is = helper.openRelativeInputFile(xmlFile, filename);
				DescriptionParser parser = new DescriptionParser(is);
				CodeDescriptor d = new CodeDescriptor();
				Pair<String, String> code;
				// Each "code" element becomes a name and text pair, and null results from other
				// tags are skipped. Pairs go to the descriptor in file order, so for a repeated
				// name the later pair is set last.
				while(!parser.isEnd()){
					code = (Pair<String, String>) parser.nextConfig();
					if (code == null)
						continue;
					d.setCodeConfig(code.first, code.second);
				}
				return d;
			}
			
			private Object makePacketConfig(Element node){
				return new ISO8583ConfigLoader().load(context, xmlFile, getAttribute(node, "src"), helper);
			}
		};
		ApplicationConfig appConfig = new ApplicationConfig();
		Object config;
		// Elements are handled in document order, and an object of any type not listed below is
		// dropped.
		while (!parser.isEnd()) {
			config = parser.nextConfig();
			if (config == null)
				continue;
			if (config instanceof PrinterTemplateManager)
				appConfig.setPrinterTemplateManager((PrinterTemplateManager) config);
			else if (config instanceof DatabaseManager)
				appConfig.setDatabaseManager((DatabaseManager) config);
			else if (config instanceof TransactionSet)
				appConfig.setTransactionSet((TransactionSet) config);
			else if (config instanceof CodeDescriptor)
				appConfig.setCodeDescriptor((CodeDescriptor)config);
			else if (config instanceof PacketConfig)
				PacketFactory.getDefaultFactory().addConfig((PacketConfig) config);
		}
		return appConfig;
	}
	
}
