/*
 * Shows the signed-in user's payments as an endless list under a header with the user's name and
 * picture, with search, filter toggles, pull-to-refresh and a dialog for starting a new payment.
 * The search text and the two filter flags are kept in fields. Each change to them calls the
 * inherited refreshAdapterItems, and fetchItems reads them when asking the application for a page
 * of payments. A content observer, registered only between onResume and onPause, refreshes the
 * list when payment data changes. Tapping a row fetches the full payment from the server before
 * opening its detail screen.
 */
package com.evneto.android.fragments;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.EvnetoAction;
import com.evneto.android.activities.PaymentDetailActivity;
import com.evneto.android.activities.PosPaymentActivity;
import com.evneto.android.activities.SendPaymentByEmailActivity;
import com.evneto.android.domain.EmptyPaymentAbstract;
import com.evneto.android.domain.PaymentAbstract;
import com.evneto.android.domain.User;
import com.evneto.android.provider.EvnetoContract;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.Payment;
import com.evneto.android.sync.SyncUtils;
import com.evneto.android.widgets.LogWrapper;
import com.evneto.android.widgets.NavigationAdapter;
import com.evneto.android.widgets.PaymentArrayAdapter;
import com.evneto.android.widgets.StopRefreshingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PaymentsFragment extends EvnetoEndlessListFragment<PaymentAbstract> implements StopRefreshingListener, SwipeRefreshLayout.OnRefreshListener
{

	/**
	 * Choices shown in the new-payment dialog; the dialog's click index is used directly as an
	 * index into this list, so the list order is the order shown.
	 */
	private List<EvnetoAction> actions;

	private ListView paymentList;

	private TextView userFullName;
	private ImageView userImage;
	private View headerView;

	/**
	 * Both flags are passed to getPayments on every fetch and are toggled from the overflow menu;
	 * either being set also picks the filter-specific empty message.
	 */
	private boolean _notPayedFilter = false;
	private boolean _archivedFilter = false;

	private static final String TAG = PaymentsFragment.class.getName();
	ContentObserver contentObserver;
	/**
	 * Current search text, or null for no search; an empty query is stored as null so fetchItems
	 * treats it as no search.
	 */
	String subjectQuery;

	/**
	 * Null until onViewCreated runs, which is why setRefreshCompleted checks it before use.
	 */
	SwipeRefreshLayout swipeRefreshLayout;

	public PaymentsFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.payments_fragment, container, false);

		// The header is only inflated here; it is attached to the list in onViewCreated.
		headerView = inflater.inflate(R.layout.payments_header, container, false);
		userImage = (ImageView) headerView.findViewById(R.id.userImage);
		userFullName = (TextView) headerView.findViewById(R.id.userFullName);
		paymentList = (ListView) rootView.findViewById(R.id.paymentList);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{

		super.onViewCreated(view, savedInstanceState);

		updateUserInfo();

		_adapter = new PaymentArrayAdapter(getActivity(), new ArrayList<PaymentAbstract>());
		paymentList.setOnScrollListener(this);
		paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// Because we have a header
				final int i = position - 1;
				// Row positions count the header as position 0, so position 3 maps to adapter
				// index 2; the header was added as not selectable, and this check keeps position 0
				// from reaching getItem(-1).
				if (i >= 0)
				{
					final PaymentAbstract item = _adapter.getItem(i);
					// Placeholder rows that carry an empty-list message are not payments and open
					// nothing.
					if (!(item instanceof EmptyPaymentAbstract))
					{
						Evneto.PleaseWait();
						// The list row holds only a summary, so the full payment is fetched by its
						// external id; item is captured so its archived flag can travel with the
						// result.
						restClient.getPayment(item.getExternalId(), new AppRunnable<Payment>(getActivity())
						{

							@Override
							public void doSuccess(Payment payment)
							{
								Activity activity = this.getReferencedActivity();
								// The referenced activity can be gone by the time the reply
								// arrives; in that case no detail screen is opened.
								if (activity != null)
								{
									Intent intent = new Intent(activity, PaymentDetailActivity.class);
									intent.putExtra(Constants.EXTRA_PAYMENT, payment);
									intent.putExtra(Constants.EXTRA_ARCHIVED, item.isArchived());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									activity.startActivity(intent);
								}
							}
						});
					}
				}
			}
		});

		// Gives the header list-style layout params so it spans the list width and wraps its
		// content height.
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		// The header is added before setAdapter, which older platform versions require.
		paymentList.addHeaderView(headerView, null, false);
		paymentList.setAdapter(_adapter);
		refreshAdapterItems();

		// The Handler is created on the thread running onViewCreated, the main thread, so change
		// callbacks reach the adapter on the UI thread. The one-argument callback forwards to the
		// two-argument one, so either form triggers a refresh.
		contentObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange)
			{
				onChange(selfChange, null);
			}

			@Override
			public void onChange(boolean selfChange, Uri uri)
			{
				refreshAdapterItems();
			}
		};

		actions = new LinkedList<EvnetoAction>();
		actions.add(new EvnetoAction(SendPaymentByEmailActivity.class, R.drawable.ic_action_email,
				R.string.sendMoneyUsingEMail, R.string.sendMoneyUsingEMailDescription));

		actions.add(new EvnetoAction(PosPaymentActivity.class, R.drawable.ic_action_pos,
				R.string.posPay, R.string.posPayDescription));


		//SwipeRefreshLayout
		swipeRefreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		// Pull-to-refresh starts a sync through onRefresh; the spinner stops when
		// setRefreshCompleted is called.
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.primary_evneto,
											 R.color.secondary_evneto);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Each rebuild of the menu makes a fresh, empty SearchView, so any earlier search text is
		// dropped to match it.
		subjectQuery = null;
		// The cast requires the host activity to be an ActionBarActivity; the themed context makes
		// the search field match the action bar.
		final SearchView searchView = new SearchView(((ActionBarActivity) getActivity())
				.getSupportActionBar().getThemedContext());

		searchView.setQueryHint(getString(R.string.search));
		searchView.setIconified(true);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Submitting only collapses the field; filtering has already happened as the text
				// changed.
				searchView.onActionViewCollapsed();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{

				// Every keystroke refreshes the list; clearing the field, for example by deleting
				// the last character, resets subjectQuery to null and shows all payments again.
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
		MenuItemCompat.setActionView(search, searchView);
		MenuItemCompat.setShowAsAction(search, MenuItem.SHOW_AS_ACTION_ALWAYS);


		// Both filter items are checkable and kept in the overflow; their ids are handled in
		// onOptionsItemSelected.
		MenuItemCompat.setShowAsAction(
				menu.add(0, R.id.showNotPayed, 0, R.string.menuItemPayShowNotPayed).setCheckable(true),
				MenuItem.SHOW_AS_ACTION_NEVER);

		MenuItemCompat.setShowAsAction(
				menu.add(0, R.id.showArchived, 0, R.string.menuItemPayShowArchived).setCheckable(true),
				MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
		switch (item.getItemId())
		{
			case R.id.refresh:
				SyncUtils.TriggerRefresh(getSyncRefreshTarget(), getEvnetoApplication());
				ret = true;
				break;
			case R.id.newPayment:
				showNewPaymentDialog();
				ret = true;
				break;

			case R.id.showNotPayed:
				// Options-menu items do not toggle their own check mark, so the state is flipped
				// here and copied into the filter flag before refreshing.
				item.setChecked(item.isChecked() ? false : true);
				_notPayedFilter = item.isChecked();
				refreshAdapterItems();
				return true;


			case R.id.showArchived:
				item.setChecked(item.isChecked() ? false : true);
				_archivedFilter = item.isChecked();
				refreshAdapterItems();
				return true;


			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	/**
	 * Lists the actions as a single-choice list with the first entry preselected. Tapping an entry
	 * closes the dialog and starts the activity at that index in actions; Cancel only closes it.
	 */
	public void showNewPaymentDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		NavigationAdapter<EvnetoAction> adapter = new NavigationAdapter<EvnetoAction>(getActivity(),
				actions);
		adb.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				Intent intent = new Intent(getActivity(), actions.get(which).getCls());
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
		// Registered with descendants included, so changes to any URI beneath the payments content
		// URI also refresh the list. It is paired with the unregister in onPause, so no refresh
		// runs while the fragment is paused.
		getActivity().getContentResolver().registerContentObserver(
				EvnetoContract.PaymentAbstract.CONTENT_URI, true, contentObserver);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		super.onPause();
	}

	/**
	 * Fills the header from the application's current user; the picture is loaded off the main
	 * thread into userImage.
	 */
	private void updateUserInfo()
	{
		User user = getEvnetoApplication().getEvnetoUser();
		userFullName.setText(user.getName());
		LogWrapper.d(TAG, "GETTING IMAGE FOR " + user);
		AsyncRemoteImageViewLoader.executeInThreadPool(userImage, user.getPicture().getBig());
	}

	/**
	 * Loads one page of payments, max items starting at offset, using the current filters and
	 * search text, and appends it to the adapter. Nothing is loaded if the application is
	 * unavailable or the fragment is not attached, since getString needs an attached fragment.
	 */
	@Override
	protected void fetchItems(int max, int offset)
	{
		final Evneto evnetoApplication = getEvnetoApplication();
		if (evnetoApplication != null)
		{
			// If we are not yet added to an activity, do nothing.
			if (this.isAdded())
			{
				List<PaymentAbstract> paymentAbstracts = evnetoApplication.getPayments(_archivedFilter,
						_notPayedFilter, max, offset, subjectQuery);

				// Only an empty first page gets a placeholder row, chosen with search first, then
				// filters, then the plain message. For example, with the archived filter on, no
				// search text and no results, the filter message is shown. An empty later page
				// adds nothing.
				if (offset <= 0 && paymentAbstracts.size() <= 0)
				{
					if (subjectQuery != null)
					{
						_adapter.add(new EmptyPaymentAbstract(getString(R.string.noPaymentsForQuery)));
					}
					else if (_archivedFilter || _notPayedFilter)
					{
						_adapter.add(new EmptyPaymentAbstract(getString(R.string.noPaymentsForFilter)));
					}
					else
					{
						_adapter.add(new EmptyPaymentAbstract(getString(R.string.noPayments)));
					}
				}
				else
				{
					_adapter.addAll(paymentAbstracts);
				}
				_adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Extras that tell the sync which data to refresh; shared by the refresh menu item and
	 * pull-to-refresh.
	 */
	public static Bundle getSyncRefreshTarget()
	{
		Bundle ret = new Bundle();
		ret.putString(EvnetoContract.SYNC_EXTRAS_TARGET, EvnetoContract.PaymentAbstract.SYNC_EXTRAS_TARGET);
		return ret;
	}

	@Override
	public void setRefreshCompleted() {
		if (this.swipeRefreshLayout != null) {
			this.swipeRefreshLayout.setRefreshing(false);
		}
	}


	@Override public void onRefresh() {
		SyncUtils.TriggerRefresh(getSyncRefreshTarget(), getEvnetoApplication());
	}

}
