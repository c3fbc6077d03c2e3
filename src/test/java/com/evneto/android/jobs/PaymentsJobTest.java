/*
 * Drives the home screen's payments tab end to end. openTab signs a user in, builds HomeActivity,
 * finds the PaymentsFragment and its list, fills one RoboMenu with the fragment's and the
 * activity's items, and runs the sync the tab requested. The tests then read rows through row,
 * pick menu items through select and open a detail screen through openRow, checking what the list,
 * the detail and the server show after archiving, filtering, searching and paging. These helpers
 * share the screen, home, payments, list and menu fields, which are set only once openTab has run,
 * so every test calls openTab first.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.Window;
import android.widget.ListView;

import com.evneto.android.R;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.PaymentDetailActivity;
import com.evneto.android.activities.PosBankSelectActivity;
import com.evneto.android.domain.EmptyPaymentAbstract;
import com.evneto.android.domain.PaymentAbstract;
import com.evneto.android.fragments.PaymentsFragment;
import com.evneto.android.response.Payment;

/** Job 6: the payments tab, filled by the sync adapter, and a payment's detail. */
@Config(shadows = ShadowSyncStatus.class)
public class PaymentsJobTest extends JobTest {

	/**
	 * The controller is kept so a test can recreate the activity partway through a flow, as the
	 * first test does.
	 */
	private ActivityController<HomeActivity> screen;
	private HomeActivity home;
	private PaymentsFragment payments;
	private ListView list;
	private RoboMenu menu;

	/** Signs in, opens the payments tab and runs the sync that the tab requested. */
	private void openTab(String email, String password) throws Exception {
		screen = Robolectric.buildActivity(HomeActivity.class, signIn(email, password)).setup();
		home = screen.get();
		payments = (PaymentsFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeTabContainer);
		list = (ListView) payments.getView().findViewById(R.id.paymentList);
		menu = new RoboMenu(home);
		// The fragment and the activity add their items to the same RoboMenu, so select and
		// menu.getItem can reach items from either.
		payments.onCreateOptionsMenu(menu, null);
		home.onCreateOptionsMenu(menu);
		// The tab asks for a sync when it opens; running it here fills the list before any test
		// reads rows.
		runRequestedSync();
	}

