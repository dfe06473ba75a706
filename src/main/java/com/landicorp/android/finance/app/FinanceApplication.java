/*
 * Builds the app's shared state once in onCreate. That state is two property files in the files
 * folder, default settings, and the transaction set, database, code texts and print templates read
 * from the application XML. It also tracks the one running transaction and its context.
 * executeTransaction sets both before the transaction starts and clears both before the caller's
 * listener runs, so screens reach the running step through getApplication(). A null current
 * transaction means none is running, and starting another transaction replaces both references.
 */
package com.landicorp.android.finance.app;

import android.app.Activity;
import android.app.Application;
import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionSet;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.database.DatabaseUpgradeHandler;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import java.io.File;
import java.util.List;

/**
 * The application of a terminal app: on start it loads the application XML (assets
 * "application.xml") and runs the configured transactions. The persistent settings (host,
 * timeout, reversal counters, trace number) and the pending reversal are kept in files.
 */
public class FinanceApplication extends Application {
	/**
	 * Set in onCreate; getInstance returns null before the application has been created.
	 */
	private static FinanceApplication instance;
	private TransactionSet transactionSet;
	private DatabaseManager databaseManager;
	private CodeDescriptor codeDescriptor;
	private PrinterTemplateManager printerTemplateManager;
	private SyncedSettings settings;
	/**
	 * Kept apart from settings in reversal.properties; both files are passed to every transaction
	 * context.
	 */
	private SyncedSettings reversalData;
	private Transaction currentTransaction;
	private TransactionContext transactionContext;

	public static FinanceApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		settings = new SyncedSettings(new File(getFilesDir(), "settings.properties"));
		reversalData = new SyncedSettings(new File(getFilesDir(), "reversal.properties"));
		// Defaults only fill missing keys, so values already stored are kept across starts.
		seed("reversalTimes", "0");
		seed("reversalMaxTimes", "3");
		seed("timeout", "60");
		// The anonymous loader forwards table changes to onDatabaseTableChanged, so a subclass
		// handles upgrades by overriding only that method.
		ApplicationConfig config = new ApplicationConfigLoader() {
			@Override
			public void onBeforeTableFieldsChanged(DatabaseTable table, UpgradeContext context, List<String> oldFields) {
				onDatabaseTableChanged(table, context, oldFields);
			}
		}.load(this, getApplicationXml(), new AssetFileOpenHelper(getAssets()));
		transactionSet = config.getTransactionSet();
		databaseManager = config.getDatabaseManager();
		codeDescriptor = config.getCodeDescriptor();
		printerTemplateManager = config.getPrinterTemplateManager();
	}

	private void seed(String key, String value) {
		if (settings.getValue(key) == null) {
			settings.setValue(key, value);
			settings.sync();
		}
	}

	/** The application XML in the assets. */
	protected String getApplicationXml() {
		return "application.xml";
	}

	/**
	 * A table's declared fields differ from its columns; subclasses add the new columns here to
	 * keep the rows, otherwise the table is rebuilt.
	 */
	protected void onDatabaseTableChanged(DatabaseTable table, DatabaseUpgradeHandler.UpgradeContext context,
			List<String> oldFields) {
	}

	public SyncedSettings getSettings() {
		return settings;
	}

	public DatabaseManager getDatabaseManager() {
		return databaseManager;
	}

	public PrinterTemplateManager getPrinterTemplateManager() {
		return printerTemplateManager;
	}

	public String getCodeDescription(String code) {
		// Null when no code descriptor was loaded.
		return codeDescriptor == null ? null : codeDescriptor.getCodeDescription(code);
	}

	public DefaultTransactionContext createTransactionContext(Activity home, Activity top) {
		return new DefaultTransactionContext(home, top, databaseManager, settings, reversalData);
	}

	/** A fresh transaction of that name, or null when there is none. */
	public Transaction createTransaction(String name) {
		return transactionSet == null ? null : transactionSet.createTransaction(name);
	}

	/** An unknown transaction (null) finishes at once with "transactionNotFound". */
	public void executeTransaction(Activity activity, Transaction transaction, TransactionContext context,
			final Transaction.OnTransactionFinishListener listener) {
		if (transaction == null) {
			listener.onTransactionFinish("transactionNotFound");
			return;
		}
		// Set before execute, because the first step may start a screen that reads them from the
		// application at once.
		setCurrentTransaction(transaction);
		setTransactionContext(context);
		transaction.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
			@Override
			public void onTransactionFinish(String finalResult) {
				// Cleared before the caller's listener runs, so the listener can start the next
				// transaction without its new references being wiped afterward.
				setCurrentTransaction(null);
				setTransactionContext(null);
				listener.onTransactionFinish(finalResult);
			}
		});
		transaction.execute(context);
	}

	public Transaction getCurrentTransaction() {
		return currentTransaction;
	}

	public void setCurrentTransaction(Transaction transaction) {
		currentTransaction = transaction;
	}

	public TransactionContext getTransactionContext() {
		return transactionContext;
	}

	public void setTransactionContext(TransactionContext context) {
		transactionContext = context;
	}
}
