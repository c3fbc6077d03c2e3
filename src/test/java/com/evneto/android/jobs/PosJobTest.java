/*
 * Covers paying with a merchant's four-digit code and collecting in person. One side builds a bill
 * in PosCollectActivity and waits in PosGenerateCodeActivity for its code, while the other types
 * that code in PosPaymentActivity, picks a bank in PosBankSelectActivity and waits for the app's
 * payment automaton to run. codeScreen and payWithCode walk these two halves, poll advances the
 * main looper until the code screen's status text changes, and shown reads a view's text from an
 * activity's window. Expiry and the countdown are driven by advancing the main looper's clock and
 * by saving and restoring the code screen's state.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;

import com.evneto.android.R;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.PosBankSelectActivity;
import com.evneto.android.activities.PosCollectActivity;
import com.evneto.android.activities.PosGenerateCodeActivity;
import com.evneto.android.activities.PosPaymentActivity;
import com.evneto.android.activities.WelcomeActivity;

/** Jobs 7 (pay with a code) and 12 (collect in person) against the server stand-in. */
@Config(shadows = ShadowSyncStatus.class)
public class PosJobTest extends JobTest {

	@Test
	public void payWithACodeStartsThePaymentsAutomaton() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		String code = shown(codeScreen(open(PosCollectActivity.class), "5000"), R.id.paymentCode);
		// The code is made while signed in as the merchant, and the session is then dropped so the
		// payer side runs signed out from the welcome screen.
		app.logout();

		WelcomeActivity welcome = open(WelcomeActivity.class);
		welcome.goToPosPayment(null);
		PosPaymentActivity pos = open(waitForStarted(welcome));
		pos.doMainAction(null);
		// With the field empty, the invalid-code toast is already showing when doMainAction
		// returns, before any wait.
		assertEquals(app.getString(R.string.invalidCode), ShadowToast.getTextOfLatestToast());
		// A four-digit code that differs from the live one, so the server answers that it does not
		// exist or has expired.
		type(pos, R.id.paymentCodeField, code.equals("9999") ? "9998" : "9999");
		pos.doMainAction(null);
		waitForToast("El código no existe o ya expiró");

