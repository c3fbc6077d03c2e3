/*
 * Shows the preference screen for the user's principal email, with the address as its title. It
 * then adds either an unlink or a link bank-account preference, depending on whether that email
 * already has a bank account with a bank. Back and Up both return to the email preferences.
 */
package com.evneto.android.activities;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.evneto.android.Constants;
import com.evneto.android.R;
import com.evneto.android.preference.LinkBankAccountPreference;
import com.evneto.android.preference.UnlinkBankAccountPreference;
import com.evneto.android.response.Email;

@SuppressWarnings("deprecation")
public class PrincipalEmailPreferenceActivity extends EvnetoPreferenceActivity {

    Email _email;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The Email extra is required: without it _email is null and the title call below throws.
        _email = (Email) getExtraSerializable(Constants.EXTRA_EMAIL);
        
        this.addPreferencesFromResource(R.xml.email_principal_preferences);
        toolbar.setTitle(_email.getEmail());
        
        PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference("pref_key_principal_screen");
        
        // Unlinking is offered only when both the account and its bank are present. An account
        // without a bank still gets the link preference.
        if(_email.getBankAccount() != null && _email.getBankAccount().getBank() != null) {
            preferenceScreen.addPreference(new UnlinkBankAccountPreference(this, _email));
        } else {
            preferenceScreen.addPreference(new LinkBankAccountPreference(this, _email));
        }
        
    }

    
    @Override
    public void onBackPressed() {
        goEmailPreferences();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            goEmailPreferences();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
}
