/*
 * Models a header row whose title is upper-cased once at construction and shown in the section
 * layout, with an optional associated class returned by getCls.
 */
package com.evneto.android.domain;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evneto.android.NavigationItem;
import com.evneto.android.R;

/**
 * Section header in the navigation list. It has only a title view, so the icon, sub-title and
 * selected ids are all View.NO_ID.
 */
public class SectionItem implements NavigationItem {

    private String _title;
    private Class<?> _cls;
    private int _layoutId = R.layout.navigation_section_drop_view;
    private int _titleViewId = R.id.navigationSectionTitle;

    public SectionItem(Class<?> cls, String title) {
        // toUpperCase uses the default locale, and a null title throws NullPointerException here.
        _title = title.toUpperCase();
        _cls = cls;
    }


    /**
     * Leaves _cls null, so getCls returns null for headers built this way.
     */
    public SectionItem(String title) {
        _title = title.toUpperCase();
    }


    public Class<?> getCls() {
        return _cls;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Stores the title as given, so unlike the constructors it does not upper-case it.
     */
    public void setTitle(String title) {
        _title = title;
    }


    @Override
    public void fillViewIcon(Context context, ImageView iconView) {
        // Hides the view even though getIconViewId reports View.NO_ID, so any icon view a caller
        // passes in is not shown.
        iconView.setVisibility(View.GONE);
    }


    @Override
    public String getViewTitle(Context context) {
        return _title;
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
        return View.NO_ID;
    }

    @Override
    public int getTitleViewId() {
        return _titleViewId;
    }

    @Override
    public int getSubTitleViewId() {
        return View.NO_ID;
    }

    @Override
    public int getSelectedViewId() {
        return View.NO_ID;
    }

    @Override
    public boolean isSelected() {
        return false;
    }
}