		payWithCode(pos, code, 1);
		// Picker index 1 ends up as bank id 2 on the running automaton.
		assertEquals(Long.valueOf(2), app.getCurrentAutomaton().getBankId());
	}

	@Test
	public void collectInPersonShowsTheCodeUntilThePayerPays() throws Exception {
		HomeActivity home = open(signIn("ana@ejemplo.cl", "ana123").putExtra("HOME_TAB", 1));
		home.newBill(null);
		// Item 1 of the new-bill dialog leads to the in-person collect screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		PosCollectActivity collect = open(waitForStarted(home));
		type(collect, R.id.posBillAmount, "33");
		collect.showTipPercentageDialog(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("10%", shown(collect, R.id.posBillTipPercentage));
		// An amount of 33 with the 10% tip (item 2), but with the tip amount cleared, leaves the
		// form invalid, so next is refused.
		type(collect, R.id.posBillTipAmount, "");
		shadowOf(collect).clickMenuItem(R.id.next);
		assertEquals(app.getString(R.string.posBillInvalidDataText), ShadowToast.getTextOfLatestToast());
		type(collect, R.id.posBillAmount, "1000");
		// Typing an amount recomputes the tip from the chosen percentage: 10% of 1000 is 100.
		assertEquals("100", shown(collect, R.id.posBillTipAmount));
		collect.showTipPercentageDialog(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Item 3 changes the percentage, and a total of 1150 on 1000 means a tip of 150, that is
		// 15%.
		assertEquals("1150", shown(collect, R.id.posBillTotal));

		PosGenerateCodeActivity screen = codeScreen(collect, null);
		String code = shown(screen, R.id.paymentCode);
		assertTrue(code.matches("\\d{4}"));
		assertEquals("Almacén Doña Ana", shown(screen, R.id.merchantNameTitle));

		PosBankSelectActivity select = payWithCode(open(PosPaymentActivity.class), code, 0);
		// The payer sees the bill's total of 1150 formatted with a thousands dot.
		assertTrue(shown(select, R.id.paymentAmount).contains("1.150"));
		poll(screen, R.string.paymentPayingText);
		app.notifyOk();
		// The code screen reports the payment as under way first, and it shows the verified text
		// only after app.notifyOk.
		poll(screen, R.string.paymentVerifiedText);
	}

	@Test
	public void theOtherMerchantAsksForItsTransactionIdAndItsCodeExpires() throws Exception {
		signIn("carla@ejemplo.cl", "carla123");
		PosCollectActivity other = open(PosCollectActivity.class);
		other.findViewById(R.id.merchantInfo).performClick();
		// Item 1 of the merchant dialog picks another of the user's merchants, and a new collect
		// screen is started for it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		PosCollectActivity collect = open(waitForStarted(other));
		type(collect, R.id.posBillAmount, "1000");
		shadowOf(collect).clickMenuItem(R.id.next);
		// This merchant requires an order number, so next is refused until
		// posBillMerchantTransactionId is filled.
		assertEquals("Debes ingresar N° de orden.", ShadowToast.getTextOfLatestToast());
		type(collect, R.id.posBillMerchantTransactionId, "OT-77");
		PosGenerateCodeActivity screen = codeScreen(collect, null);
		assertEquals("Taller Carla", shown(screen, R.id.merchantNameTitle));

		// Regeneration stays disabled while the code is live.
		assertFalse(screen.findViewById(R.id.regeneratePaymentCode).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(115));
		// After 115 seconds of main-looper time the code reads as dashes and the expired text
		// shows.
		assertEquals("----", shown(screen, R.id.paymentCode));
		assertEquals(app.getString(R.string.paymentExpiredCodeText), shown(screen, R.id.paymentCodeText));
		screen.findViewById(R.id.regeneratePaymentCode).performClick();
		// Regenerating asks the server for a new code, which appears once the server answers.
		waitFor(() -> shown(screen, R.id.paymentCode).matches("\\d{4}"));
	}

	@Test
	public void theCodeCountsDownThroughATurnAndATripAway() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		PosCollectActivity collect = open(PosCollectActivity.class);
		type(collect, R.id.posBillAmount, "5000");
		shadowOf(collect).clickMenuItem(R.id.next);
		Intent intent = waitForStarted(collect);
		// turned before the code came: the turned screen asks for one
		Bundle saved = new Bundle();
		Robolectric.buildActivity(PosGenerateCodeActivity.class, intent).create().saveInstanceState(saved);
		// The first instance saves its state before any code has arrived; the second one, set up
		// from that bundle, must fetch a code of its own instead of staying blank.
		ActivityController<PosGenerateCodeActivity> screen = Robolectric.buildActivity(PosGenerateCodeActivity.class, intent).setup(saved);
		waitFor(() -> shown(screen.get(), R.id.paymentCode).length() == 4);
		// away a while: back, it counts down on to its expiry
		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// The screen is stopped for 30 seconds of looper time and then brought back, and the
		// countdown must still run on afterwards.
		screen.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(116));
		assertEquals("----", shown(screen.get(), R.id.paymentCode));
		// After 116 more seconds the code has expired and regeneration is enabled.
		assertTrue(screen.get().findViewById(R.id.regeneratePaymentCode).isEnabled());
		// restored with half its time left: the bar shows the half
		Bundle half = new Bundle();
		half.putCharSequence("paymentCode", "1234");
		// codeTimeout is a wall-clock deadline, so 57.5 seconds from now is half of the 115-second
		// lifetime seen above.
		half.putLong("codeTimeout", System.currentTimeMillis() + 57500);
		PosGenerateCodeActivity restored = Robolectric.buildActivity(PosGenerateCodeActivity.class, intent).setup(half).get();
		int left = ((ProgressBar) restored.findViewById(R.id.codeProgress)).getProgress();
		// For that half the restored bar must read between 100 and 120; the actual value is the
		// failure message.
		assertTrue(String.valueOf(left), left > 100 && left < 120);
	}

	/** Types the amount (if given), goes on, and opens the code screen once its code is shown. */
	private PosGenerateCodeActivity codeScreen(PosCollectActivity collect, String amount) throws Exception {
		// A null amount keeps whatever the caller has already typed.
		if (amount != null) type(collect, R.id.posBillAmount, amount);
		shadowOf(collect).clickMenuItem(R.id.next);
		final PosGenerateCodeActivity screen = open(waitForStarted(collect));
		waitFor(() -> shown(screen, R.id.paymentCode).length() == 4);
		return screen;
	}

	/** Pays with the code as a payer does, choosing a bank, until the payment's automaton runs. */
	private PosBankSelectActivity payWithCode(PosPaymentActivity pos, String code, int bank) throws Exception {
		// bank is an index into the picker's dialog. The method returns only once
		// app.isRunningAutomaton holds, so callers can inspect the automaton.
		type(pos, R.id.paymentCodeField, code);
		pos.doMainAction(null);
		PosBankSelectActivity select = open(waitForStarted(pos));
		select.findViewById(R.id.bankPicker).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(bank);
		shadowOf(select).clickMenuItem(R.id.next);
		waitFor(() -> app.isRunningAutomaton());
		return select;
	}

	/** Lets the code screen poll the payment's status until it shows the text. */
	private void poll(final Activity screen, final int text) throws Exception {
		waitFor(() -> {
			// Each check first advances main-looper time by 100 ms, so the screen's scheduled
			// status polls get to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return app.getString(text).equals(shown(screen, R.id.paymentCodeText));
		});
	}

	private static String shown(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}
}
