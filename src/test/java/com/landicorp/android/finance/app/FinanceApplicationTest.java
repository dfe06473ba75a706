/*
 * Checks FinanceApplication and BaseMenuActivity under Robolectric against the example app's
 * configuration. The first tests look at what the application loaded at start-up, and at how
 * ApplicationConfigLoader treats unknown elements and missing files. The others build menu
 * activities and pass results between them by hand through shadowOf, because the started
 * activities are not run.
 */
package com.landicorp.android.finance.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.step.AbstractStep;
import com.landicorp.android.finance.transaction.util.MapFileOpenHelper;
import com.landicorp.example.AmountActivity;
import com.landicorp.example.MainMenuActivity;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FinanceApplicationTest {
	/**
	 * An empty concrete menu activity, so a test can build several independent menus of one class.
	 */
	public static class SubMenu extends BaseMenuActivity {
	}

	FinanceApplication app() {
		return (FinanceApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void startLoadsTheApplicationXml() {
		FinanceApplication app = app();
		// Known transaction names give new transactions, and an unknown name gives null.
		assertNotNull(app.createTransaction("sale"));
		assertNotNull(app.createTransaction("reversal"));
		assertNull(app.createTransaction("nothing"));
		assertNotNull(app.getDatabaseManager().getTable("approved"));
		assertEquals("承兑或交易成功", app.getCodeDescription("00"));
		// The sale template is loaded, and no void template exists.
		assertTrue(app.getPrinterTemplateManager().getTemplate("sale").startsWith("SALE"));
		assertNull(app.getPrinterTemplateManager().getTemplate("void"));
		assertNotNull(PacketFactory.getDefaultFactory().createPacket("pos"));
		assertEquals("3", app.getSettings().getValue("reversalMaxTimes"));
	}

	@Test
	public void unknownElementsAreSkippedAndAMissingTransactionFileOnlyLogged() {
		// MapFileOpenHelper serves the configuration files from in-memory strings.
		MapFileOpenHelper helper = new MapFileOpenHelper();
		helper.files.put("app.xml", "<Application><Unknown/><TransactionSet><include src=\"gone.xml\"/></TransactionSet>"
				+ "<Description src=\"codes.xml\"/></Application>");
		helper.files.put("codes.xml", "<Description><code name=\"05\">no</code></Description>");
		// The upgrade hook is left empty because this configuration declares no tables.
		ApplicationConfig config = new ApplicationConfigLoader() {
			@Override
			public void onBeforeTableFieldsChanged(DatabaseTable table, UpgradeContext context, List<String> oldFields) {
			}
		}.load(app(), "app.xml", helper);
		// The include of gone.xml fails, so no transaction set is made, yet loading goes on to
		// read the code descriptions.
		assertNull(config.getTransactionSet());
		assertEquals("no", config.getCodeDescriptor().getCodeDescription("05"));
		final String[] result = new String[1];
		// With null arguments and no transaction to run, the listener is still called, with
		// transactionNotFound.
		app().executeTransaction(null, null, null, new Transaction.OnTransactionFinishListener() {
			@Override
			public void onTransactionFinish(String finalResult) {
				result[0] = finalResult;
			}
		});
		assertEquals("transactionNotFound", result[0]);
	}

	@Test
	public void menusGoBackToANamedMenu() {
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		main.openSubMenu(SubMenu.class);
		// openSubMenu starts the submenu for a result, and the test forwards that result by hand
		// later.
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SubMenu.class.getName(), open.intent.getComponent().getClassName());
		SubMenu middle = Robolectric.buildActivity(SubMenu.class).setup().get();
		middle.setMenuName("middle");
		SubMenu sub = Robolectric.buildActivity(SubMenu.class).setup().get();
		// The innermost menu asks to go back to main and finishes at once with a result intent.
		sub.backToMenu("main");
		assertTrue(sub.isFinishing());
		Intent back = shadowOf(sub).getResultIntent();
		middle.openSubMenu(SubMenu.class);
		// middle is not the menu asked for, so on receiving that result it finishes too and passes
		// the result on.
		shadowOf(middle).receiveResult(shadowOf(middle).getNextStartedActivityForResult().intent, shadowOf(sub).getResultCode(), back);
		assertTrue(middle.isFinishing());
		shadowOf(main).receiveResult(open.intent, shadowOf(middle).getResultCode(), shadowOf(middle).getResultIntent());
		// main is the menu named in backToMenu, so the chain stops there.
		assertFalse(main.isFinishing());
	}

	@Test
	public void idleTimeoutIsPassedUpWithItsSourceMenu() {
		SubMenu parent = Robolectric.buildActivity(SubMenu.class).setup().get();
		parent.setMenuName("parent");
		parent.openSubMenu(SubMenu.class);
		Intent open = shadowOf(parent).getNextStartedActivityForResult().intent;
		SubMenu child = Robolectric.buildActivity(SubMenu.class).setup().get();
		child.setMenuName("child");
		child.setTimeout(5);
		// With a five-second timeout the child is still open after 4 seconds and has finished
		// after 6 in total, with result code 0xff00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(child.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(child.isFinishing());
		assertEquals(0xff00, shadowOf(child).getResultCode());
		// The parent finishes on that code and passes it up, reporting the child as srcMenu and
		// itself as menu.
		shadowOf(parent).receiveResult(open, 0xff00, shadowOf(child).getResultIntent());
		assertTrue(parent.isFinishing());
		assertEquals("child", shadowOf(parent).getResultIntent().getStringExtra("srcMenu"));
		assertEquals("parent", shadowOf(parent).getResultIntent().getStringExtra("menu"));
	}

	@Test
	public void cancelKeyFinishesWhenEnabled() {
		SubMenu menu = Robolectric.buildActivity(SubMenu.class).setup().get();
		menu.setCancelEnabled(false);
		// The same key does nothing while cancel is disabled and finishes the menu once cancel is
		// enabled.
		menu.onKeyDown(28, new KeyEvent(KeyEvent.ACTION_DOWN, 28));
		assertFalse(menu.isFinishing());
		menu.setCancelEnabled(true);
		menu.onKeyDown(28, new KeyEvent(KeyEvent.ACTION_DOWN, 28));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void inputIsBlockedWhileATransactionRuns() {
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Clicking the first pager item, the Sale button, starts a transaction, which turns user
		// key input off.
		pager(main).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isUserInputEnabled(BaseMenuActivity.USERINPUT_KEY));
		// The key is consumed while input is blocked, and the next started activity is the
		// transaction's AmountActivity.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));
		assertEquals(AmountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		((AbstractStep) app().getCurrentTransaction().getCurrentStep()).finish(main, "cancel");
		// Once the current step has finished with cancel, idling ends the transaction and key
		// input is enabled again.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app().getCurrentTransaction());
		assertTrue(main.isUserInputEnabled(BaseMenuActivity.USERINPUT_KEY));
	}

	static ViewPager pager(MainMenuActivity main) {
		// The pager is the first child of the activity's content view.
		return (ViewPager) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void menuShowsItsButtonThroughThePagerAdapter() {
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		ViewPager pager = pager(main);
		BaseMenuActivity.MenuPagerAdapter adapter = (BaseMenuActivity.MenuPagerAdapter) pager.getAdapter();
		assertEquals(1, adapter.getCount());
		View sale = pager.getChildAt(0);
		assertEquals("Sale", ((android.widget.Button) sale).getText().toString());
		assertTrue(adapter.isViewFromObject(sale, sale));
		// destroyItem removes the page view from the pager. instantiateItem adds it back and
		// returns an object that isViewFromObject matches to the view.
		adapter.destroyItem(pager, 0, sale);
		assertEquals(0, pager.getChildCount());
		assertTrue(adapter.isViewFromObject(sale, adapter.instantiateItem(pager, 0)));
		assertEquals(1, pager.getChildCount());
	}
}
