/*
 * Shows the current merchant's bills in a list whose header holds the merchant's name, bank
 * account text and picture. Bills are read page by page from the application object, filtered by
 * an archived flag and by search text typed into the action bar. A content observer, registered
 * between onResume and onPause, reloads the list whenever bill abstracts in the content provider
 * change. Pull-to-refresh and the refresh menu item instead ask SyncUtils for a server sync of
 * that merchant's bills. Empty results are shown as a single placeholder row, and item clicks
 * ignore that row.
 */
package com.evneto.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.BillDetailActivity;
import com.evneto.android.activities.EmailCollectActivity;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.EvnetoAction;
import com.evneto.android.activities.PosCollectActivity;
import com.evneto.android.domain.BillAbstract;
import com.evneto.android.domain.EmptyBillAbstract;
import com.evneto.android.domain.Merchant;
import com.evneto.android.domain.MerchantItem;
import com.evneto.android.provider.EvnetoContract;
import com.evneto.android.sync.SyncUtils;
import com.evneto.android.widgets.BillArrayAdapter;
import com.evneto.android.widgets.LogWrapper;
import com.evneto.android.widgets.NavigationAdapter;
import com.evneto.android.widgets.StopRefreshingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Its item-click, swipe-refresh and stop-refreshing callbacks are all registered with itself as
 * the listener.
 */
