/*
 * List screen base that loads data in pages. When the last item scrolls into view, it asks the
 * subclass for the next page, starting at the current item count.
 */
package com.evneto.android.activities;

import android.widget.AbsListView;

import com.evneto.android.Constants;
import com.evneto.android.widgets.support.ArrayAdapter;

public abstract class EvnetoEndlessListActivity<T> extends EvnetoActivity implements AbsListView.OnScrollListener {

    protected ArrayAdapter<T> _adapter;
    protected int _lastOffset = 0;

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount >= totalItemCount &&
                totalItemCount > 0 &&
                totalItemCount != _lastOffset) {
            _lastOffset = totalItemCount;
            fetchItems(Constants.ITEMS_TO_FETCH, totalItemCount);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    abstract protected void fetchItems(int limit, int offset);

    public void refreshAdapterItems() {
        _adapter.clear();
        // Resetting the offset lets the end check fire again.
        _lastOffset = 0;
        fetchItems(Constants.ITEMS_TO_FETCH, _lastOffset);
    }

}
