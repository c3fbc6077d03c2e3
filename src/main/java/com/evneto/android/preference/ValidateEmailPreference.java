/*
 * Shows a confirm dialog and, when the user taps Send, asks the application object to resend the
 * verification email to the held Email's address, showing a wait indicator until the success
 * callback hides it and shows a toast.
 */
package com.evneto.android.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.DialogPreference;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.Email;

public class ValidateEmailPreference extends DialogPreference {
	
	Email _email;
	
	public ValidateEmailPreference(Context context, Email email) {
	    super(context, null);
	    setTitle(R.string.validateEmailTitle);
	    setDialogMessage(R.string.validateEmailMessage);
	    setPositiveButtonText(R.string.send);
	    setNegativeButtonText(R.string.cancel);
	    setLayoutResource(R.layout.preference);
	    // Preference.setIcon exists only from API 11, so older devices show this item without an
	    // icon.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	setIcon(R.drawable.ic_preference_validate);
	    _email = email;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	  // When the user selects "Send", ask the server to resend the verification email
		super.onDialogClosed(positiveResult);
	  if (positiveResult) {
		// The wait indicator is shown before the request and doSuccess below hides it. The cast of
		// getContext() to Activity requires this preference to be built with an Activity context.
		Evneto.PleaseWait();
		((Evneto)getContext().getApplicationContext()).userResendEmailVerification(_email.getEmail(), new AppRunnable<AppResponse>((Activity) getContext()){

			@Override
			public void doSuccess(AppResponse response) {
				Evneto.hideProgressDialog();
				Evneto.upperToast(R.string.validationEmailSent);			
			}
			
		});
 	  }
	}
}
