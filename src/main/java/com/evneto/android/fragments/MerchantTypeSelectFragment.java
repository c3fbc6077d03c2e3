package com.evneto.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evneto.android.R;

/**
 * Step one of CompleteMerchantActivity. Its buttons call the activity's setNonCommercial and
 * setCommercial through android:onClick.
 */
public class MerchantTypeSelectFragment extends EvnetoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.merchant_type_select, container, false);
    }
}
