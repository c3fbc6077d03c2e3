/*
 * Preference that confirms making one e-mail address the principal one. On confirmation it sends
 * that request to the server, then reopens the e-mail settings screen.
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

public class SetEmailAsPrincipalPreference extends DialogPreference
{
	
	Email _email;
	/**
	 * Created in code for a given address; _email is only read when the button is tapped.
	 */
	@SuppressWarnings("deprecation")
	public SetEmailAsPrincipalPreference(Context context, Email email)
	{
		super(context, null);
		setTitle(R.string.setAsPrincipal);
		setDialogMessage(R.string.setEmailAsPrincipalMessage);
		setNegativeButtonText(R.string.cancel);
		setPositiveButtonText(R.string.setEmailAsPrincipalButtonLabel);
		setLayoutResource(R.layout.preference);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.setIcon(R.drawable.ic_preference_principal);
		}
		
		_email = email;
	}

	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		// The positive button gets its own listener after the dialog appears, so the dialog stays
		// up during the request and closes only in the success callback. The context must be an
		// Activity for that callback.
		Button btn = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
					Evneto.PleaseWait();
					((Evneto) getContext().getApplicationContext()).setEmailAsPrincipal(_email.getEmail(),
							new AppRunnable<AppResponse>((Activity) getContext())
							{
								@Override
								public void doSuccess(AppResponse result)
								{
									Evneto.hideProgressDialog();
									Evneto.upperToast(R.string.emailSetAsPincipal);

									getDialog().dismiss();
									// CLEAR_TOP returns to the existing settings screen so it
									// shows the new principal address.
									Intent intent = new Intent(getContext(), EmailPreferenceActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getContext().startActivity(intent);
								}

							});
			}
		});
	}
}
