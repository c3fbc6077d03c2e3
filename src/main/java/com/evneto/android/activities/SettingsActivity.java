/*
 * Builds the settings screen from an XML resource, fills the email entry with the user's addresses
 * fetched through the REST client, and shows the app's version name. The email entry takes the
 * principal address as its title and lists the other addresses in its summary. Tapping the entry
 * opens EmailPreferenceActivity with the full list.
 */
package com.evneto.android.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import com.evneto.android.Constants;
import com.evneto.android.R;
import com.evneto.android.response.Email;
import com.evneto.android.response.ResultRunnable;
import com.evneto.android.response.UserEmailsResponse;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SettingsActivity extends EvnetoPreferenceActivity {

    List<Email> _emails;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preferences);

        // The field starts null in a new instance, so the emails are requested. A failed request
        // is ignored, and the entry keeps what the XML defines.
        if(_emails != null) {
            addEmailCategory(_emails);
        } else {
            restClient.getUserEmails(new ResultRunnable<UserEmailsResponse>() {

                @Override
                protected void onSuccess(UserEmailsResponse result) {
                    _emails = result.getEmails();
                    addEmailCategory(result.getEmails());
                }

                @Override
                protected void onFailure(Throwable error) {}
            });
        }
        
        Preference preferenceVersion = findPreference("pref_key_evneto_version");
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup throws, the stack trace is printed and the summary keeps its
            // XML value.
            preferenceVersion.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    private void addEmailCategory(List<Email> emails) {
        Preference emailPreference = findPreference("pref_key_emails_preference");
        List<String> emailStrings = new ArrayList<String>();
        for (Email email : emails) {
            // Example: principal A with others B and C gives title A and summary "B, C". With
            // several principals, the last one seen sets the title; with none, the title keeps its
            // XML value.
            if(email.isPrincipal()) {
                emailPreference.setTitle(email.getEmail());
            } else {
                emailStrings.add(email.getEmail());
            }
        }
        emailPreference.setSummary(TextUtils.join(", ", emailStrings));
        Intent intent = new Intent(this, EmailPreferenceActivity.class);
        // The emails are copied into an ArrayList because putParcelableArrayListExtra accepts only
        // that type. The list still includes the principal email.
        ArrayList<Email> pEmails = new ArrayList<Email>();
        pEmails.addAll(emails);
        intent.putParcelableArrayListExtra(Constants.EXTRA_EMAILS, pEmails);
        emailPreference.setIntent(intent);
    }
    
}
