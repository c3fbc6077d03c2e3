/*
 * Final screen after a payment, showing the destination and amount from the current automaton and
 * a title, message and image taken from intent extras. The Finish menu action chooses where to go:
 * in-app payments restart a given activity or go home, while others go to the return URL, to the
 * payment URL plus the app's finish callback, or home. The screen stays on while shown, and the
 * activity finishes itself whenever it stops, so it never stays in the back stack.
 */
package com.evneto.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.automaton.Automaton;

public class ExitActivity extends EvnetoActivity {

    /**
     * Selects which branch of the Finish handler runs.
     */
    private boolean paymentStartedInApp;
    private String returnUrl;
    private TextView messageView;
    private ImageView exitImage;
    private String message;
    private String title;
    private Integer imageResource;
    private TextView contextTitle;
    private TextView contextDestinatary;
    private TextView contextAmount;
    /**
     * Activity class restarted, as a fresh task, when finishing an in-app payment; null falls back
     * to goHome.
     */
    private Class backActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exit);
        contextTitle = (TextView) findViewById(R.id.contextTitle);
        contextDestinatary = (TextView) findViewById(R.id.contextDestinatary);
        contextAmount = (TextView) findViewById(R.id.contextAmount);

        messageView = (TextView) findViewById(R.id.message);
        exitImage = (ImageView) findViewById(R.id.exitImage);

        title = (String) getExtraSerializable(Constants.EXTRA_TITLE);
        paymentStartedInApp = (Boolean) getExtraSerializable(Constants.EXTRA_PAYMENT_STARTED_IN_APP);
        returnUrl = (String) getExtraSerializable(Constants.EXTRA_RETURN_URL);
        message = (String) getExtraSerializable(Constants.EXTRA_MESSAGE);
        backActivity = (Class) getExtraSerializable(Constants.EXTRA_BACK_TO_HOME);
        // A missing image extra becomes 0, which onStart treats as "use the default image".
        imageResource = (Integer) (getExtraSerializable(Constants.EXTRA_IMAGE_RESOURCE) != null ?
                getExtraSerializable(Constants.EXTRA_IMAGE_RESOURCE) : 0);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.logo_white);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Destination and amount come from the app's current automaton, not from the extras.
        Automaton automaton = app.getCurrentAutomaton();

        contextDestinatary.setText(automaton.getDestination());
        contextAmount.setText(Util.formatCurrency(automaton.getAmount()));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without a title extra the generic payment-success title is shown.
        if (title != null) {
            contextTitle.setText(title);
        } else {
            contextTitle.setText(getString(R.string.paymentSucessTitle));
        }

        messageView.setText(message);
        // Any value of 0 or below selects the default transfer-ok image.
        if (imageResource > 0) {
            exitImage.setImageResource(imageResource);
        } else {
            exitImage.setImageResource(R.drawable.ic_transfer_ok);
        }
    }

    @Override
    public void onBackPressed() {
        // Back neither navigates nor finishes; it sends the whole task to the background, and
        // onStop then finishes this activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Finishing on every stop means returning to the app never shows this screen again.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A disabled item placed before Finish, both shown as actions, so the empty item takes the
        // slot beside Finish.
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.empty, 0, R.string.empty).setEnabled(false),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.finish, 0, R.string.finish),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Example: a payment started outside the app with no return URL and finish callback "abc"
        // calls goHome with the paymentUrl string followed by "abc".
        if (item.getItemId() == R.id.finish) {
            if (paymentStartedInApp) {
                if (backActivity != null) {
                    Intent i = new Intent(this, backActivity);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    goHome();
                }
            } else {
                if (returnUrl != null) {
                    goHome(returnUrl);
                } else {
                    if (app.getFinishCallback() != null) {
                        goHome(getString(R.string.paymentUrl) + app.getFinishCallback());
                    } else {
                        goHome();
                    }
                }
            }

        } else {
            return super.onOptionsItemSelected(item);
        }
        // Reached only after the Finish branch, marking the item as handled.
        return true;
    }

}
