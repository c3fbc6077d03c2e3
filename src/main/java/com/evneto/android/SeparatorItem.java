/*
 * A divider row in the navigation list: it uses the separator layout, reports View.NO_ID for the
 * icon, title, subtitle and selection views, returns null texts and is never selected.
 */
package com.evneto.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class SeparatorItem implements NavigationItem {

	private int _layoutId = R.layout.navigation_separator_drop_view;

	@Override
	public void fillViewIcon(Context context, ImageView icon) {
		// Hides any icon view it is given, since a separator has none.
		icon.setVisibility(View.GONE);
	}

	@Override
	public String getViewTitle(Context context) {
		return null;
	}

	@Override
	public String getViewSubTitle(Context context) {
		return null;
	}

	@Override
	public int getLayoutId() {
		return _layoutId;
	}

	@Override
	public int getIconViewId() {
		// The separator layout has no such view.
		return View.NO_ID;
	}

	@Override
	public int getTitleViewId() {
		return View.NO_ID;
	}

	@Override
	public int getSubTitleViewId() {
		return View.NO_ID;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public int getSelectedViewId() {
		return View.NO_ID;
	}
}
