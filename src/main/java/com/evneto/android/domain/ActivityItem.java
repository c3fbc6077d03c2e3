/*
 * Describes one navigation entry tied to a class, with a title, subtitle and drawable resource id
 * fixed at construction. The NavigationItem getters hand out layout and child view ids from the
 * drop-view layout, and fillViewIcon loads the drawable into the supplied ImageView, hiding that
 * view when loading fails.
 */
package com.evneto.android.domain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.evneto.android.NavigationItem;
import com.evneto.android.R;
import com.evneto.android.widgets.LogWrapper;

public class ActivityItem implements NavigationItem {

    private String _title;
    private String _subtitle;
    private int _iconId;
    private Class<?> _cls;
    /**
     * The layout and child view ids have no setters, so every instance renders with the same
     * drop-view layout and child ids.
     */
    private int _layoutId = R.layout.navigation_display_drop_view;
    private int _iconViewId = R.id.navigationDisplayDropIcon;
    private int _titleViewId = R.id.navigationDisplayDropTitle;
    private int _subTitleViewId = R.id.navigationDisplayDropSubTitle;

    public ActivityItem(Class<?> cls, String title, String subtitle, int iconId) {
        _cls = cls;
        _title = title;
        _subtitle = subtitle;
        _iconId = iconId;
    }

    public Class<?> getCls() {
        return _cls;
    }

    @Override
    public void fillViewIcon(Context context, ImageView iconView) {
        Drawable icon = null;
        try {
            // getDrawable throws for an id with no drawable resource; the catch logs a warning and
            // leaves icon null, so the view is hidden below instead of the call failing.
            icon = context.getResources().getDrawable(_iconId);
        } catch (Exception ex) {
            LogWrapper.w(getClass().getSimpleName(), "Unable to fetch icon resource", ex);
        }

        // Visibility is set explicitly in both branches, so the result never depends on the view's
        // previous state.
        if (icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getViewTitle(Context context) {
        return _title;
    }

    @Override
    public String getViewSubTitle(Context context) {
        return _subtitle;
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

    /**
     * This layout has no selection view.
     */
    @Override
    public int getSelectedViewId() {
        return View.NO_ID;
    }

    @Override
    public boolean isSelected() {
        return false;
    }
}
