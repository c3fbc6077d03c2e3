/*
 * Shows the recipients of one bill as a paged list. The bill id arrives through setArguments.
 * onViewCreated binds an empty BillDestinataryArrayAdapter, makes this fragment the list's scroll
 * listener and loads the first page. fetchItems asks the server for max recipients starting at
 * offset for that bill and appends each returned page to the adapter.
 */
package com.evneto.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evneto.android.Constants;
import com.evneto.android.R;
import com.evneto.android.activities.EvnetoActivity;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.BillDestinatariesResponse;
import com.evneto.android.response.Destinatary;
import com.evneto.android.widgets.BillDestinataryArrayAdapter;
import com.evneto.android.widgets.LogWrapper;

import java.util.ArrayList;

public class BillDestinatariesTabFragment extends EvnetoEndlessListFragment<Destinatary> {

    /**
     * Bundle key read in setArguments; callers must store the bill id under it as a String.
     */
    public static final String BILL_ID_KEY = "billId";

    private static final String TAG = BillDestinatariesTabFragment.class.getSimpleName();
    ListView _billDestinataryList;

    private String _billId;

    private BillDestinataryArrayAdapter _adapter;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        // The id is read when arguments are set and kept in a field; a null bundle throws here,
        // after the superclass call.
        _billId = bundle.getString(BILL_ID_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bill_tab_destinataries, container, false);

        _billDestinataryList = (ListView) v.findViewById(R.id.billDestinataryList);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts empty; each page returned by fetchItems is appended to it.
        _adapter = new BillDestinataryArrayAdapter(getActivity(), new ArrayList<Destinatary>());

        _billDestinataryList.setAdapter(_adapter);
        _billDestinataryList.setOnScrollListener(this);

        // First page: Constants.ITEMS_TO_FETCH items from offset 0.
        fetchItems(Constants.ITEMS_TO_FETCH, 0);
    }

    @Override
    protected void fetchItems(int max, int offset) {
        LogWrapper.d(TAG, "fetching destinatries max:" + max + " offset:" +
                offset + " bill:" + _billId);
        // Skips the request while no activity is attached, since AppRunnable is built from the
        // activity.
        if (getActivity() != null) {
            restClient.getBillDestinataries(_billId, max, offset,
                    new AppRunnable<BillDestinatariesResponse>(getActivity()) {
                        @Override
                        public void doSuccess(BillDestinatariesResponse result) {
                            // A page can arrive after the activity is gone; the null check drops
                            // it then. Each successful page also sets the progress bar to
                            // non-indeterminate.
                            EvnetoActivity activity = (EvnetoActivity) getReferencedActivity();
                            if (activity != null) {
                                activity.setProgressBarIndeterminate(false);
                                _adapter.addAll(result.getDestinataries());
                            }
                        }
                    }
            );
        }
    }
}
