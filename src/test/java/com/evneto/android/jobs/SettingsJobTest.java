/*
 * Walks the settings screen reached from Home's menu: one test covers the version and the stored
 * bank-credentials options, and the other covers the life of a user's emails. The pref helpers
 * find a preference by its title at any depth, click taps it and idles the main looper, and
 * confirm taps one, accepts its dialog and waits for the resulting toast. Each email action ends
 * by starting another screen, so the test reopens the list or an email's screen from the last
 * started intent before its next step.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.widget.EditText;

import com.evneto.android.R;
import com.evneto.android.activities.ActivatedEmailPreferenceActivity;
import com.evneto.android.activities.EmailPreferenceActivity;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.NotActivatedEmailPreferenceActivity;
import com.evneto.android.activities.PrincipalEmailPreferenceActivity;
import com.evneto.android.activities.SettingsActivity;

@Config(shadows = ShadowSyncStatus.class)
@SuppressWarnings("deprecation")
public class SettingsJobTest extends JobTest {

	@Test
	public void bankCredentialsAskToStoreAndVersion() throws Exception {
		SettingsActivity settings = openSettings();
		// The version preference shows the app's version as its summary.
		assertEquals("1.0", settings.findPreference("pref_key_evneto_version").getSummary());

		assertTrue(app.shouldAskToStoreCredentials());
		click(settings, settings.findPreference("pref_should_ask_to_store"));
		// Tapping the preference turns off the question about storing credentials.
		assertFalse(app.shouldAskToStoreCredentials());

		// Credentials for bank 1 are stored directly so the erase has something to remove; the map
		// gives each field its values.
		app.storeCredentials(1L, Collections.singletonMap("rut", new String[] { "11.111.111-1" }));
		assertTrue(app.hasStoredCredentials(1L));
		click(settings, pref(settings, R.string.pref_title_erase_credentials));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(app.getString(R.string.credentialsErased));
		// The erase runs only after the dialog is confirmed, and its toast marks the end of the
		// erase.
		assertFalse(app.hasStoredCredentials(1L));
	}

	@Test
	public void emailsLinkUnlinkAddVerifyPrincipalAndDelete() throws Exception {
		SettingsActivity settings = openSettings();
		Preference emails = settings.findPreference("pref_key_emails_preference");
		// The emails preference's title becomes the principal email once loaded, so this wait
		// marks the end of the load.
		waitFor(() -> "ana@ejemplo.cl".equals(String.valueOf(emails.getTitle())));
		click(settings, emails);
		EmailPreferenceActivity list = open(shadowOf(settings).getNextStartedActivity());

		// the principal email: link it to the merchant's account, then unlink it
		PrincipalEmailPreferenceActivity principal = emailScreen(list, "ana@ejemplo.cl");
		click(principal, pref(principal, R.string.linkBankAccount));
		// Item 0 picks the account to link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForToast(app.getString(R.string.emailLinked));
		// Linking starts the email list again, and its principal entry is opened anew before it is
		// unlinked.
		principal = emailScreen(open(waitForStarted(principal)), "ana@ejemplo.cl");
		confirm(principal, R.string.unlinkBankAccount, R.string.emailUnlinked);

		// add one, with a slip first
		list = open(waitForStarted(principal));
		// An effectively final copy for the lambda, because list is reassigned later.
		EmailPreferenceActivity loading = list;
		waitFor(() -> pref(loading, R.string.addEmail) != null);
		click(list, pref(list, R.string.addEmail));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		EditText address = (EditText) add.findViewById(android.R.id.edit);
		// The mask keeps only the input class, so variation flags don't affect the check.
		assertEquals(InputType.TYPE_CLASS_TEXT, address.getInputType() & InputType.TYPE_MASK_CLASS);
		address.setText("ana.pagos");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An address with no @ is refused on the device with the invalid-email toast.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.invalidEmail)));
		address.setText("ana.pagos@ejemplo.cl");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(app.getString(R.string.emailAdded));

		// not verified yet: resend the verification, then follow the mail's link
		NotActivatedEmailPreferenceActivity pending = emailScreen(open(waitForStarted(list)), "ana.pagos@ejemplo.cl");
		confirm(pending, R.string.validateEmailTitle, R.string.validationEmailSent);
		// Index 2 of an outbox entry is its body; the text from its first "http" to the end is
		// taken as the verification link.
		String mail = server.outbox.get(server.outbox.size() - 1)[2];
		// A 200 answer to opening the link shows that the server accepted the verification.
		assertEquals(200, ((HttpURLConnection) new URL(mail.substring(mail.indexOf("http"))).openConnection()).getResponseCode());

		// verified: make it the principal one, and delete the old one
		ActivatedEmailPreferenceActivity active = emailScreen(open(EmailPreferenceActivity.class), "ana.pagos@ejemplo.cl");
		confirm(active, R.string.setAsPrincipal, R.string.emailSetAsPincipal);
		// Setting the principal starts the list again, and from there the old address is opened
		// and deleted.
		active = emailScreen(open(waitForStarted(active)), "ana@ejemplo.cl");
		confirm(active, R.string.deleteEmail, R.string.emailDeleted);
		EmailPreferenceActivity last = open(waitForStarted(active));
		waitFor(() -> pref(last.getPreferenceScreen(), "ana.pagos@ejemplo.cl") != null);
		// Only the new address remains once the list has reloaded.
		assertNull(pref(last.getPreferenceScreen(), "ana@ejemplo.cl"));
	}

	/** Taps a preference of the screen, confirms its dialog and waits for the server's answer. */
	private static void confirm(PreferenceActivity screen, int title, int done) throws Exception {
		click(screen, pref(screen, title));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(screen.getString(done));
	}

	private static Preference pref(PreferenceActivity screen, int title) {
		// Looks up the resource's text anywhere under the screen's root preference group.
		return pref(screen.getPreferenceScreen(), screen.getString(title));
	}

	/** Waits for the list of emails and opens the screen of one of them. */
	private static <T extends Activity> T emailScreen(EmailPreferenceActivity list, String email) throws Exception {
		waitFor(() -> pref(list.getPreferenceScreen(), email) != null);
		click(list, pref(list.getPreferenceScreen(), email));
		// T is whatever screen the entry starts, so each caller names the type it expects; a wrong
		// type fails with a ClassCastException at the caller's assignment.
		return open(shadowOf(list).getNextStartedActivity());
	}

	/** Signs Ana in and opens the settings from Home's menu. */
	private SettingsActivity openSettings() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		HomeActivity home = open(HomeActivity.class);
		shadowOf(home).clickMenuItem(R.id.settings);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		return open(next);
	}

	/** Taps a preference as its screen's list would. */
	private static void click(PreferenceActivity screen, Preference preference) {
		preference.performClick(screen.getPreferenceScreen());
		// Idling lets the handlers the tap posted run before the caller looks for dialogs or
		// started activities.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/** The preference with this title, anywhere in the group. */
	private static Preference pref(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// The title is compared in its string form, so a null title becomes "null" instead of
			// throwing.
			if (title.equals(String.valueOf(p.getTitle()))) return p;
			// A nested group is searched only after its own title fails to match, and the search
			// is repeated to return the match it found.
			if (p instanceof PreferenceGroup && pref((PreferenceGroup) p, title) != null) return pref((PreferenceGroup) p, title);
		}
		// Returns null when nothing in the group has the title.
		return null;
	}
}
