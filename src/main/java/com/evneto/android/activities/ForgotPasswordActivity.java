/*
 * Lets the user request a password-reset email. The main action sends the trimmed address through
 * the REST client; on success a non-cancelable dialog appears, and both its OK button and its
 * dismissal return to login, as do back and the up button. The email field's send key is wired to
 * EvnetoOnEditorActionListener.
 */
package com.evneto.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evneto.android.R;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;

public class ForgotPasswordActivity extends EvnetoActivity implements DialogInterface.OnDismissListener,
        DialogInterface.OnClickListener, SingleActionActivity {

    private EditText _email;

    @Override
    public void doMainAction(View view) {
        restClient.sendForgotPassword(_email.getText().toString().trim(), new AppRunnable<AppResponse>(this) {

            @Override
            public void doSuccess(AppResponse result) {
                // The runnable holds the activity passed to its constructor; casting it back to
                // ForgotPasswordActivity works because that activity is this one.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getReferencedActivity());

                // set title
                alertDialogBuilder.setTitle(R.string.checkEmailForgotPasswordTitle);

                alertDialogBuilder
                        .setMessage(R.string.checkEmailForgotPasswordLabel)
                        .setCancelable(false)
                        .setPositiveButton(R.string.okLabel,
                                (ForgotPasswordActivity) getReferencedActivity());

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // The dialog cannot be cancelled, so it closes only through the OK button, and
                // both the button and the dismiss callback lead to backToLogin.
                alertDialog.setOnDismissListener((ForgotPasswordActivity) getReferencedActivity());

                // show it
                alertDialog.show();
            }

        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        backToLogin();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        backToLogin();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                backToLogin();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot_password);

        _email = (EditText) findViewById(R.id.emailField);

        getSupportActionBar().setTitle(R.string.forgotPasswordTitle);
        // The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _email.setOnEditorActionListener(new EvnetoOnEditorActionListener(this, EditorInfo.IME_ACTION_SEND));
    }

    @Override
    public void onBackPressed() {
        backToLogin();
    }
}
