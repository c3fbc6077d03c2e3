/*
 * Final automaton step for a finished payment: it stops the timer, opens ExitActivity with a
 * title, message and image chosen from the parameters, finishes the current screen and reports the
 * action done.
 */
package com.evneto.android.automaton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.ExitActivity;

public class SuccessAction extends Action {

	public SuccessAction(Context base) {
		super(base);
	}

	@Override
	public void doAction(Parameters params) {
		setParameters(params);
		getAutomaton().stopTimer();
		
		Evneto.hideProgressDialog();
		Activity currentActivity = getCurrentActivity();
		Intent intent = new Intent(currentActivity, ExitActivity.class);
		if (getAutomaton().isPaymentStartedInApp()) {
			intent.putExtra(Constants.EXTRA_MESSAGE, getString(R.string.paymentSamePosSuccessMessage));
		} else {
			intent.putExtra(Constants.EXTRA_MESSAGE, getString(R.string.paymentSuccessMessage));
		}
		intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, getAutomaton().isPaymentStartedInApp());
		
		// Only the exact text true for delayed switches to the delayed title, the warning image
		// and the delayed message, which replaces the message set above; the step's own message
		// takes precedence over the default delayed one.
		if ("true".equals(params.get("delayed"))) {
			intent.putExtra(Constants.EXTRA_TITLE, getString(R.string.paymentSucessDelayedTitle));
			if (params.hasMessage()) {
				intent.putExtra(Constants.EXTRA_MESSAGE, params.getMessage());
			} else {
				intent.putExtra(Constants.EXTRA_MESSAGE, getString(R.string.paymentSuccessDelayedMessage));
			}
			intent.putExtra(Constants.EXTRA_IMAGE_RESOURCE, R.drawable.ic_transfer_warning);
		}
		
		if (getAutomaton().getBackActivity() != null) {
			intent.putExtra(Constants.EXTRA_BACK_TO_HOME, getAutomaton().getBackActivity());
		}
		
		if (getAutomaton().getReturnUrl() != null) {
			intent.putExtra(Constants.EXTRA_RETURN_URL, getAutomaton().getReturnUrl());
		}
		
		// The current activity is finished right after the exit screen is started, which removes
		// it from the back stack.
		currentActivity.startActivity(intent);
		currentActivity.finish();
		
		getAutomaton().actionDone(this);
	}


}
