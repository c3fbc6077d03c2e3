/*
 * Lists the user's email addresses on a preference screen, grouped as principal, alternative
 * (active) and not-validated entries, and each entry opens a detail activity for that email. The
 * list comes from the intent extra when present; otherwise it is fetched from the server. Either
 * way, addEmailPreferences builds the screen once the list is available. The XML resource must
 * provide the screen keyed pref_key_email_screen and a loading placeholder keyed pref_key_loading.
 * Back and the up button both return to settings through goSettings.
 */
package com.evneto.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.evneto.android.Constants;
import com.evneto.android.R;
import com.evneto.android.preference.AddEmailPreference;
import com.evneto.android.response.Email;
import com.evneto.android.response.ResultRunnable;
import com.evneto.android.response.UserEmailsResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class EmailPreferenceActivity extends EvnetoPreferenceActivity {

	/**
	 * Emails being shown; null until the extra or the server response fills it. Each entry is
	 * later handed to a detail activity as a serializable extra.
	 */
	ArrayList<Email> _emails;

	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null when the caller passed no list, which selects the network path below.
		_emails = (ArrayList<Email>) getExtraSerializable(Constants.EXTRA_EMAILS);
		// Must run before addEmailPreferences, which looks up keys defined in this XML.
		addPreferencesFromResource(R.xml.email_preferences);

		toolbar.setTitle(R.string.pref_emails);

		if (_emails != null) {
			addEmailPreferences();
		} else {
			restClient.getUserEmails(new ResultRunnable<UserEmailsResponse>() {
				@Override
				protected void onSuccess(UserEmailsResponse result) {
					// Copies the response into a fresh ArrayList so the field holds the same type
					// as on the extra path.
					_emails = new ArrayList<Email>();
					_emails.addAll(result.getEmails());
					addEmailPreferences();
				}

				@Override
				protected void onFailure(Throwable error) {
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void addEmailPreferences() {
		PreferenceScreen emailScreen = (PreferenceScreen) findPreference("pref_key_email_screen");
		Preference loadingPreference = findPreference("pref_key_loading");

		// Drops the placeholder now that real entries are about to be added; the method expects to
		// run once, after the list is set.
		emailScreen.removePreference(loadingPreference);

		// All three categories are attached first so entries have a parent; empty alternative or
		// not-validated categories are removed below. The principal category is kept even if no
		// email is principal.
		PreferenceCategory principalEmailCategory = new PreferenceCategory(this, null);
		principalEmailCategory.setTitle(R.string.pref_principal_email);
		emailScreen.addPreference(principalEmailCategory);

		PreferenceCategory alternativeEmailsCategory = new PreferenceCategory(this, null);
		alternativeEmailsCategory.setTitle(R.string.pref_alternative_emails);
		emailScreen.addPreference(alternativeEmailsCategory);

		PreferenceCategory notValidatedEmails = new PreferenceCategory(this, null);
		notValidatedEmails.setTitle(R.string.pref_not_validated_emails);
		emailScreen.addPreference(notValidatedEmails);

		boolean hasAlternative = false;
		boolean hasNotValidated = false;

		// The principal check comes first, so a principal email lands in the principal category
		// even when it is not active; only non-principal emails are split by isActive.
		for (Email email : _emails) {
			if (email.isPrincipal()) {
				addPrincipalEmailPreference(principalEmailCategory, email);
			} else if (email.isActive()) {
				hasAlternative = true;
				addActiveEmailPreference(alternativeEmailsCategory, email);
			} else {
				hasNotValidated = true;
				addNotActiveEmailPreference(notValidatedEmails, email);
			}
		}

		// Example: a list holding only one principal email leaves both flags false, so the screen
		// shows the principal category and the add entry.
		if (!hasAlternative) {
			emailScreen.removePreference(alternativeEmailsCategory);
		}

		if (!hasNotValidated) {
			emailScreen.removePreference(notValidatedEmails);
		}

		// The add-email entry is appended after the categories, so it always ends the screen.
		AddEmailPreference addPreference = new AddEmailPreference(this, null);
		emailScreen.addPreference(addPreference);

	}

	@SuppressLint("NewApi")
	private void addPrincipalEmailPreference(PreferenceCategory emailCategory, Email email) {
		Preference principalEmailPreference = new Preference(this, null);
		principalEmailPreference.setTitle(email.getEmail());
		principalEmailPreference.setLayoutResource(R.layout.preference);

		// setIcon(int) exists only from API 11, so older devices show these entries without an
		// icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			principalEmailPreference.setIcon(R.drawable.ic_preference_principal);
		}

		String summary;

		// Both the account and its bank must be present to format receiveMoney with the account
		// number and bank name; otherwise doesNotReceiveMoney is shown.
		if (email.getBankAccount() != null && email.getBankAccount().getBank() != null) {
			String accountNumber = email.getBankAccount().getNumber();
			String bankName = email.getBankAccount().getBank().getName();
			summary = getString(R.string.receiveMoney, accountNumber, bankName);
		} else {
			summary = getString(R.string.doesNotReceiveMoney);
		}

		principalEmailPreference.setSummary(summary);

		// Tapping the entry starts this intent, passing the email under EXTRA_EMAIL.
		Intent intent = new Intent(this, PrincipalEmailPreferenceActivity.class);
		intent.putExtra(Constants.EXTRA_EMAIL, (Serializable) email);

		principalEmailPreference.setIntent(intent);

		emailCategory.addPreference(principalEmailPreference);
	}

	@SuppressLint("NewApi")
	private void addNotActiveEmailPreference(PreferenceCategory emailCategory, Email email) {
		Preference emailPreference = new Preference(this, null);
		emailPreference.setTitle(email.getEmail());
		emailPreference.setLayoutResource(R.layout.preference);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			emailPreference.setIcon(R.drawable.ic_preference_not_validated);
		}

		Intent intent = new Intent(this, NotActivatedEmailPreferenceActivity.class);
		intent.putExtra(Constants.EXTRA_EMAIL, (Serializable) email);

		emailPreference.setIntent(intent);

		emailCategory.addPreference(emailPreference);
	}

	@SuppressLint("NewApi")
	private void addActiveEmailPreference(PreferenceCategory emailCategory, Email email) {
		Preference emailPreference = new Preference(this, null);
		emailPreference.setTitle(email.getEmail());
		emailPreference.setLayoutResource(R.layout.preference);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			emailPreference.setIcon(R.drawable.ic_preference_alternative);
		}

		String summary;

		if (email.getBankAccount() != null && email.getBankAccount().getBank() != null) {
			String accountNumber = email.getBankAccount().getNumber();
			String bankName = email.getBankAccount().getBank().getName();
			summary = getString(R.string.receiveMoney, accountNumber, bankName);
		} else {
			summary = getString(R.string.doesNotReceiveMoney);
		}

		emailPreference.setSummary(summary);

		Intent intent = new Intent(this, ActivatedEmailPreferenceActivity.class);
		intent.putExtra(Constants.EXTRA_EMAIL, (Serializable) email);

		emailPreference.setIntent(intent);

		emailCategory.addPreference(emailPreference);
	}
	
	@Override
    public void onBackPressed() {
        goSettings();
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			goSettings();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}
}
