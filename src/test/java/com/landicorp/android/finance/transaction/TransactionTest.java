/*
 * Tests the transaction engine on transactions parsed from inline XML. parse wraps a body in a
 * Transaction element and loads it, and run executes the result against the test's context and
 * drains the main looper so the finish listener's result can be returned. EngineApp lets tests
 * register parsed transactions by name, which OnlineTest also uses. Code, Interceptor and
 * CountTrigger are named by class in the XML and append markers to context values, so tests can
 * see which of them ran and in what order. Controller is an EMV controller whose transfer handlers
 * do nothing; it is used only to reach record saving and code descriptions offline.
 */
package com.landicorp.android.finance.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.step.AbstractStep;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TransactionTest.EngineApp.class)
public class TransactionTest {
	/** The application, with transactions the test holds added to the configured ones. */
	public static class EngineApp extends FinanceApplication {
		/**
		 * Transactions registered by the tests, looked up by name ahead of the configured ones.
		 */
		final Map<String, Transaction> extra = new HashMap<String, Transaction>();

		@Override
		public Transaction createTransaction(String name) {
			Transaction t = extra.get(name);
			// Returns t.copy() and not the registered object; names that are not registered fall
			// through to the configured transactions.
			return t != null ? t.copy() : super.createTransaction(name);
		}
	}

	/** A code step: records that it ran and answers the param "answer". */
	public static class Code {
		public Object execute(TransactionContext context) {
			// The first run finds "ran" unset, and string concatenation turns that into "null",
			// which is why the expected values start with "null,".
			context.setValue("ran", context.getValue("ran") + "," + context.getParameter("answer"));
			// The returned answer is the result name the engine matches against the step's result
			// elements.
			return context.getParameter("answer");
		}
	}

	public static class Interceptor {
		public String intercept(TransactionContext context) {
			context.setValue("intercepted", context.getValue("intercepted") + "+");
			// A "stop" return is a refusal; the interceptor test shows that later interceptors are
			// then not called.
			return context.getParameter("stop") != null ? "stop" : "success";
		}
	}

	EngineApp app;
	Activity activity;
	DefaultTransactionContext context;
	String result;

	@Before
	public void setUp() {
		app = (EngineApp) org.robolectric.RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fresh context per test; run and the assertions all use this field, so replacing it
		// starts the counts over.
		context = app.createTransactionContext(activity, activity);
	}

