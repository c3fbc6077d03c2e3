/*
 * Wraps a resolved package-manager entry as a navigation row, showing a caller-supplied label and
 * drawable in the application layout. Only the icon and title views are used: the subtitle is null
 * and the subtitle and selected view ids are 0.
 */
package com.evneto.android.domain;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.evneto.android.NavigationItem;
import com.evneto.android.R;

public class ApplicationItem implements NavigationItem {
	private static final String TAG=ApplicationItem.class.getName();
    private ResolveInfo resolveInfo;
    private String name;
    private Drawable icon;
    private int _layoutId = R.layout.navigation_application_view;
    private int _iconViewId = R.id.navigationDisplayDropIcon;
    private int _titleViewId = R.id.navigationDisplayDropTitle;

    public ApplicationItem(ResolveInfo resolveInfo, String title, Drawable icon) {
        this.resolveInfo = resolveInfo;
        this.name = title;
        this.icon = icon;
    }

    @Override
    public void fillViewIcon(Context context, ImageView iconView) {
        // The drawable is applied as given with no visibility change; a null icon just clears the
        // image.
        iconView.setImageDrawable(icon);
    }


    @Override
    public String getViewTitle(Context context) {
        return name;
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
        return _iconViewId;
    }

    @Override
    public int getTitleViewId() {
        return _titleViewId;
    }

    @Override
    public int getSubTitleViewId() {
        // Returns 0 here and in getSelectedViewId, not View.NO_ID as ActivityItem and SectionItem
        // do.
        return 0;
    }

    @Override
    public int getSelectedViewId() {
        return 0;
    }

    @Override
    public boolean isSelected() {
        return false;
    }


    /**
     * Exposes the stored ResolveInfo unchanged so callers can tell which entry this row stands
     * for.
     */
    public ResolveInfo getResolveInfo() {
        return this.resolveInfo;
    }
}
