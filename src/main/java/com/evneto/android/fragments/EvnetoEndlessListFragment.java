/*
 * Base for list fragments that load items in pages as the user scrolls. onScroll asks the subclass
 * for the next page when the last row becomes visible. refreshAdapterItems empties the adapter and
 * reloads from the first page. Subclasses create the adapter and implement fetchItems, which may
 * fill it synchronously or asynchronously.
 */
package com.evneto.android.fragments;

import android.widget.AbsListView;
import android.widget.ListView;

import com.evneto.android.Constants;
import com.evneto.android.widgets.support.ArrayAdapter;

public abstract class EvnetoEndlessListFragment<T> extends EvnetoFragment
                                              implements AbsListView.OnScrollListener
{
    private static final String TAG = EvnetoEndlessListFragment.class.getSimpleName();
    /**
     * totalItemCount at the last scroll-triggered fetch; it stops repeated scroll events for the
     * same count from fetching the same page again.
     */
    protected int _lastOffset = 0;

    /**
     * Subclasses must assign this before refreshAdapterItems is called.
     */
    protected ArrayAdapter<T> _adapter;


    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount)
    {
        // load the next page once the end of the list is reached
        if ((firstVisibleItem + visibleItemCount >= totalItemCount)
                && totalItemCount > 0
                && totalItemCount != _lastOffset
                && totalItemCount >= Constants.ITEMS_TO_FETCH)
        {
            // The trigger needs a non-empty list with at least one full page. With 20 rows and one
            // header, the count is 21, so the fetch asks for offset 20.
            _lastOffset = totalItemCount;
            // Header rows are counted in totalItemCount but are not items of the adapter.
            fetchItems(Constants.ITEMS_TO_FETCH, totalItemCount - ((ListView) view).getHeaderViewsCount());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    public void refreshAdapterItems()
    {
        // Clearing and resetting the offset lets a later scroll to the same row count fetch again.
        _adapter.clear();
        _lastOffset = 0;
        fetchItems(Constants.ITEMS_TO_FETCH, _lastOffset);
    }

    /**
     * Subclasses append up to max items starting at offset to the adapter.
     */
    protected abstract void fetchItems(int max, int offset);
}