public class BillsFragment extends EvnetoEndlessListFragment<BillAbstract>
                       implements AdapterView.OnItemClickListener, StopRefreshingListener, SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = BillsFragment.class.getSimpleName();

    private LinearLayout merchantInfo;
    private TextView chooseMerchantLink;
    private ImageView merchantImage;
    private TextView merchantNameTitle;
    private TextView merchantBankAccountInfo;
    private View headerView;
    private ListView billList;
    /**
     * Stays null until onViewCreated, so setRefreshCompleted checks it before use.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    private List<EvnetoAction> actions;
    /**
     * Toggled by the checkable archived menu item and passed to every bill query.
     */
    private boolean _archivedFilter = false;
    /**
     * Null means no text filter; the search listener maps empty text to null.
     */
    String subjectQuery;
    /**
     * Created in onViewCreated, which runs before onResume registers it.
     */
    ContentObserver contentObserver;

    public BillsFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.bills_fragment, container, false);

        // Inflated with the container only for layout parameters; it is attached later as a
        // non-selectable list header.
        headerView = inflater.inflate(R.layout.bills_header, container, false);
        merchantImage = (ImageView) headerView.findViewById(R.id.merchantImage);
        merchantNameTitle = (TextView) headerView.findViewById(R.id.merchantNameTitle);
        merchantBankAccountInfo = (TextView) headerView.findViewById(R.id.merchantBankAccountInfo);
        chooseMerchantLink = (TextView) headerView.findViewById(R.id.chooseMerchantLink);
        merchantInfo = (LinearLayout) headerView.findViewById(R.id.merchantInfo);
        billList = (ListView) rootView.findViewById(R.id.billsList);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Both calls read the current merchant from the application, so the activity must already
        // be attached here.
        updateMerchantInfo();
        enableMerchantChooser();

        // Hides the complete-merchant prompt once terms are accepted and shows it otherwise.
        showCompleteMerchant(getEvnetoApplication().getCurrentMerchant().hasAcceptedTerms());

        // Assigns the inherited adapter field; it must be set before refreshAdapterItems, which
        // clears it.
        _adapter = new BillArrayAdapter(getActivity(), new ArrayList<BillAbstract>());

        billList.setOnScrollListener(this);
        billList.setOnItemClickListener(this);

        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                AbsListView.LayoutParams.WRAP_CONTENT));
        // The header is added before setAdapter, which older Android releases require. It is
        // passed as not selectable, yet it still shifts click positions by one.
        billList.addHeaderView(headerView, null, false);
        billList.setAdapter(_adapter);
        // The first page is loaded synchronously from the local data in the application.
        refreshAdapterItems();

        // The Handler is created on the main thread, so onChange, and with it the adapter update,
        // runs on the UI thread.
        contentObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange)
            {
                // Forwards to the two-argument overload so that both callback forms reload the
                // list.
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri)
            {
                refreshAdapterItems();
            }
        };

        // Their order defines the rows of the new-bill dialog; the clicked index is used directly
        // with actions.get.
        actions = new LinkedList<EvnetoAction>();
        actions.add(new EvnetoAction(EmailCollectActivity.class,
                                    R.drawable.ic_action_email,
                                    R.string.emailCollect,
                                    R.string.emailCollectDescription));
        actions.add(new EvnetoAction(PosCollectActivity.class,
                                    R.drawable.ic_action_pos,
                                    R.string.posCollect,
                                    R.string.posCollectDescription));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary_evneto, R.color.secondary_evneto);

    }

    private void showCompleteMerchant(boolean termsAccepted)
    {
        headerView.findViewById(R.id.completeMerchantWrapper).setVisibility(termsAccepted ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Merchants that have not accepted terms get neither search nor the archived filter, only
        // the superclass's items.
        if (!getEvnetoApplication().getCurrentMerchant().hasAcceptedTerms())
        {
            super.onCreateOptionsMenu(menu, inflater);
        }
        else
        {

            // Each time the menu is built, the text filter starts empty.
            subjectQuery = null;
            final SearchView searchView = new SearchView(((ActionBarActivity) getActivity()).getSupportActionBar()
                                                                                      .getThemedContext());
            searchView.setQueryHint(getString(R.string.search));
            searchView.setIconified(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Submitting only collapses the view, because filtering already happened on
                    // each text change.
                    searchView.onActionViewCollapsed();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Every keystroke reloads the list from offset 0. Clearing the text sets the
                    // query back to null, so fetchItems treats it as no query.
                    if (!"".equals(newText))
                    {
                        subjectQuery = newText;
                    }
                    else
                    {
                        subjectQuery = null;
                    }

                    refreshAdapterItems();
                    return true;
                }
            });
            searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
            MenuItem search = menu.add(R.string.search).setIcon(R.drawable.ic_action_search);
            MenuItemCompat.setShowAsAction(search, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            MenuItemCompat.setActionView(search, searchView);
            // Its id is the one that onOptionsItemSelected handles in the showArchived case.
            MenuItem archivedFilter = menu.add(0, R.id.showArchived, 0, R.string.menuItemPayShowArchived)
                                          .setCheckable(true);
            MenuItemCompat.setShowAsAction(archivedFilter, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.newBill:
            showNewBillDialog();
            break;
        case R.id.refresh:
            // The bundle names bill abstracts as the sync target; the current merchant id narrows
            // it to this merchant.
            Bundle refreshTarget = getSyncRefreshTarget();
            refreshTarget.putLong(EvnetoContract.SYNC_EXTRAS_TARGET_ID, getEvnetoApplication().getCurrentMerchantId());
            SyncUtils.TriggerRefresh(refreshTarget, getEvnetoApplication());
            break;
        case R.id.showArchived:
            // The framework does not toggle checkable menu items itself, so the state is flipped
            // here and then read back as the filter.
            item.setChecked(!item.isChecked());
            _archivedFilter = item.isChecked();
            refreshAdapterItems();
            break;
        default:
            // Unknown items fall through to the superclass; every handled case returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public void showNewBillDialog()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        NavigationAdapter<EvnetoAction> adapter = new NavigationAdapter<EvnetoAction>(getActivity(),
                                                                                    actions);
        // The first action starts preselected. Index which selects the activity class from
        // actions.
        adb.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                Intent intent = new Intent(getActivity(), actions.get(which).getCls());
                // CLEAR_TOP lets the target activity, if already in the task, be brought forward
                // with the activities above it closed, instead of adding a duplicate.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                dialogInterface.dismiss();
                startActivity(intent);
            }
        });

        adb.setNegativeButton(getString(R.string.cancel), null);
        adb.show();
    }

    @Override
    public void onResume()
    {
        // notifyForDescendants is true, so a change to any URI under the bill abstract content URI
        // triggers a reload.
        getActivity().getContentResolver().registerContentObserver(EvnetoContract.BillAbstract.CONTENT_URI, true, contentObserver);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Paired with the registration in onResume, so no reloads happen while the fragment is
        // paused.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        super.onPause();
    }

    private void updateMerchantInfo()
    {
        Merchant merchant = getEvnetoApplication().getCurrentMerchant();
        merchantNameTitle.setText(merchant.getName());
        // Picks the message with bank details only when the account number is non-null and
        // non-empty.
        if (merchant.getBankAccountNumber() != null && !"".equals(merchant.getBankAccountNumber()))
        {
            merchantBankAccountInfo.setText(getString(R.string.bankAccountInfoMessage,
                                                      merchant.getBankAccountNumber(),
                                                      merchant.getBankName()));
        }
        else
        {
            merchantBankAccountInfo.setText(getString(R.string.bankAccountInfoEmptyMessage,
                                                      merchant.getBankAccountNumber(),
                                                      merchant.getBankName()));
        }
        LogWrapper.d(TAG, "GETTING IMAGE FOR " + merchant);
        // The picture is fetched in a thread pool and set on the image view later; getPicture must
        // be non-null here.
        AsyncRemoteImageViewLoader.executeInThreadPool(merchantImage, merchant.getPicture().getBig());
    }

    @Override
    protected void fetchItems(int max, int offset)
    {
        // Reads bills synchronously from the application instead of the network, so the adapter is
        // filled before the method returns.
        Evneto evnetoApplication = getEvnetoApplication();
        // getEvnetoApplication() returns null once detached. isAdded() also guards the getString
        // calls below.
        if (evnetoApplication != null && isAdded())
        {
            // Up to max bills from offset, for the current merchant, with the archived flag and
            // optional subject text as filters.
            List<BillAbstract> billAbstracts = evnetoApplication.getBills(_archivedFilter,
                                                                         evnetoApplication.getCurrentMerchantId(),
                                                                         max,
                                                                         offset,
                                                                         subjectQuery);
            // The placeholder appears only for an empty first page. Offset 0 with no bills goes to
            // the else branch. Offset 20 with no bills appends nothing, so no placeholder lands
            // below real rows.
            if (offset > 0 || billAbstracts.size() > 0)
            {
                _adapter.addAll(billAbstracts);
            }
            else if (evnetoApplication == null || evnetoApplication.getCurrentMerchant().hasAcceptedTerms())
            {
                // Message priority: an active search first, then the archived filter, then the
                // plain no-bills text.
                if (subjectQuery != null)
                {
                    _adapter.add(new EmptyBillAbstract(getString(R.string.noBillsForQuery)));
                }
                else if (_archivedFilter)
                {
                    _adapter.add(new EmptyBillAbstract(getString(R.string.noBillsForFilter)));
                }
                else
                {
                    _adapter.add(new EmptyBillAbstract(getString(R.string.noBills)));
                }
            }
            // Redraws the list after the rows have been appended or the placeholder added.
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // the list header occupies position 0
        int calculatedPosition = position - 1;
        // Position 1 maps to adapter index 0. The header at position 0 gives -1 and is ignored.
        if (calculatedPosition >= 0)
        {
            BillAbstract item = _adapter.getItem(calculatedPosition);
            // Placeholder rows carry only a message and open nothing.
            if (!(item instanceof EmptyBillAbstract))
            {
                Intent intent = new Intent(getActivity(), BillDetailActivity.class);

                // The detail screen gets the bill's external id and archived state.
                intent.putExtra(Constants.EXTRA_BILL_ID, item.getExternalId());
                intent.putExtra(Constants.EXTRA_ARCHIVED, item.isArchived());

                startActivity(intent);
            }
        }

    }

    /**
     * Static so the bundle can be built without an instance; callers add the merchant id
     * themselves.
     */
    public static Bundle getSyncRefreshTarget()
    {
        Bundle refreshTarget = new Bundle();
        refreshTarget.putString(EvnetoContract.SYNC_EXTRAS_TARGET, EvnetoContract.BillAbstract.SYNC_EXTRAS_TARGET);
        return refreshTarget;
    }

    @SuppressWarnings("deprecation")
    public void enableMerchantChooser()
    {
        // Captured once as final; the dialog maps its clicked index into this same list.
        final List<MerchantItem> merchantItems = getEvnetoApplication().getMerchantItems();
        // The chooser link becomes visible and clickable only when there is more than one
        // merchant.
        if (merchantItems.size() > 1)
        {
            chooseMerchantLink.setVisibility(View.VISIBLE);
            chooseMerchantLink.setClickable(true);
            chooseMerchantLink.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());
                    NavigationAdapter<MerchantItem> _navigationAdapter = new NavigationAdapter<MerchantItem>(getActivity(),
                                                                                                             merchantItems);
                    // The first merchant starts preselected; which indexes merchantItems.
                    adb.setSingleChoiceItems(_navigationAdapter, 0, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Stores the chosen merchant, then restarts HomeActivity on the bills
                            // tab with CLEAR_TOP, so every screen rebuilds for the new merchant.
                            getEvnetoApplication().setCurrentMerchantId(merchantItems.get(which)
                                                                                    .getMerchant()
                                                                                    .getId());
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            intent.putExtra(Constants.EXTRA_HOME_TAB, Constants.HOME_TAB_BILLS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            dialogInterface.dismiss();
                            startActivity(intent);
                        }
                    });

                    adb.setNegativeButton(getString(R.string.cancel), null);
                    adb.setTitle(getString(R.string.merchantSelectMessage));
                    adb.show();
                }
            });
        }
    }

    @Override
    public void setRefreshCompleted()
    {
        // Sync completion can arrive before the view exists, when the layout is still null.
        if (swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh()
    {
        // Same request as the refresh menu item. The spinner keeps running until
        // setRefreshCompleted is called.
        Bundle refreshTarget = getSyncRefreshTarget();
        refreshTarget.putLong(EvnetoContract.SYNC_EXTRAS_TARGET_ID, getEvnetoApplication().getCurrentMerchantId());
        SyncUtils.TriggerRefresh(refreshTarget, getEvnetoApplication());
    }

}
