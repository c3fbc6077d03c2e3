package com.evneto.android.activities;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.evneto.android.Constants;
import com.evneto.android.R;
import com.evneto.android.preference.DeleteEmailPreference;
import com.evneto.android.preference.ValidateEmailPreference;
import com.evneto.android.response.Email;

/**
 * Screen for one email not yet verified: resend the verification or delete it. The Email comes
 * from the EXTRA_EMAIL extra.
 */
public class NotActivatedEmailPreferenceActivity extends EvnetoPreferenceActivity {

    Email email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.email_not_activated_preferences);
        email = (Email) getExtraSerializable(Constants.EXTRA_EMAIL);
        toolbar.setTitle(email.getEmail());
        PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference("pref_key_not_activated_screen");
        preferenceScreen.addPreference(new ValidateEmailPreference(this, email));
        preferenceScreen.addPreference(new DeleteEmailPreference(this, email));
    }

    @Override
    public void onBackPressed() {
        this.goEmailPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
