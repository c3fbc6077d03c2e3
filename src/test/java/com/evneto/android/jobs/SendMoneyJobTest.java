/*
 * Sends money by email from Home's new-payment dialog. sendScreen reaches
 * SendPaymentByEmailActivity, and fill enters a subject, the payee's name and email, and an amount
 * of 12000. One test follows a payee with an account on to bank choice with the Payment built for
 * it, and the other follows a payee without an account to the explanation dialog and back to Home.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evneto.android.R;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.PosBankSelectActivity;
import com.evneto.android.activities.SendPaymentByEmailActivity;
import com.evneto.android.response.Payment;

/** Job 9: send money by email, from Home's new-payment dialog, against the server stand-in. */
@Config(shadows = ShadowSyncStatus.class)
public class SendMoneyJobTest extends JobTest {

	@Test
	public void moneyForAPayeeWithAnAccountGoesOnToTheBankChoice() throws Exception {
		SendPaymentByEmailActivity send = sendScreen();
		fill(send, "", "carla@ejemplo.cl");
		shadowOf(send).clickMenuItem(R.id.send);
		// An empty subject is refused on the device with the invalid-data toast, before any call.
		assertEquals(app.getString(R.string.billInvalidDataText), ShadowToast.getTextOfLatestToast());

		fill(send, "Almuerzo", "carla@ejemplo.cl");
		shadowOf(send).clickMenuItem(R.id.send);
		Intent next = waitForStarted(send);
		assertEquals(PosBankSelectActivity.class.getName(), next.getComponent().getClassName());
		Payment payment = (Payment) next.getSerializableExtra("EXTRA_PAYMENT");
		assertEquals("Carla Rojas", payment.getMerchant().getName());
		// The amount typed as 12000 arrives unchanged in the Payment handed to bank choice.
		assertEquals(Long.valueOf(12000), payment.getAmount());
		// Index 0 of an outbox entry is its recipient, so the first mail the server recorded went
		// to the payee.
		assertEquals("carla@ejemplo.cl", server.outbox.get(0)[0]);
	}

	@Test
	public void moneyForAPayeeWithoutAnAccountIsExplainedAndGoesHome() throws Exception {
		SendPaymentByEmailActivity send = sendScreen();
		fill(send, "Almuerzo", "nadie@ejemplo.cl");
		shadowOf(send).clickMenuItem(R.id.send);
		// A progress dialog shows while the server answers, so the wait passes over it and takes
		// the next alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.destinataryWithNoMerchantAccount), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the explanation starts Home.
		assertEquals(HomeActivity.class.getName(), waitForStarted(send).getComponent().getClassName());
	}

	private SendPaymentByEmailActivity sendScreen() throws Exception {
		HomeActivity home = open(signIn("ana@ejemplo.cl", "ana123"));
		home.newPayment(null);
		// Item 0 of the new-payment dialog opens sending by email.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return open(waitForStarted(home));
	}

	private static void fill(SendPaymentByEmailActivity send, String subject, String email) {
		type(send, R.id.bill_subject, subject);
		type(send, R.id.destinataryName, "Carla");
		type(send, R.id.destinataryEmail, email);
		type(send, R.id.destinataryAmount, "12000");
	}
}
