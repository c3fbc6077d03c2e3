/*
 * Sign-up form. doMainAction sends first name, last name, email and password to the server, and on
 * success shows a non-cancelable dialog saying an email was sent. Confirming or dismissing that
 * dialog, the home button and back all return to login.
 */
package com.evneto.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evneto.android.R;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;

/**
 * The activity itself serves as the dialog's click and dismiss listener.
 */
public class CreateUserActivity extends EvnetoActivity implements
		DialogInterface.OnDismissListener, DialogInterface.OnClickListener, SingleActionActivity {
	private EditText _firstnameText;
	private EditText _lastNameText;
	private EditText _emailText;
	private EditText _passwordText;

	@Override
	public void onClick(DialogInterface dialog, int id) {
		backToLogin();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		backToLogin();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            	ret = true;
                backToLogin();
                break;
            default:
            	ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_user);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.createUserTitle);
		_firstnameText = (EditText) findViewById(R.id.create_user_firstname);
		_lastNameText = (EditText) findViewById(R.id.create_user_lastname);		
		_emailText = (EditText) findViewById(R.id.create_user_email);		
		_passwordText = (EditText) findViewById(R.id.create_user_password);
		// IME done on the password field is handled by the shared editor listener bound to this
		// activity.
		_passwordText.setOnEditorActionListener(new EvnetoOnEditorActionListener(this, EditorInfo.IME_ACTION_DONE));
	}
		
	@Override
	public void doMainAction(View view) {
		// Field values are sent exactly as typed; no check is made here before the request.
		restClient.createUser(_firstnameText.getText().toString(),
				_lastNameText.getText().toString(),
				_emailText.getText().toString(),
				_passwordText.getText().toString(), new AppRunnable<AppResponse>(this) {

					@Override
					public void doSuccess(AppResponse result) {	
						// The runnable's referenced activity is this one, which is why it can be
						// cast to the listener type below.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getReferencedActivity());
						alertDialogBuilder.setMessage(R.string.createUserEmailSentLabel)
								.setCancelable(false)
								.setPositiveButton(R.string.okLabel,
										(CreateUserActivity) getReferencedActivity());
						AlertDialog alertDialog = alertDialogBuilder.create();
						// setCancelable(false) keeps back from closing the dialog, so OK is the
						// way out of it.
						alertDialog
								.setOnDismissListener((CreateUserActivity) getReferencedActivity());
						alertDialog.show();
					}

				});

	}

	@Override
	public void onBackPressed() {
		backToLogin();		
	}
}
