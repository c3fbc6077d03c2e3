/*
 * Screens implement this to show a tutorial and to hide it through a view.
 */
package com.evneto.android.activities;

import android.view.View;

public interface EvnetoTutorialScreen {
	
	public void showTutorial();
	
	public void hideTutorial(View view);

}
