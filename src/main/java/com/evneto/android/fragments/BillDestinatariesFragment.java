/*
 * Edits the list of bill recipients as rows in a ListView and hands that list to the bill on save.
 * When the view is created, the list starts with one blank BillDestinatary and is bound to a
 * DestinataryRowAdapter. The add link appends another blank entry and recomputes the list height.
 * When the host is exactly SendPaymentByEmailActivity, the singular title is used and the add link
 * is hidden. onSaveData sets the bill's recipients to _destinataries and reports success.
 */
package com.evneto.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evneto.android.Bill;
import com.evneto.android.BillDestinatary;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.activities.SendPaymentByEmailActivity;
import com.evneto.android.view.OnBillDataListener;
import com.evneto.android.view.OnSaveDataListener;
import com.evneto.android.widgets.DestinataryRowAdapter;

import java.util.ArrayList;
import java.util.List;

public class BillDestinatariesFragment extends EvnetoFragment implements
        OnSaveDataListener {

    OnBillDataListener _billDataListener;

    public BillDestinatariesFragment() {
    }

    TextView _billDestinatariesTitle;

    ListView _destinataryList;

    TextView _addBillDestinatary;

    /**
     * Rebuilt with a single blank entry on each onViewCreated, so a recreated view starts again
     * from one row.
     */
    List<BillDestinatary> _destinataries;

    DestinataryRowAdapter _adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bill_destinataries, container, false);

        _billDestinatariesTitle = (TextView) v.findViewById(R.id.billDestinatariesTitle);
        _destinataryList = (ListView) v.findViewById(R.id.destinataryList);
        _addBillDestinatary = (TextView) v.findViewById(R.id.addBillDestinatary);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This is an exact class match, so a subclass of SendPaymentByEmailActivity takes the
        // multiple-recipient branch with the add link visible.
        if (getActivity().getClass().equals(SendPaymentByEmailActivity.class)) {
            _billDestinatariesTitle.setText(R.string.billDestinataryTitle);
            _addBillDestinatary.setVisibility(View.GONE);
        } else {
            _billDestinatariesTitle.setText(R.string.billDestinatariesTitle);
            _addBillDestinatary.setVisibility(View.VISIBLE);
        }

        _destinataries = new ArrayList<BillDestinatary>();
        _destinataries.add(new BillDestinatary());
        _adapter = new DestinataryRowAdapter(getActivity(), _destinataries);

        _destinataryList.setAdapter(_adapter);

        _addBillDestinatary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _adapter.add(new BillDestinatary());

                // Recomputes the ListView height through Util after each added row, the same step
                // updateDestinatariesView performs.
                Util.setListViewHeightBasedOnChildren(_destinataryList);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Same host check as in BillConfirmFragment: a host lacking OnBillDataListener fails
            // when attached.
            _billDataListener = (OnBillDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBillInfoDataListener");
        }
    }

    /**
     * First notifies the adapter so the rows reflect the current entries, then recomputes the
     * height from those refreshed rows.
     */
    public void updateDestinatariesView() {
        _adapter.notifyDataSetChanged();
        Util.setListViewHeightBasedOnChildren(_destinataryList);
    }

    @Override
    public boolean onSaveData(Bill bill) {
        bill.setDestinataries(_destinataries);
        return true;
    }
}
