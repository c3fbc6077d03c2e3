/*
 * Shows the activity stream of one bill as an endless list. The bill id arrives through
 * setArguments before the view exists. onViewCreated builds an empty adapter and requests the
 * first page from the REST client. Each later page is appended when the base class detects that
 * the user has scrolled to the bottom of the list. Results come back asynchronously and are
 * applied only while the requesting activity is still available.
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
import com.evneto.android.response.BillStreamResponse;
import com.evneto.android.response.StreamItem;
import com.evneto.android.widgets.BillStreamArrayAdapter;
import com.evneto.android.widgets.LogWrapper;

import java.util.ArrayList;

public class BillStreamTabFragment extends EvnetoEndlessListFragment<StreamItem>
{
    private static final String TAG = BillStreamTabFragment.class.getSimpleName();
    /**
     * Argument key read in setArguments to pick which bill's stream is requested.
     */
    public static final String BILL_ID_KEY = "billId";

    ListView _billStreamList;
    private String _billId;
    private BillStreamArrayAdapter _adapter;

    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        // The bundle must be non-null, since getString is called on it directly; the id is kept
        // for every later fetch.
        _billId = args.getString(BILL_ID_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.bill_tab_stream, container, false);
        // The list has no header views, so the base class computes page offsets directly from the
        // row count.
        _billStreamList = (ListView) rootView.findViewById(R.id.billStreamList);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts empty; it must exist before the first fetch, because the success
        // callback appends to it.
        _adapter = new BillStreamArrayAdapter(getActivity(), new ArrayList<StreamItem>());
        _billStreamList.setAdapter(_adapter);
        // Scroll events are routed to the endless-list base class, as in the destinataries tab.
        _billStreamList.setOnScrollListener(this);
        // The first page always starts at offset 0.
        fetchItems(Constants.ITEMS_TO_FETCH, 0);
    }

    @Override
    protected void fetchItems(int max, final int offset)
    {
        // restClient is set in the base class's onCreate, which the fragment lifecycle runs before
        // onViewCreated triggers the first fetch.
        LogWrapper.d(TAG, "fetching stream max:" + max + " offset:" + offset + " bill:" + _billId);

        // Without an attached activity, no request is sent and no progress indicator is shown.
        if (getActivity() != null)
        {
            getActivity().setProgressBarIndeterminate(true);
            restClient.getBillStream(_billId, max, offset, new AppRunnable<BillStreamResponse>(getActivity())
            {
                @Override
                public void doSuccess(BillStreamResponse result)
                {
                    // The callback runs after the request finishes, so the activity may be gone by
                    // then; a null reference means the items are discarded.
                    EvnetoActivity referencedActivity = (EvnetoActivity) getReferencedActivity();
                    if (referencedActivity != null)
                    {
                        referencedActivity.setProgressBarIndeterminate(false);
                        _adapter.addAll(result.getStream());
                    }
                }
            });
        }
    }
}
