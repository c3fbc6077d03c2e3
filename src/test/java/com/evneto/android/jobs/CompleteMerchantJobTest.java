package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evneto.android.R;
import com.evneto.android.activities.CompleteMerchantActivity;
import com.evneto.android.activities.ExitActivity;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.automaton.Parameters;
import com.evneto.android.fragments.AcceptTermsFragment;
import com.evneto.android.fragments.BankSelectFragment;
import com.evneto.android.fragments.MerchantTypeSelectFragment;

@Config(shadows = ShadowSyncStatus.class)
public class CompleteMerchantJobTest extends JobTest {

	@Test
	public void typeBankVerificationAndTermsTurnCollectingOn() throws Exception {
		signIn("bruno@ejemplo.cl", "bruno123");
		HomeActivity home = open(new Intent(app, HomeActivity.class).putExtra("HOME_TAB", 1));
		ViewGroup complete = (ViewGroup) home.findViewById(R.id.completeMerchantWrapper);
		// Bruno's merchant is incomplete, so Home shows the completion wrapper.
		assertEquals(View.VISIBLE, complete.getVisibility());
		complete.getChildAt(0).performClick();
		CompleteMerchantActivity wizard = open(clearingTask(shadowOf(home).getNextStartedActivity()));

		// step 1: the merchant's type
		waitFor(() -> step(wizard) instanceof MerchantTypeSelectFragment);
		button(wizard, app.getString(R.string.merchantTypeCommercial)).performClick();

		// step 2: the bank, and the verification payment's automaton
		waitFor(() -> step(wizard) instanceof BankSelectFragment);
		Button pay = (Button) wizard.findViewById(R.id.payVerifyButton);
		// The picker gets its listener only once banks are loaded, and pay stays disabled until a
		// bank is picked.
		waitFor(() -> wizard.findViewById(R.id.bankPicker).hasOnClickListeners());
		assertFalse(pay.isEnabled());
		wizard.findViewById(R.id.bankPicker).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(pay.isEnabled());
		pay.performClick();
		waitFor(() -> app.isRunningAutomaton());
		// The automaton's object id is the verification payment's id, which is needed for
		// notifyPre below.
		String paymentId = app.getCurrentAutomaton().getObjectId();

		// the bank page's transfer, as the automaton reports it: the account, then success
		post("app/1.2/notifyPre", "paymentId=" + paymentId + "&username=22.222.222-2&accountNumber=22-000-22222-02");
		// Reporting "succeeded" with empty parameters makes the wizard start ExitActivity.
		app.getCurrentAutomaton().changeAction("succeeded", new Parameters());
		ExitActivity exit = open(waitForStarted(wizard));
		shadowOf(exit).clickMenuItem(R.id.finish);
		CompleteMerchantActivity back = open(clearingTask(waitForStarted(exit)));

		// step 3: the contract, once the server sees the payment conciliated
		waitFor(() -> step(back) instanceof AcceptTermsFragment);
		// Advances the main looper's clock by two seconds so the step's delayed check of the
		// payment can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Button accept = (Button) back.findViewById(R.id.acceptTermsButton);
		waitFor(() -> accept.isEnabled());
		// The identifier shown is the username sent with notifyPre.
		assertEquals("22.222.222-2", text(back.getWindow().getDecorView(), R.id.acceptTermsIdentifier));
		button(back, "Ver contrato").performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(back).getNextStartedActivity().getAction());
		accept.performClick();
		Intent login = waitForStarted(back);
		// Accepting goes through login with forceRefresh, so the merchant is reloaded before Home
		// opens again.
		assertTrue(login.getBooleanExtra("forceRefresh", false));
		Intent homeAgain = waitForStarted(open(login));
		assertEquals(HomeActivity.class.getName(), homeAgain.getComponent().getClassName());
		assertTrue(app.getCurrentMerchant().hasAcceptedTerms());
		assertEquals(View.GONE, open(homeAgain).findViewById(R.id.completeMerchantWrapper).getVisibility());
	}

	@Test
	public void theTermsWaitWhileTheBankHasNotConfirmedTheTransfer() throws Exception {
		// No success is reported here, so the check must show its wait message, keep accept
		// disabled and hide the contract.
		ActivityController<CompleteMerchantActivity> controller = termsStep();
		CompleteMerchantActivity wizard = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> ShadowProgressDialog.getLatestDialog() != null && String.valueOf(shadowOf(
				(ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage()).startsWith("Espera por favor"));
		assertFalse(wizard.findViewById(R.id.acceptTermsButton).isEnabled());
		assertEquals(View.GONE, wizard.findViewById(R.id.contractSection).getVisibility());
		controller.pause().stop();
	}

	@Test
	public void theTermsLeftBeforeTheirFirstCheckDoNotCheckBehindTheScreen() throws Exception {
		ActivityController<CompleteMerchantActivity> controller = termsStep();
		// Stopped before the first check. Three seconds later the latest progress dialog must
		// still show checkVerifyPaymentMessage, so no check ran behind the stopped screen.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(app.getString(R.string.checkVerifyPaymentMessage),
				shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage().toString());
	}

	/** A merchant whose verification transfer the bank has not confirmed, on the wizard's terms step. */
	private ActivityController<CompleteMerchantActivity> termsStep() throws Exception {
		signIn("bruno@ejemplo.cl", "bruno123");
		// Sets merchant 12 to NON_COMMERCIAL and creates its first account at bank 2; the answer
		// carries the verification paymentId.
		post("app/1.2/setMerchantType", "merchant.id=12&type=NON_COMMERCIAL");
		String created = post("app/1.1/createFirstBankAccount", "merchant.id=12&bank.id=2");
		// Keeps the digits after "paymentId": in the JSON body; if the pattern does not match,
		// replaceAll returns the whole body unchanged.
		String paymentId = created.replaceAll(".*\"paymentId\":(\\d+).*", "$1");
		post("app/1.2/notifyPre", "paymentId=" + paymentId + "&username=22.222.222-2&accountNumber=22-000-22222-02");
		// Built directly rather than from Home; the wizard chooses its own step and must reach the
		// terms.
		ActivityController<CompleteMerchantActivity> controller = Robolectric.buildActivity(CompleteMerchantActivity.class).setup();
		waitFor(() -> step(controller.get()) instanceof AcceptTermsFragment);
		return controller;
	}

	/** A call to the stand-in in the signed-in user's name; answers its body. */
	private String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.setRequestProperty("appToken", app.getAppToken());
		// The form is written and the stream closed before the response is read.
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Passing the body as the message shows what came back when a call fails.
		assertTrue(body, body.contains("\"success\":true"));
		return body;
	}

	/** The system clears the task only for an intent that also asks for a new one. */
	private static Intent clearingTask(Intent intent) {
		int both = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking with both flags and comparing fails if either flag is missing.
		assertEquals(both, intent.getFlags() & both);
		return intent;
	}

	private static Fragment step(CompleteMerchantActivity wizard) {
		return wizard.getSupportFragmentManager().findFragmentById(R.id.completeMerchantFragmentContainer);
	}

	/** The view of the current step that shows this text (the step's buttons have no ids). */
	private static View button(CompleteMerchantActivity wizard, String text) {
		View found = withText(step(wizard).getView(), text);
		assertTrue("no button " + text, found != null);
		return found;
	}

	private static View withText(View v, String text) {
		// Depth-first; returns the first view in traversal order whose text matches exactly, or
		// null. The loop's instanceof check stops at views that are not groups.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
