/*
 * Shows a start button that begins merchant setup. A click records in the application object that
 * merchant creation has started, launches CompleteMerchantActivity and finishes the hosting
 * activity.
 */
package com.evneto.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.CompleteMerchantActivity;

public class CreateMerchantFragment
        extends EvnetoFragment
        implements View.OnClickListener {

    /**
     * Set in onCreateView; the listener is attached only once the view has been created.
     */
    private Button _createMerchantStartButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_merchant, container, false);
        _createMerchantStartButton = (Button) rootView.findViewById(R.id.createMerchantStartButton);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The fragment itself handles the click.
        _createMerchantStartButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        ((Evneto) getActivity().getApplication()).setHasStartedMerchant(true);
        // The started flag is stored before launching. Finishing the host afterwards keeps this
        // screen out of the back stack.
        startActivity(new Intent(getActivity(), CompleteMerchantActivity.class));
        getActivity().finish();
    }
}
