package com.evneto.android;

import android.content.Context;
import android.widget.ImageView;

/**
 * One navigation row: its layout, the ids of the views to fill, and their content. SeparatorItem
 * returns View.NO_ID for views it lacks.
 */
public interface NavigationItem {

	public int getLayoutId();

	public int getSelectedViewId();

	public int getIconViewId();

	public void fillViewIcon(Context context, ImageView icon);

	public int getTitleViewId();

	public String getViewTitle(Context context);

	public int getSubTitleViewId();

	public String getViewSubTitle(Context context);
	
	public boolean isSelected();
}
