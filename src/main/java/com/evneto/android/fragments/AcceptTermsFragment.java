/*
 * Polls the payment status while the fragment is started and shows the contract appendix once the
 * payment is conciliated. checkPayment shows a progress dialog and, after a 2-second delay on the
 * Handler, asks restClient for the status. Any other status hands over to startCount, whose Timer
 * counts down and then calls checkPayment again. The two methods keep looping until the status
 * matches or onStop clears both the Handler and the Timer. On success the appendix views are
 * filled from the response and the accept button is enabled.
 */
package com.evneto.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.PaymentStatusResponse;

import java.util.Timer;
import java.util.TimerTask;

public class AcceptTermsFragment extends EvnetoFragment {

    private Button _acceptTermsButton;

    private LinearLayout _contractSection;

    private TextView _acceptTermsDate;

    private TextView _acceptTermsPlace;

    private TextView _acceptTermsName;

    private TextView _acceptTermsIdentifier;

    private TextView _acceptTermsEmail;

    private TextView _acceptTermsBillingSchemeEmail;

    /**
     * Current countdown, or null when none has been started or after onStop; startCount cancels
     * and replaces it.
     */
    private Timer timer;

    /**
     * Handler bound to the looper of the thread that creates the fragment; onStop drops all its
     * pending callbacks with removeCallbacksAndMessages(null).
     */
    private Handler _handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.accept_terms, container, false);

        _contractSection = (LinearLayout) v.findViewById(R.id.contractSection);

        _acceptTermsDate = (TextView) v.findViewById(R.id.acceptTermsDate);
        _acceptTermsPlace = (TextView) v.findViewById(R.id.acceptTermsPlace);
        _acceptTermsName = (TextView) v.findViewById(R.id.acceptTermsName);
        _acceptTermsIdentifier = (TextView) v.findViewById(R.id.acceptTermsIdentifier);
        _acceptTermsEmail = (TextView) v.findViewById(R.id.acceptTermsEmail);
        _acceptTermsBillingSchemeEmail = (TextView) v.findViewById(R.id.acceptTermsBillingSchemeEmail);

        _acceptTermsButton = (Button) v.findViewById(R.id.acceptTermsButton);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling restarts on every start; onStop cancels any running countdown and any pending
        // check, so a fragment brought back to the front checks the payment again from scratch.
        checkPayment();
    }

    @Override
    public void onStop() {
        super.onStop();
        _handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The dialog appears at once, but the request waits 2000 ms; that wait also spaces out each
     * repeated check that startCount triggers.
     */
    public void checkPayment() {
        Evneto.showProgressDialog(getString(R.string.checkVerifyPaymentMessage));

        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restClient.paymentStatus(new AppRunnable<PaymentStatusResponse>(AcceptTermsFragment.this.getActivity()) {
                    @Override
                    public void doSuccess(PaymentStatusResponse result) {
                        // The status is compared without regard to case, and any other status goes
                        // to the countdown. The progress dialog is hidden only on this branch, so
                        // it stays up during the countdown with updated text.
                        if (result.getStatus().equalsIgnoreCase(Evneto.PAYMENT_STATUS_CONCILIATED)) {
                            Evneto.hideProgressDialog();
                            fillAppendixData(result);
                            _acceptTermsButton.setEnabled(true);
                        } else {
                            startCount();
                        }
                    }
                });
            }
        }, 2000);
    }

    /**
     * Cancelling any earlier timer first keeps a single countdown running. The task fires at once
     * and then every 1000 ms on the Timer's own thread.
     */
    public void startCount() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // count is shown first and decremented after the test. The runs show 10, 9, ... 0, and
            // on the run showing 0 the test 0 <= 0 holds. So after 11 ticks, about 10 seconds, the
            // countdown ends.
            int count = 10;

            @Override
            public void run() {
                Evneto.showProgressDialog(getString(R.string.pleaseWaitVerify, count));
                if (count-- <= 0) {
                    // Stops further ticks before handing back to checkPayment, which waits another
                    // 2000 ms before asking the server.
                    timer.cancel();
                    checkPayment();
                }
            }
        }, 0, 1000);
    }

    /**
     * Copies the response fields into the appendix views before making the contract section
     * visible; the billing-scheme view receives the scheme name.
     */
    public void fillAppendixData(PaymentStatusResponse result) {
        _acceptTermsDate.setText(result.getDate());
        _acceptTermsPlace.setText(result.getPlace());
        _acceptTermsName.setText(result.getName());
        _acceptTermsIdentifier.setText(result.getIdentifier());
        _acceptTermsEmail.setText(result.getEmail());
        _acceptTermsBillingSchemeEmail.setText(result.getBillingSchemeName());
        _contractSection.setVisibility(View.VISIBLE);
    }
}
