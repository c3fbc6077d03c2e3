/*
 * Drives the bills tab of HomeActivity and BillDetailActivity against the test server reached
 * through the inherited JobTest helpers. openTab opens Home on tab 1 and runs the sync the tab
 * requests. It also resets the shared home and list fields, so row and openRow always act on the
 * most recently opened Home. row turns a list entry into the text a screen shows, whether a
 * subject or a placeholder message. openRow clicks an entry and opens the activity that Home
 * starts for it.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.evneto.android.R;
import com.evneto.android.activities.BillDetailActivity;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.PosGenerateCodeActivity;
import com.evneto.android.domain.BillAbstract;
import com.evneto.android.domain.EmptyBillAbstract;
import com.evneto.android.fragments.BillsFragment;
import com.evneto.android.response.Payment;

/** Job 10: the bills tab of the current merchant, and a bill's detail. */
@Config(shadows = ShadowSyncStatus.class)
public class BillsJobTest extends JobTest {

	/**
	 * Reassigned by every openTab call; row and openRow use the latest values.
	 */
	private HomeActivity home;
	private ListView list;

	/** Opens Home on the bills tab and runs the sync that the tab requested. */
	private BillsFragment openTab(Intent homeIntent) throws Exception {
		// HOME_TAB 1 selects the bills tab, so homeTabContainer must hold a BillsFragment or the
		// cast fails.
		home = open(homeIntent.putExtra("HOME_TAB", 1));
		BillsFragment bills = (BillsFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeTabContainer);
		list = (ListView) bills.getView().findViewById(R.id.billsList);
		// The tab asks for a sync when shown; running it fills the list from the server.
		runRequestedSync();
		return bills;
	}

	private String row(int position) {
		BillAbstract b = (BillAbstract) list.getAdapter().getItem(position);
		// EmptyBillAbstract is a placeholder row with a message instead of a subject, so tests can
		// compare it with string resources.
		return b instanceof EmptyBillAbstract ? ((EmptyBillAbstract) b).getEmptyMessage() : b.getSubject();
	}

	private BillDetailActivity openRow(int position) throws Exception {
		// A null view is passed, and the position doubles as the row id.
		list.performItemClick(null, position, position);
		return open(waitForStarted(home));
	}

	private ListView tab(BillDetailActivity detail, int position, int listId) throws Exception {
		ActionBar bar = detail.getSupportActionBar();
		bar.selectTab(bar.getTabAt(position));
		// Idling the main looper runs the work posted by the tab change, so the tab's list exists
		// before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (ListView) detail.findViewById(listId);
	}

