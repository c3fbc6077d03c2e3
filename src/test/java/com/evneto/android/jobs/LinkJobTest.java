package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.evneto.android.R;
import com.evneto.android.activities.BrowsableActivity;
import com.evneto.android.activities.LoginActivity;
import com.evneto.android.activities.PosBankSelectActivity;
import com.evneto.android.automaton.Automaton;

/** Job 8: links that the manifest hands to BrowsableActivity, against the server stand-in. */
public class LinkJobTest extends JobTest {

	@Test
	public void paymentLinkLeadsToTheBankChoiceAndALinkToItsAutomatonStartsIt() throws Exception {
		PosBankSelectActivity select = open(waitForStarted(follow("http://127.0.0.1:8765/pos/1002")));
		assertEquals("Cuota del club, marzo", text(select.getWindow().getDecorView(), R.id.paymentSubject));
		// Pressing Next before any bank is picked only shows the bank-choice toast.
		shadowOf(select).clickMenuItem(R.id.next);
		assertEquals(app.getString(R.string.posBankSelectMessage), ShadowToast.getTextOfLatestToast());
		select.findViewById(R.id.bankPicker).performClick();
		// Picks the dialog's first bank, so the next press of Next starts the payment's automaton.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(select).clickMenuItem(R.id.next);
		waitFor(() -> app.isRunningAutomaton());
		final Automaton first = app.getCurrentAutomaton();
		assertEquals("1002", first.getObjectId());

		follow("http://127.0.0.1:8765/pagar/1002");
		waitFor(() -> app.isRunningAutomaton() && app.getCurrentAutomaton().getObjectId() != null);
		// The second link must bring a new automaton instance, not the first one reused.
		assertNotSame(first, app.getCurrentAutomaton());
		assertEquals(Long.valueOf(1), app.getCurrentAutomaton().getBankId());
	}

	@Test
	public void verifiedEmailLinkGoesToSignIn() throws Exception {
		BrowsableActivity browsable = follow("http://127.0.0.1:8765/verified");
		assertEquals(LoginActivity.class.getName(), waitForStarted(browsable).getComponent().getClassName());
		waitForToast(app.getString(R.string.accountVerified));
	}

	@Test
	public void aLinkRoutesOnceAndNotWhileItsScreenIsAway() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/verified"), app, BrowsableActivity.class);
		ActivityController<BrowsableActivity> browsable = Robolectric.buildActivity(BrowsableActivity.class, link).setup();
		// Paused and stopped before the one-second delay ends, the screen starts nothing even
		// after two seconds away.
		browsable.pause().stop(); // left within the second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(browsable.get()).getNextStartedActivity());
		// Brought back to the front, it routes to sign-in after another second.
		browsable.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LoginActivity.class.getName(), waitForStarted(browsable.get()).getComponent().getClassName());
		// Coming back from sign-in must not route the same link a second time.
		browsable.pause().stop().restart().start().resume(); // Back from the sign-in screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(browsable.get()).getNextStartedActivity());
	}

	/** Opens a link as the system does: the activity the manifest resolves it to, 1 s on. */
	private BrowsableActivity follow(String url) throws Exception {
		// The browsable category makes resolution go through the manifest's filter, as a link from
		// a browser would.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
		assertEquals(BrowsableActivity.class.getName(), target.activityInfo.name);
		BrowsableActivity browsable = open(link.setClassName(app, target.activityInfo.name));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return browsable;
	}
}
