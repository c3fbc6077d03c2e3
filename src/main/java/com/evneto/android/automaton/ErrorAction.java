/*
 * Ends an automaton flow by showing ExitActivity with a title, message and image, finishing the
 * current activity and reporting completion to the automaton. The automaton timer is stopped
 * first. When a conciliation request has already been sent and sendCancel is true, the screen
 * change waits until the cancel notification calls back; otherwise it runs at once.
 */
package com.evneto.android.automaton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.ExitActivity;

/**
 * Action that displays an error to the user
 */
public class ErrorAction extends Action {

	private String title;

	private String message;

	/**
	 * Defaults to the error drawable. setImageResource can replace it before doAction runs.
	 */
	private int imageResource = R.drawable.ic_transfer_error;

	/**
	 * Defaults to true, so a cancel is announced unless setSendCancel(false) was called.
	 */
	private boolean sendCancel = true;

	/**
	 * Constructor of ErrorAction
	 * 
	 * @param base
	 */
	public ErrorAction(Context base) {
		super(base);
	}

	public void setSendCancel(boolean sendCancel) {
		this.sendCancel = sendCancel;
	}

	/**
	 * get title
	 * 
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * set title
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * get message
	 * 
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * set message
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void doAction(Parameters params) {
		setParameters(params);
		// The timer is stopped before any UI work, so it cannot fire while the exit screen is
		// opening.
		getAutomaton().stopTimer();
		// Built as a Runnable so that the same steps can run immediately or as the
		// cancel-notification callback.
		Runnable actionCallback = new Runnable() {

			@Override
			public void run() {
				Evneto.hideProgressDialog();
				final Activity currentActivity = getCurrentActivity();
				Intent intent = new Intent(currentActivity,
						ExitActivity.class);
				// A null title falls back to the generic failure string. The message is passed
				// even when it is null.
				if (title != null) {
					intent.putExtra(Constants.EXTRA_TITLE, title);
				} else {
					intent.putExtra(Constants.EXTRA_TITLE, getString(R.string.automatonFailureTitle));
				}
				intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, getAutomaton().isPaymentStartedInApp());
				intent.putExtra(Constants.EXTRA_MESSAGE, message);
				intent.putExtra(Constants.EXTRA_IMAGE_RESOURCE, imageResource);
				if (getAutomaton().getBackActivity() != null) {
					intent.putExtra(Constants.EXTRA_BACK_TO_HOME, getAutomaton()
							.getBackActivity());
				}
				currentActivity.startActivity(intent);
				currentActivity.finish();
				// The automaton is told the action is done only after the exit screen has started.
				getAutomaton().actionDone(ErrorAction.this);
			}
		};
		// Both conditions are required. Without a prior conciliation request there is nothing to
		// cancel.
		if (getEvnetoApplication().isRequestForConciliationSent() && sendCancel) {
			getEvnetoApplication().notifyCancelConciliation(actionCallback);
		} else {
			actionCallback.run();
		}
	}

	public void setImageResource(final int imageResource) {
		this.imageResource = imageResource;
	}

}