	@Test
	public void merchantSwitchAndPosBillDetailWithItsTabsAndNewCode() throws Exception {
		Intent next = signIn("carla@ejemplo.cl", "carla123");
		// Creates a POS bill of 5000 for merchant 14 with transaction id 77; it is listed as
		// "Venta 77".
		call(app.getAppToken(), "app/1.2/posBill", "merchant.id", "14", "amount", "5000", "merchantTransactionId", "77");
		for (int i = 0; i < 31; i++) { // 32 stream entries: more than the stream tab's first page
			call(null, "app/1.2/updatePosPayment", "paymentId", "1005", "bank.id", "3");
		}
		openTab(next);
		assertEquals("Carla Rojas", text(home.getWindow().getDecorView(), R.id.merchantNameTitle));
		// Carla's first merchant has no bills, so row 1 is the noBills placeholder.
		assertEquals(app.getString(R.string.noBills), row(1));

		home.findViewById(R.id.chooseMerchantLink).performClick();
		// Picking the second merchant restarts Home on the bills tab with merchant 14 as current.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		next = shadowOf(home).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("HOME_TAB", 0));
		assertEquals(Long.valueOf(14), app.getCurrentMerchantId());
		openTab(next);
		assertEquals("Taller Carla", text(home.getWindow().getDecorView(), R.id.merchantNameTitle));
		assertEquals("Venta 77", row(1));

		list.performItemClick(null, 1, 1);
		// Built with its own controller rather than open, so the screen can be recreated below.
		ActivityController<BillDetailActivity> screen = Robolectric.buildActivity(BillDetailActivity.class, waitForStarted(home)).setup();
		BillDetailActivity detail = screen.get();
		View root = detail.getWindow().getDecorView();
		waitFor(() -> text(root, R.id.billSubject).equals("Venta 77"));
		assertEquals("$5.000", text(root, R.id.billAmount));
		RoboMenu menu = new RoboMenu(detail);
		// The tab fragment fills a RoboMenu, so the getBillPosCode item can be selected through
		// the activity.
		detail.getSupportFragmentManager().findFragmentById(R.id.billTabContainer).onCreateOptionsMenu(menu, null);
		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.getBillPosCode));
		screen.recreate(); // the screen turns while the code is on its way
		// The code screen must still be started after the recreation, and it must carry payment
		// 1005 from the calls made at the start.
		Intent code = waitForStarted(detail);
		assertEquals(PosGenerateCodeActivity.class.getName(), code.getComponent().getClassName());
		assertEquals("1005", ((Payment) code.getSerializableExtra("EXTRA_PAYMENT")).getPaymentId());
		// After recreate the controller holds a new activity instance; the earlier reference would
		// show stale views.
		detail = screen.get();

		ListView destinataries = tab(detail, 1, R.id.billDestinataryList);
		waitFor(() -> destinataries.getCount() == 1);
		ListView stream = tab(detail, 2, R.id.billStreamList);
		// The stream first shows a page of 30 entries; scrolling to the end loads the other 2, for
		// 32 in all.
		waitFor(() -> stream.getCount() == 30);
		scrollToEnd(stream);
		waitFor(() -> stream.getCount() == 32);
	}

	/** Shared storage unmounted: the system has no external cache directory to give. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ShadowNoSharedStorage extends ShadowContextImpl {
		@Implementation
		protected File getExternalCacheDir() {
			return null;
		}
	}

	@Test
	@Config(shadows = { ShadowSyncStatus.class, ShadowNoSharedStorage.class })
	public void aBillOpensWithoutSharedStorage() throws Exception {
		openTab(signIn("ana@ejemplo.cl", "ana123"));
		View root = openRow(1).getWindow().getDecorView();
		// The bill's subject must still load with no external cache directory.
		waitFor(() -> text(root, R.id.billSubject).equals("Cuota del club, marzo"));
	}

	@Test
	public void searchArchiveAndUnarchiveReachTheServer() throws Exception {
		BillsFragment bills = openTab(signIn("ana@ejemplo.cl", "ana123"));
		assertEquals("Cuota del club, marzo", row(1));
		RoboMenu menu = new RoboMenu(home);
		bills.onCreateOptionsMenu(menu, null);
		SearchView search = (SearchView) menu.getItem(0).getActionView();
		// Passing false does not submit the query, yet the list filters as the text changes.
		search.setQuery("club", false);
		assertEquals("Cuota del club, marzo", row(1));
		// A search that matches nothing shows a row that opens nothing.
		search.setQuery("agua", false);
		assertEquals(app.getString(R.string.noBillsForQuery), row(1));
		list.performItemClick(null, 1, 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Clicking the placeholder row must start nothing.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		// Clearing the query brings the bill back to row 1.
		search.setQuery("", false);

		BillDetailActivity detail = openRow(1);
		shadowOf(detail).clickMenuItem(R.id.archive);
		assertNotNull(shadowOf(detail).getNextStartedActivity());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.billArchived)));
		// Polls the server's bills for merchant 11 from lastInfoDate 0 until the bill reports
		// archived as true.
		waitFor(() -> call(app.getAppToken(), "app/1.2/bills", "merchant.id", "11", "lastInfoDate", "0").contains("\"archived\":true"));
		assertEquals(app.getString(R.string.noBills), row(1));
		bills.onRefresh(); // the swipe
		// Runs the sync that the refresh asked for.
		runRequestedSync();

		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.showArchived));
		// The showArchived filter lists the archived bill again.
		assertEquals("Cuota del club, marzo", row(1));
		detail = openRow(1);
		shadowOf(detail).clickMenuItem(R.id.unarchive);
		waitFor(() -> call(app.getAppToken(), "app/1.2/bills", "merchant.id", "11", "lastInfoDate", "0").contains("\"archived\":false"));
		// After unarchiving, the archived-only view is empty and shows the filter's placeholder.
		assertEquals(app.getString(R.string.noBillsForFilter), row(1));
	}
}
