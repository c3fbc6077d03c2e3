/*
 * List preference that offers the user's merchants as targets for an e-mail address, keeping only
 * those with a linked bank account and accepted terms. Picking one asks the server to associate
 * the address with that merchant's account and then reopens the e-mail settings screen.
 */
package com.evneto.android.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.EmailPreferenceActivity;
import com.evneto.android.domain.MerchantItem;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.Email;

import java.util.ArrayList;
import java.util.List;

public class LinkBankAccountPreference extends ListPreference
{

	Email _email;
	public LinkBankAccountPreference(Context context, Email email)
	{
		super(context, null);
		_email = email;
		setTitle(R.string.linkBankAccount);
		setDialogTitle(R.string.linkEmailDialogMessage);
		setSummary(R.string.linkBankAccountSummary);
		setNegativeButtonText(R.string.cancel);
		setLayoutResource(R.layout.preference);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.setIcon(R.drawable.ic_preference_link);
		}

		// Entries and values are built as parallel lists, so index n of each describes the same
		// merchant. Merchants failing either check are left out, and if none pass, both lists are
		// empty.
		List<MerchantItem> merchantItems = ((Evneto) getContext().getApplicationContext()).getMerchantItems();
		
		List<CharSequence> entries = new ArrayList<CharSequence>();
		List<CharSequence> values = new ArrayList<CharSequence>();
		for (MerchantItem merchantItem :merchantItems)
		{
			if (merchantItem.getMerchant().isHasBankAccount() && merchantItem.getMerchant().hasAcceptedTerms())
			{
				// The label combines merchant name, account number and bank name through a format
				// string; the stored value is the merchant id as text.
				entries.add(getContext().getString(R.string.merchantEntry, merchantItem.getMerchant().getName(),
								merchantItem.getMerchant().getBankAccountNumber(), merchantItem.getMerchant().getBankName()));
				values.add(merchantItem.getMerchant().getId().toString());
			}
		}
		
		setEntries(entries.toArray(new CharSequence[entries.size()]));
		setEntryValues(values.toArray(new CharSequence[values.size()]));
		

		// newValue is the chosen entry value, the merchant id. Returning true lets the preference
		// store the choice right away, before the server replies.
		setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Evneto.PleaseWait();
				((Evneto) getContext().getApplicationContext()).associateAccount(
						 _email.getEmail(), newValue.toString(),
						new AppRunnable<AppResponse>((Activity) getContext())
						{

							@Override
							public void doSuccess(AppResponse appResponse)
							{
								Evneto.hideProgressDialog();
								Evneto.upperToast(R.string.emailLinked);

								// On success the settings screen is reopened with CLEAR_TOP so it
								// shows the new link.
								Intent intent = new Intent(getContext(), EmailPreferenceActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								getContext().startActivity(intent);
							}
						});
				return true;
			}
		});
	}
}
