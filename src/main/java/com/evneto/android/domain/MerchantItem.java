/*
 * Presents a Merchant as a navigation row with a checkbox. The title comes from the merchant's
 * name, the subtitle from its bank details, and the icon from the merchant picture's medium value
 * through AsyncRemoteImageViewLoader. The selected flag is fixed at construction, so a selection
 * change means building a new item.
 */
package com.evneto.android.domain;

import android.content.Context;
import android.widget.ImageView;

import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.NavigationItem;
import com.evneto.android.R;
import com.evneto.android.widgets.LogWrapper;

public class MerchantItem implements NavigationItem {
	private static final String TAG = MerchantItem.class.getName();
    private Merchant _merchant;
    private int _layoutId = R.layout.navigation_display_drop_view;
    private int _iconViewId = R.id.navigationDisplayDropIcon;
    private int _titleViewId = R.id.navigationDisplayDropTitle;
    private int _subTitleViewId = R.id.navigationDisplayDropSubTitle;
    private int _selectedViewId = R.id.navigationDisplayCheckbox;
    private boolean _selected;

    public MerchantItem(Merchant merchant, boolean selected) {
        _merchant = merchant;
        _selected = selected;
    }

    public Merchant getMerchant() {
        return _merchant;
    }

    @Override
    public void fillViewIcon(Context context, ImageView iconView) {
    	LogWrapper.d(TAG, "GETTING IMAGE FOR "+_merchant);
        // Hands the view and the medium picture value to
        // AsyncRemoteImageViewLoader.executeInThreadPool; no drawable is set directly here.
        AsyncRemoteImageViewLoader.executeInThreadPool(iconView, _merchant.getPicture().getMedium());
    }

    @Override
    public String getViewTitle(Context context) {
        return _merchant.getName();
    }

    @Override
    public String getViewSubTitle(Context context) {
        // Only bankName is checked: account "123" with bank name "B" gives "#123 - B", a null
        // bankName gives null, and a null account number prints as "#null - B".
        return _merchant.getBankName() != null ? "#" + _merchant.getBankAccountNumber() + " - " + _merchant.getBankName() : null;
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

    @Override
    public boolean isSelected() {
        return _selected;
    }

}
