/*
 * Shows the settings screen for one activated email address, taken from the launching intent. It
 * adds bank-account link or unlink, set-as-principal and delete entries to the screen loaded from
 * the preferences resource. Both back and the toolbar home button return to the email preferences
 * list.
 */
package com.evneto.android.activities;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.evneto.android.Constants;
import com.evneto.android.R;
import com.evneto.android.preference.DeleteEmailPreference;
import com.evneto.android.preference.LinkBankAccountPreference;
import com.evneto.android.preference.SetEmailAsPrincipalPreference;
import com.evneto.android.preference.UnlinkBankAccountPreference;
import com.evneto.android.response.Email;

public class ActivatedEmailPreferenceActivity extends EvnetoPreferenceActivity {

    Email email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.email_activated_preferences);
        // The extra must hold an Email, because the title and every added preference are built
        // from it.
        email = (Email) getExtraSerializable(Constants.EXTRA_EMAIL);
        toolbar.setTitle(email.getEmail());
        PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference("pref_key_activated_screen");
        // An account counts as linked only when both the bank account and its bank are present;
        // otherwise the link entry is offered instead.
        if(email.getBankAccount() != null && email.getBankAccount().getBank() != null){
            preferenceScreen.addPreference(new UnlinkBankAccountPreference(this, email));
        }else{
            preferenceScreen.addPreference(new LinkBankAccountPreference(this, email));
        }

        // These two entries are added after the link or unlink entry, so they appear below it.
        preferenceScreen.addPreference(new SetEmailAsPrincipalPreference(this, email));
        preferenceScreen.addPreference(new DeleteEmailPreference(this, email));
    }

    @Override
    public void onBackPressed() {
        this.goEmailPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed here and returns true; any other item falls through to the parent
        // class.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                ret = true;
                this.goEmailPreferences();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
