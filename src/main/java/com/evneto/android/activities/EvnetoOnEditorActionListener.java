/*
 * Runs the activity's main action, with a null view, when the keyboard reports the configured IME
 * action, consuming that event. Any other action returns false.
 */
package com.evneto.android.activities;

import android.view.KeyEvent;
import android.widget.TextView;

public class EvnetoOnEditorActionListener implements TextView.OnEditorActionListener {

	private final SingleActionActivity activity;
    private final int imeActionTarget;

    public EvnetoOnEditorActionListener(SingleActionActivity activity, int imeAction) {
        this.activity = activity;
        this.imeActionTarget = imeAction;
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    	if (actionId == imeActionTarget) {
            activity.doMainAction(null);
            return true;
        }

        return false;
	}
}
