/*
 * Navigation entry that pairs an activity class with icon, name and description resources. The
 * name and description are turned into strings through the supplied Context when a view asks for
 * them. The layout and child view ids are fixed to the drop-down row layout for every instance.
 */
package com.evneto.android.activities;

import android.content.Context;
import android.widget.ImageView;

import com.evneto.android.NavigationItem;
import com.evneto.android.R;

public class EvnetoAction implements NavigationItem {
	
	private int _layoutId = R.layout.navigation_display_drop_view;
	private int _iconViewId = R.id.navigationDisplayDropIcon;
	private int _titleViewId = R.id.navigationDisplayDropTitle;
	private int _subTitleViewId = R.id.navigationDisplayDropSubTitle;
	private int _selectedViewId = R.id.navigationDisplayCheckbox;	
	
	int iconResource;
	int nameResource;
	int descriptionResource;
	
	/**
	 * Set once in the constructor and only handed back through getCls.
	 */
	Class cls;
	
	public EvnetoAction( Class cls, int iconResource, int nameResource, int descriptionResource ) {
		super();
		this.cls = cls;
		this.iconResource = iconResource;
		this.nameResource = nameResource;
		this.descriptionResource = descriptionResource;
	}

	

	@Override
	public void fillViewIcon(Context context, ImageView imageView) {
		imageView.setImageResource(iconResource);
	}


	@Override
	public String getViewTitle(Context context) {
		return context.getString(nameResource);
	}

	@Override
	public String getViewSubTitle(Context context) {
		return context.getString(descriptionResource);
	}

	@Override
	public int getLayoutId() {
		return _layoutId;
	}

	@Override
	public int getIconViewId() {
		return _iconViewId;
	}

	@Override
	public int getTitleViewId() {
		return _titleViewId;
	}

	@Override
	public int getSubTitleViewId() {
		return _subTitleViewId;
	}	

	@Override
	public int getSelectedViewId() {
		return _selectedViewId;
	}	
	
	/**
	 * Always false, so this entry never reports itself as selected to whatever fills the checkbox
	 * view.
	 */
	@Override
	public boolean isSelected() {
		return false;
	}



	public Class getCls() {
		return cls;
	}	
	



}
