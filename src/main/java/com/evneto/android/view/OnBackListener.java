/*
 * A navigation listener that stores a class and returns false for every selection, so it never
 * consumes the event.
 */
package com.evneto.android.view;

import android.support.v7.app.ActionBar;

public class OnBackListener implements ActionBar.OnNavigationListener {
	Class<?> _cls;

	public OnBackListener(Class<?> cls) {
		super();
		this._cls = cls;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

}
