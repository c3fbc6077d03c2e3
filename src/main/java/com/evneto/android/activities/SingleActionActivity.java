/*
 * Contract for screens that have one primary action triggered from a view.
 */
package com.evneto.android.activities;

import android.view.View;

public interface SingleActionActivity {
	
	public void doMainAction(View view);
	
}
