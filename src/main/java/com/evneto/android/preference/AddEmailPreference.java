/*
 * Preference that asks for a new e-mail address in a dialog and checks its format. On success it
 * sends the address to the server through the application object, then reopens the e-mail settings
 * screen.
 */
package com.evneto.android.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.EmailPreferenceActivity;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;

public class AddEmailPreference extends EditTextPreference
{

	/**
	 * The field gets an e-mail keyboard; the icon is set only from Honeycomb on, where preferences
	 * gained icons.
	 */
	@SuppressWarnings("deprecation")
	public AddEmailPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setTitle(R.string.addEmail);
		this.setDialogTitle(R.string.addEmailDialogTitle);
		this.setLayoutResource(R.layout.preference);
		this.setPositiveButtonText(R.string.saveLabel);
		this.setNegativeButtonText(R.string.cancel);
		EditText editText = getEditText();
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		editText.setHint(R.string.emailHint);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.setIcon(R.drawable.ic_preference_new_email);
		}
	}

	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		// The positive button's listener is replaced after the dialog is shown, so a tap no longer
		// closes the dialog by itself. An invalid address shows a toast and leaves the dialog open
		// for correction, and the dialog closes only after the server accepts the address.
		Button btn = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final String value = getEditText().getText().toString();

				if (!Patterns.EMAIL_ADDRESS.matcher(value).matches())
				{
					Evneto.upperToast(R.string.invalidEmail);
				}
				else
				{
					// The context is cast to Activity, so this preference must live in an
					// activity-based screen.
					Evneto.PleaseWait();
					((Evneto) getContext().getApplicationContext()).userAddEmail(value,
							new AppRunnable<AppResponse>((Activity) getContext())
							{
								@Override
								public void doSuccess(AppResponse result)
								{
									Evneto.hideProgressDialog();
									Evneto.upperToast(R.string.emailAdded);

									getDialog().dismiss();
									Intent intent = new Intent(getContext(), EmailPreferenceActivity.class);
									// CLEAR_TOP brings back the existing e-mail settings screen
									// and clears anything above it, so the list reflects the new
									// address.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getContext().startActivity(intent);
								}

							});
				}
			}
		});
	}
}
