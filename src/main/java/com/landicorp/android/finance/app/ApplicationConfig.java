/*
 * Mutable holder for the objects built from the application XML: printer templates, database
 * manager, transaction set and code descriptor. A field stays null unless the loader meets the
 * matching element, and a later element of the same kind replaces the earlier value. Packet
 * configs are not kept here.
 */
package com.landicorp.android.finance.app;

import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.TransactionSet;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;

/**
 * Package-private, so only code in this package, such as the loader, creates and fills it.
 */
class ApplicationConfig {
	private PrinterTemplateManager printerTemplateManager;
	private DatabaseManager databaseManager;
	private TransactionSet transactionSet;
	private CodeDescriptor descriptor;
	public PrinterTemplateManager getPrinterTemplateManager() {
		return printerTemplateManager;
	}
	public void setPrinterTemplateManager(
			PrinterTemplateManager printerTemplateManager) {
		this.printerTemplateManager = printerTemplateManager;
	}
	public DatabaseManager getDatabaseManager() {
		return databaseManager;
	}
	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}
	public TransactionSet getTransactionSet() {
		return transactionSet;
	}
	public void setTransactionSet(TransactionSet transactionSet) {
		this.transactionSet = transactionSet;
	}
	public CodeDescriptor getCodeDescriptor() {
		return descriptor;
	}
	public void setCodeDescriptor(CodeDescriptor codeDescription) {
		descriptor = codeDescription;
	}
}
