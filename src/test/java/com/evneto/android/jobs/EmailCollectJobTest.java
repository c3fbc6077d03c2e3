/*
 * Tests EmailCollectActivity, the screen that sends a bill by email, from form to server. A bill
 * with an attachment and one destinatary is sent, then found in the server's outbox, in the bills
 * list after a sync, in its detail via the REST client, and in the payee's payments after signing
 * in as her. Other tests cover refusing a bill with no destinatary, activity results that arrive
 * after a rotation, and a resend when there is no external storage. sync calls the sync adapter
 * directly on the test thread with the bundle a fragment supplies.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evneto.android.R;
import com.evneto.android.activities.EmailCollectActivity;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.domain.BillAbstract;
import com.evneto.android.fragments.BillsFragment;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.BillResponse;
import com.evneto.android.fragments.PaymentsFragment;
import com.evneto.android.sync.AuthenticatorService;
import com.evneto.android.sync.EvnetoSyncAdapter;

@Config(shadows = ShadowSyncStatus.class)
public class EmailCollectJobTest extends JobTest {

	@Test
	public void billReachesTheServerTheBillsListAndThePayee() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		HomeActivity home = open(new Intent(app, HomeActivity.class).putExtra("HOME_TAB", 1));
		// A null view opens the bill type chooser; item 0 leads to EmailCollectActivity.
		home.newBill(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		EmailCollectActivity collect = open(shadowOf(home).getNextStartedActivity());

		type(collect, R.id.bill_subject, "Clases de guitarra, año 2025");
		type(collect, R.id.bill_body, "Mes de abril");
		// The click starts a picker; receiveResult answers it with the file's URI.
		collect.findViewById(R.id.uploadBillAttachment).performClick();
		File picked = new File(app.getCacheDir(), "cotización.pdf");
		Files.write(picked.toPath(), "%PDF-1.4".getBytes());
		shadowOf(collect).receiveResult(shadowOf(collect).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		type(collect, R.id.destinataryName, "Carla Rojas");
		type(collect, R.id.destinataryEmail, "carla@ejemplo.cl");
		type(collect, R.id.destinataryAmount, "25000");
		shadowOf(collect).clickMenuItem(R.id.send);
		// The "sending" progress dialog comes first; the bill is created once the confirmation shows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.billCreatedText)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(HomeActivity.class.getName(), waitForStarted(collect).getComponent().getClassName());
		// Each outbox entry is an array whose first element is the recipient address.
		assertEquals("carla@ejemplo.cl", server.outbox.get(0)[0]);

		Bundle bills = BillsFragment.getSyncRefreshTarget();
		// The bills fragment's refresh bundle is aimed at merchant 11 through this extra.
		bills.putLong("SYNC_EXTRAS_TARGET_ID", 11L);
		sync(bills);
		ListView list = (ListView) home.findViewById(R.id.billsList);
		waitFor(() -> list.getAdapter().getCount() > 2);
		BillAbstract bill = (BillAbstract) list.getAdapter().getItem(1);
		assertEquals("Clases de guitarra, año 2025", bill.getSubject());
		BillResponse[] detail = new BillResponse[1];
		// The result goes into a one-element array, because the anonymous class can only capture
		// effectively final locals; waitFor polls it.
		app.getRestClient().getBill(bill.getExternalId(), new AppRunnable<BillResponse>(home) {
			public void doSuccess(BillResponse result) {
				detail[0] = result;
			}
		});
		waitFor(() -> detail[0] != null);
		// The stored name drops the non-ASCII letter: "cotización.pdf" becomes "cotizacin.pdf".
		assertTrue(detail[0].getAttachments().get(0).endsWith("/cotizacin.pdf"));

		signIn("carla@ejemplo.cl", "carla123");
		sync(PaymentsFragment.getSyncRefreshTarget());
		// After Carla's sync, the newest payment listed for her is Ana's bill.
		assertEquals("Clases de guitarra, año 2025", app.getPayments(false, false, 20, 0, null).get(0).getSubject());
	}

	@Test
	public void aBillWithNoDestinataryIsNotSent() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		EmailCollectActivity collect = open(EmailCollectActivity.class);
		type(collect, R.id.bill_subject, "Clases de guitarra");
		shadowOf(collect).clickMenuItem(R.id.send);
		// The bill is refused with a toast, and nothing reaches the outbox.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.billInvalidDataText)));
		assertTrue(server.outbox.isEmpty());
	}

	@Test
	public void aPhotoAndADatePickedAcrossARotationReachTheForm() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		ActivityController<EmailCollectActivity> controller = Robolectric.buildActivity(EmailCollectActivity.class).setup();
		// Both clicks happen before the recreation: one starts the camera, the other opens the
		// date picker fragment.
		controller.get().findViewById(R.id.imageSource).performClick();
		controller.get().findViewById(R.id.bill_expiration_date).performClick();
		EmailCollectActivity collect = controller.recreate().get();
		// The camera answers the recreated screen with an intent that has neither action nor data.
		collect.getSupportFragmentManager().findFragmentById(R.id.billInfoFragment)
				.onActivityResult(100, Activity.RESULT_OK, new Intent());
		// The answer carries no data, so the .jpg name must come from state kept across the
		// recreation; 100 is the photo's request code here, and 101 the attachment's.
		assertTrue(((TextView) collect.findViewById(R.id.billPictureFile)).getText().toString().endsWith(".jpg"));
		((DatePickerDialog.OnDateSetListener) collect.getSupportFragmentManager().findFragmentByTag("datePicker"))
				.onDateSet(null, 2030, 0, 15);
		// The month argument is zero-based: 2030, 0, 15 shows as "15/1/2030".
		assertEquals("15/1/2030", ((TextView) collect.findViewById(R.id.bill_expiration_date)).getText().toString());
		// A picked attachment that its provider fails to hand over selects nothing.
		Uri unreadable = Uri.parse("content://com.evneto.android.nada/7");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(unreadable, () -> new java.io.InputStream() {
			// Every read throws, which simulates a provider that cannot hand over the content.
			public int read() throws java.io.IOException { throw new java.io.IOException(); } });
		collect.getSupportFragmentManager().findFragmentById(R.id.billInfoFragment)
				.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(unreadable));
		assertEquals(View.GONE, collect.findViewById(R.id.billAttachmentFile).getVisibility());
	}

	@Test
	@Config(shadows = { ShadowSyncStatus.class, BillsJobTest.ShadowNoSharedStorage.class })
	public void aBillRefusedOnceIsSentWithItsWholeAttachmentWithoutSharedStorage() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		EmailCollectActivity collect = open(EmailCollectActivity.class);
		File picked = new File(app.getCacheDir(), "cotización.pdf");
		Files.write(picked.toPath(), "%PDF-1.4".getBytes());
		collect.getSupportFragmentManager().findFragmentById(R.id.billInfoFragment)
				.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		type(collect, R.id.destinataryName, "Carla Rojas");
		type(collect, R.id.destinataryEmail, "carla@ejemplo.cl");
		type(collect, R.id.destinataryAmount, "25000");
		// Sent first without its subject, and refused; then whole, with the attachment as it was.
		shadowOf(collect).clickMenuItem(R.id.send);
		type(collect, R.id.bill_subject, "Clases de guitarra");
		shadowOf(collect).clickMenuItem(R.id.send);
		waitFor(() -> !server.outbox.isEmpty());
		// After the refused first send, the cached copy still holds all 8 bytes of the picked
		// file.
		assertEquals(8, new File(app.getCacheDir(), "cotizacin.pdf").length());
	}

	/** Runs the app's sync adapter as the system's sync manager would for a requested refresh. */
	private void sync(Bundle extras) {
		// onPerformSync runs on the calling thread, so its results are in place when it returns.
		new EvnetoSyncAdapter(app, true).onPerformSync(AuthenticatorService.GetAccount(), extras,
				"com.evneto.android.content", null, new SyncResult());
	}
}
