/*
 * Final bill step: shows a reminder checkbox and a send action, and reports the checkbox state to
 * the host activity when send is tapped. onAttach requires the host to implement
 * OnBillDataListener and keeps it as the callback target. onCreate turns on the options menu, so
 * onCreateOptionsMenu and onOptionsItemSelected get called.
 */
package com.evneto.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evneto.android.R;
import com.evneto.android.view.OnBillDataListener;

public class BillConfirmFragment extends EvnetoFragment {

    OnBillDataListener _billDataListener;

    CheckBox _sendBillRemainder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bill_confirm, container, false);

        _sendBillRemainder = (CheckBox) v.findViewById(R.id.sendBillRemainder);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            _billDataListener = (OnBillDataListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the host activity, so a host without the interface
            // fails at attach time rather than on the first send.
            throw new ClassCastException(activity.toString()
                    + " must implement OnBillInfoDataListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds a disabled, always-shown item ahead of send; being disabled, it cannot be selected.
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.empty, 0, R.string.empty).setEnabled(false),
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItemCompat.setShowAsAction(menu.add(0, R.id.send, 0, R.string.send),
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only send is handled here, passing whether the reminder box is checked; every other item
        // goes to the superclass.
        if (item.getItemId() == R.id.send) {
            _billDataListener.onBillConfirm(_sendBillRemainder.isChecked());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