	private void select(int id) {
		// Routes the item through the activity's handler as a tap on the options panel would, so
		// openTab must have built menu first.
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	private String row(int position) {
		// Position 0 is the list's header, so the first payment is row(1). When the adapter
		// returns an EmptyPaymentAbstract, its empty message is returned instead of a subject,
		// which is how tests check the no-payments, no-filter and no-query texts.
		PaymentAbstract p = (PaymentAbstract) list.getAdapter().getItem(position);
		return p instanceof EmptyPaymentAbstract ? ((EmptyPaymentAbstract) p).getEmptyMessage() : p.getSubject();
	}

	private PaymentDetailActivity openRow(int position) throws Exception {
		// The position also serves as the row id; the intent that the click starts is then awaited
		// and its activity opened.
		list.performItemClick(null, position, position);
		return open(waitForStarted(home));
	}

	@Test
	public void syncedPaymentOpensAndIsPaidThroughTheBankChoice() throws Exception {
		openTab("carla@ejemplo.cl", "carla123");
		assertEquals("Carla Rojas", text(home.getWindow().getDecorView(), R.id.userFullName));
		// Two rows are the header and the one synced payment.
		assertEquals(2, list.getCount());
		assertEquals("Cuota del club, marzo", row(1));

		list.performItemClick(null, 1, 1);
		// The detail intent is still awaited through the first activity instance after the
		// recreation.
		screen.recreate(); // the screen turns while the payment is on its way
		PaymentDetailActivity detail = open(waitForStarted(home));
		assertEquals("Almacén Doña Ana", text(detail.getWindow().getDecorView(), R.id.paymentMerchantName));
		assertEquals("$15.000", text(detail.getWindow().getDecorView(), R.id.paymentAmount));
		detail.findViewById(R.id.payPaymentButton).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(PosBankSelectActivity.class.getName(), next.getComponent().getClassName());
		// The payment handed on to bank choice carries the id its row was synced with.
		assertEquals("1002", ((Payment) next.getSerializableExtra("EXTRA_PAYMENT")).getPaymentId());
	}

	@Test
	public void archiveAndUnarchiveReachTheServerAndTheFilters() throws Exception {
		openTab("carla@ejemplo.cl", "carla123");
		PaymentDetailActivity detail = openRow(1);
		shadowOf(detail).clickMenuItem(R.id.archive);
		assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.paymentArchived)));
		// Polls the server's payments call until its answer reports the payment as archived, so
		// the change is known to have reached the server.
		waitFor(() -> call(app.getAppToken(), "app/1.2/payments", "lastInfoDate", "0").contains("\"archived\":true"));
		// Archived, the payment leaves the default view and only the empty row remains at position
		// 1.
		assertEquals(app.getString(R.string.noPayments), row(1));

		select(R.id.refresh);
		// A refresh and its sync come before showArchived, so the archived view is built from the
		// server's new state.
		runRequestedSync();
		select(R.id.showArchived);
		assertEquals("Cuota del club, marzo", row(1));
		detail = openRow(1);
		shadowOf(detail).clickMenuItem(R.id.unarchive);
		waitFor(() -> call(app.getAppToken(), "app/1.2/payments", "lastInfoDate", "0").contains("\"archived\":false"));
		// Once unarchived, the payment no longer matches the archived filter, so that filter's
		// empty message shows.
		assertEquals(app.getString(R.string.noPaymentsForFilter), row(1));
	}

	@Test
	public void notPaidFilterAndSearch() throws Exception {
		// The payment is marked paid on the server before sign-in, so the first sync already has
		// it as paid and the not-paid filter finds nothing.
		call(null, "app/1.2/notifyOk", "paymentId", "1002");
		openTab("carla@ejemplo.cl", "carla123");
		assertEquals("Cuota del club, marzo", row(1));
		select(R.id.showNotPayed);
		assertEquals(app.getString(R.string.noPaymentsForFilter), row(1));
		// Selecting showNotPayed again turns the filter off, which the search below needs in order
		// to find the paid payment.
		select(R.id.showNotPayed);

		// The search view is the first item in the shared menu.
		SearchView search = (SearchView) menu.getItem(0).getActionView();
		search.setQuery("club", false);
		assertEquals("Cuota del club, marzo", row(1));
		// A search that matches nothing shows a row that opens nothing.
		search.setQuery("luz", false);
		assertEquals(app.getString(R.string.noPaymentsForQuery), row(1));
		list.performItemClick(null, 1, 1);
		// Idling the main looper lets any start the click posted be queued before the check that
		// none was.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** 32 payments: two server pages chained by lastInfoDate, two list pages that skip no row behind the header. */
	@Test
	public void manyPaymentsSyncPageByPageAndListWithoutGaps() throws Exception {
		// Signs the merchant user in under a fixed app token, which the billing call below reuses.
		call(null, "app/1.2/login", "username", "ana@ejemplo.cl", "password", "ana123", "appToken", "ana");
		String[] fields = { "merchant.id", "11", "subject", "Rifa", "expiresDate", "31-12-2099" };
		// Each pass appends one userVal pair, so one billing call reaches 31 payers, each value
		// carrying a different number from 1000 to 1030.
		for (int i = 0; i < 31; i++) {
			fields = java.util.Arrays.copyOf(fields, fields.length + 2);
			fields[fields.length - 2] = "userVal";
			fields[fields.length - 1] = "Carla-=-=-=-=-=-carla@ejemplo.cl-=-=-=-=-=-" + (1000 + i);
		}
		call("ana", "app/1.1/emailBill", fields);
		openTab("carla@ejemplo.cl", "carla123");
		// Before any scroll only the first page is loaded: 31 rows are the header and 30 payments.
		assertEquals(31, list.getCount());
		scrollToEnd(list);
		Set<Double> amounts = new HashSet<Double>();
		// Starting at 1 skips the header; the 31 billed payments plus the one already synced make
		// 32, so 32 distinct amounts mean none was skipped or shown twice where the two pages
		// meet.
		for (int i = 1; i < list.getCount(); i++) {
			amounts.add(((PaymentAbstract) list.getAdapter().getItem(i)).getAmount());
		}
		assertEquals(32, amounts.size());
	}
}