	static Transaction parse(String body) {
		// Every parsed transaction is named "t"; the body supplies its globals and steps.
		String xml = "<Transaction name=\"t\">" + body + "</Transaction>";
		return TransactionConfigLoader.loadTransaction(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	String run(String body) {
		// Reset so that a transaction still waiting after idle, for example on a screen, returns
		// null instead of an older result.
		result = null;
		app.executeTransaction(activity, parse(body), context, new Transaction.OnTransactionFinishListener() {
			@Override
			public void onTransactionFinish(String finalResult) {
				result = finalResult;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/**
	 * The $ is the binary name of a nested class, which is the form the class attribute needs.
	 */
	static final String CODE = "class=\"com.landicorp.android.finance.transaction.TransactionTest$Code\"";

	@Test
	public void runsEveryKindOfStepAndResult() {
		// Trace: step a sets f to "x" plus mode "g", giving "xg"; made trims "  abcdef" to
		// "abcdef", takes offset 1 for length 3 to get "bcd", then appends "-" and "xg", giving
		// "bcd-xg"; b answers "inline", whose result copies made into field g; c fails since 100 >
		// 99 but goAhead continues; d and e pass; h answers "other", which the global result sends
		// to "last"; last answers "done", which ends the transaction with "finished".
		String r = run("<global><param name=\"mode\" value=\"g\"/><result name=\"other\" goto=\"last\"/></global>"
				+ "<step id=\"a\" field=\"f\" value=\"x${attr:mode}\"/>"
				+ "<DEBUG msg=\"f is ${field:f}\"/>"
				+ "<make value=\"made\"><data value=\"  abcdef\" trim=\"true\" offset=\"1\" len=\"3\">\n</data>"
				+ "<data><data value=\"-\"/><data value=\"${field:f}\"/></data></make>"
				+ "<make field=\"4\"><data value=\"100\"/></make>"
				+ "<step id=\"b\" " + CODE + "><param name=\"answer\" value=\"inline\"/>"
				+ "<result name=\"inline\" value=\"${made}\" field=\"g\"/></step>"
				+ "<step id=\"c\" name=\"checkMax\"><param name=\"value\" value=\"${field:4}\"/><param name=\"max\" value=\"99\"/>"
				+ "<result name=\"fail\" goAhead=\"true\"/></step>"
				+ "<step id=\"d\" name=\"checkRegExp\"><param name=\"value\" value=\"${made}\"/><param name=\"regexp\" value=\"bcd-.*\"/></step>"
				+ "<step id=\"e\" name=\"checkEquals\"><param name=\"value\" value=\"${field:g}\"/><param name=\"test\" value=\"bcd-xg\"/></step>"
				+ "<step id=\"h\" " + CODE + "><param name=\"answer\" value=\"other\"/></step>"
				+ "<step id=\"skipped\" " + CODE + "><param name=\"answer\" value=\"never\"/></step>"
				+ "<step id=\"last\" " + CODE + "><param name=\"answer\" value=\"done\"/><result name=\"done\" end=\"finished\"/></step>");
		assertEquals("finished", r);
		assertEquals("xg", context.getFieldValue("f"));
		assertEquals("bcd-xg", context.getValue("made"));
		assertEquals("bcd-xg", context.getFieldValue("g"));
		// "skipped" never ran, because the global "other" result jumped over it.
		assertEquals("null,inline,other,done", context.getValue("ran"));
		// Once the transaction ends, the app no longer holds a current transaction.
		assertNull(app.getCurrentTransaction());
	}

	@Test
	public void conditionsDecideWhetherAStepRuns() {
		context.setValue("v", "abc");
		// With v = "abc", the first six conditions hold and the last five do not.
		String[] conditions = {"test=\"abc\"", "match=\"a.c\"", "startsWith=\"ab\"", "notStartsWith=\"b\"", "equals=\"${v}\"",
				"notEquals=\"x\"", "test=\"x\"", "match=\"x.*\"", "startsWith=\"b\"", "notStartsWith=\"a\"", "notEquals=\"abc\""};
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < conditions.length; i++)
			body.append("<step id=\"s").append(i).append("\" ").append(CODE).append("><param name=\"answer\" value=\"success\"/>")
					.append("<condition value=\"${v}\" ").append(conditions[i]).append("/></step>");
		assertEquals("success", run(body.toString()));
		// Only the six steps whose condition held ran; the steps whose condition failed were
		// skipped without ending the transaction.
		assertEquals("null,success,success,success,success,success,success", context.getValue("ran"));
	}

	@Test
	public void resultsEndGoAheadAndFallBack() {
		// goAhead past the last step ends with the result; an unconfigured failure ends the transaction.
		assertEquals("x", run("<step id=\"a\" " + CODE + "><param name=\"answer\" value=\"x\"/><result name=\"x\" goAhead=\"true\"/></step>"));
		// "oops" has no result element, so it ends the transaction as its result and step b never
		// sets z.
		assertEquals("oops", run("<step id=\"a\" " + CODE + "><param name=\"answer\" value=\"oops\"/></step><step id=\"b\" value=\"1\" field=\"z\"/>"));
		assertNull(context.getFieldValue("z"));
		// A global result maps the step's "cancel" answer to the end result "cancelled".
		assertEquals("cancelled", run("<global><result name=\"cancel\" end=\"cancelled\"/></global>"
				+ "<step id=\"a\" " + CODE + "><param name=\"answer\" value=\"cancel\"/></step>"));
		try {
			// A goto to an unknown step throws while the looper runs, so the exception comes out
			// of run.
			run("<step id=\"a\" " + CODE + "><param name=\"answer\" value=\"x\"/><result name=\"x\" goto=\"nowhere\"/></step>");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("################## step is not found : nowhere", e.getMessage());
		}
	}

	@Test
	public void interceptorsStopAtTheFirstRefusal() {
		String interceptor = "<interceptor class=\"com.landicorp.android.finance.transaction.TransactionTest$Interceptor\"/>";
		// The step has a "stop" param, so the first interceptor on result x refuses and the second
		// never runs: one "+".
		run("<step id=\"a\" " + CODE + "><param name=\"answer\" value=\"x\"/><param name=\"stop\" value=\"1\"/>"
				+ "<result name=\"x\" end=\"e\">" + interceptor + interceptor + "</result></step>");
		assertEquals("null+", context.getValue("intercepted"));
		context = app.createTransactionContext(activity, activity);
		// Without "stop" both interceptors on the step pass, giving two "+" on a fresh context.
		run("<step id=\"a\" " + CODE + "><param name=\"answer\" value=\"success\"/>" + interceptor + interceptor + "</step>");
		assertEquals("null++", context.getValue("intercepted"));
	}

	@Test
	public void parserRefusesForbiddenMixes() {
		// Each body is either missing something that the valid forms elsewhere in this file carry,
		// such as a step id or a target for make, or mixes options that exclude each other, such
		// as goAhead with end.
		String[] bad = {"<step/>", "<step id=\"a\" " + CODE + "><result name=\"x\" goAhead=\"true\" end=\"e\"/></step>",
				"<step id=\"a\" " + CODE + "><result name=\"x\" end=\"e\" goto=\"a\"/></step>",
				"<step id=\"a\" " + CODE + "><result name=\"x\"/></step>", "<step id=\"a\" name=\"unknown\"/>",
				"<make><data value=\"1\"/></make>", "<step id=\"a\" " + CODE + "><condition value=\"1\"/></step>",
				"<record><data value=\"1\"/></record>", "<record><trigger insert=\"t\" class=\"x\"/></record>",
				"<record><trigger update=\"t\"/></record>", "<reversal/>"};
		for (String body : bad) {
			try {
				parse(body);
				// fail(body) names the body that was wrongly accepted.
				fail(body);
			} catch (ParserException e) {
				// expected
			}
		}
	}

	@Test
	public void screenStepOpensItsActivityWhichFinishesIt() {
		app.executeTransaction(activity, parse("<step id=\"a\" ui=\"ui.AmountScreen\" field=\"4\"/>"), context,
				new Transaction.OnTransactionFinishListener() {
					@Override
					public void onTransactionFinish(String finalResult) {
						result = finalResult;
					}
				});
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The ui attribute is resolved against the app's package name, so "ui.AmountScreen" opens
		// package + ".ui.AmountScreen".
		assertEquals(activity.getPackageName() + ".ui.AmountScreen", intent.getComponent().getClassName());
		assertEquals("1.0", intent.getStringExtra("request_version"));
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The step stays current until a screen finishes it; the screen saves the field first,
		// then finishes.
		app.getTransactionContext().saveFieldValue("1500");
		((AbstractStep) app.getCurrentTransaction().getCurrentStep()).finish(screen, "success");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("success", result);
		assertEquals("1500", context.getFieldValue("4"));
		// The activity that finished the step becomes the context's top activity.
		assertEquals(screen, context.getTopActivity());
	}

	@Test
	public void subTransactionRunsInItsOwnContextAndPassesValuesBack() {
		app.extra.put("child", parse("<step id=\"c\" " + CODE + "><param name=\"answer\" value=\"success\"/></step>"));
		context.setValue("mine", "42");
		// The child runs in its own context: given reaches it, and on return its values come back
		// under the "sub_" prefix, so its "ran" appears as sub_ran and the parent's "ran" stays
		// unset.
		String r = run("<step id=\"a\" transaction=\"child\"><param name=\"SUB_TRANS_CONTEXT_PREFIX\" value=\"sub_\"/>"
				+ "<param name=\"given\" value=\"${mine}\"/></step>"
				+ "<step id=\"b\" transaction=\"missing\"/>");
		// Step b names a transaction that does not exist, and its "transactionNotFound" result
		// ends the run.
		assertEquals("transactionNotFound", r);
		assertEquals("42", context.getValue("sub_given"));
		assertEquals("null,success", context.getValue("sub_ran"));
		assertNull(context.getValue("ran"));
	}

	/** A class trigger: counts its runs in the context. */
	public static class CountTrigger extends RecordTrigger {
		@Override
		public boolean execute(DataManager context) {
			// Appends one "!" per run; returning true reports success.
			context.setValue("triggered", context.getValue("triggered") + "!");
			return true;
		}
	}

	static class Controller extends EMVTransactionController {
		String failed;

		@Override
		protected void handleEMVTransferResult(UIController ui, int r, String msg, Transaction t, TransactionContext c, NextStepInvoker i) {
		}

		@Override
		protected void handleNormalTransferResult(UIController ui, int r, String msg, Transaction t, TransactionContext c, NextStepInvoker i) {
		}

		@Override
		protected void handleReversalTransferResult(UIController ui, int r, String msg, Transaction t, TransactionContext c, NextStepInvoker i) {
		}

		@Override
		protected boolean hasEMVScript(FinanceApplication application) {
			return false;
		}

		@Override
		protected void handleScriptTransferResult(RetryHandler h, UIController ui, int r, String msg, Transaction t, TransactionContext c, NextStepInvoker i) {
		}

		@Override
		protected void onRecordSaveFail(String name, TransactionContext c) {
			// Keeps the name of the record whose save failed, for the test to check.
			failed = name;
		}
	}

	Controller startOffline(String body) {
		Controller controller = new Controller();
		// Sets the current transaction and context directly and starts offline with a null UI;
		// nothing is posted, so no looper drain is needed.
		app.setCurrentTransaction(parse(body));
		app.setTransactionContext(context);
		controller.startOfflineTransaction(app, null);
		return controller;
	}

	@Test
	public void recordsAndTriggersWriteRows() {
		context.setFieldValue("11", "000123");
		// The unnamed record writes trace 000123 with code 05, its update trigger then sets code
		// 00 on that row, its insert trigger adds a "copy" row, and only the CountTrigger without
		// when="fail" runs.
		Controller controller = startOffline("<record><data id=\"trace\" value=\"${field:11}\"/><data id=\"code\" value=\"05\"/>"
				+ "<trigger update=\"trans\" record=\"${field:11}\"><data id=\"code\" value=\"00\"/></trigger>"
				+ "<trigger insert=\"trans\"><data id=\"trace\" value=\"copy\"/></trigger>"
				+ "<trigger class=\"com.landicorp.android.finance.transaction.TransactionTest$CountTrigger\"/>"
				+ "<trigger class=\"com.landicorp.android.finance.transaction.TransactionTest$CountTrigger\" when=\"fail\"/></record>"
				+ "<offlineRecord databaseTable=\"trans\"><data id=\"trace\" value=\"off\"/></offlineRecord>"
				+ "<record name=\"lost\" databaseTable=\"missing\"><data id=\"trace\" value=\"x\"/>"
				+ "<trigger insert=\"missing\"><data id=\"trace\" value=\"y\"/></trigger></record>");
		DatabaseTable trans = app.getDatabaseManager().getTable("trans");
		assertTrue(controller.saveRecord());
		assertEquals("00", trans.findRecordById("000123").get("code"));
		assertNotNull(trans.findRecordById("copy"));
		// One "!" shows that the trigger marked when="fail" did not run on a successful save.
		assertEquals("null!", context.getValue("triggered"));
		assertTrue(controller.saveOfflineRecord());
		assertNotNull(trans.findRecordById("off"));
		// "lost" targets a missing table, so the save fails and onRecordSaveFail receives its
		// name.
		assertFalse(controller.saveRecord("lost"));
		assertEquals("lost", controller.failed);
		// Asking for a record name that is not configured still returns true.
		assertTrue(controller.saveRecord("none"));
		assertFalse(new InsertRecordTrigger() {
			{
				setTableName("missing");
			}
		}.execute(context));
	}

	@Test
	public void codeDescriptionGivesCodeAndText() {
		Controller controller = startOffline("<step id=\"a\" value=\"1\"/>");
		// A known code gives the code followed by its text, and an unknown code gives null.
		assertEquals("05 不予承兑", controller.getDescription("05"));
		assertNull(controller.getDescription("99"));
	}
}
