/*
 * Preference that confirms removing the bank account link from one e-mail address. On confirmation
 * it asks the server to unlink it, then reopens the e-mail settings screen.
 */
package com.evneto.android.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.Button;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.EmailPreferenceActivity;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.Email;

public class UnlinkBankAccountPreference extends DialogPreference
{

	Email _email;
	@SuppressWarnings("deprecation")
	public UnlinkBankAccountPreference(Context context, Email email)
	{
		super(context, null);
		_email = email;
		setTitle(R.string.unlinkBankAccount);
		setDialogMessage(R.string.unlinkEmailDialogMessage);
		// The summary names the currently linked account number and bank, so this preference needs
		// an e-mail that has a bank account with a bank.
		setSummary(getContext().getString(R.string.currentlyReceiveMoney,
				email.getBankAccount().getNumber(),
				email.getBankAccount().getBank().getName()));
		setPositiveButtonText(R.string.unlink);
		setNegativeButtonText(R.string.cancel);
		setLayoutResource(R.layout.preference);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.setIcon(R.drawable.ic_preference_unlink);
		}
	}

	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		// Replaces the positive button's listener so the dialog stays open while the unlink
		// request runs; it closes only in the success callback, which needs the context to be an
		// Activity.
		Button btn = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
					Evneto.PleaseWait();
					((Evneto) getContext().getApplicationContext()).unassociateEmail(_email.getEmail(),
							new AppRunnable<AppResponse>((Activity) getContext())
							{
								@Override
								public void doSuccess(AppResponse result)
								{
									Evneto.hideProgressDialog();
									Evneto.upperToast(R.string.emailUnlinked);

									getDialog().dismiss();
									// Reopening with CLEAR_TOP refreshes the list so this address
									// shows as unlinked.
									Intent intent = new Intent(getContext(), EmailPreferenceActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getContext().startActivity(intent);
								}

							});
			}
		});
	}
}
