/*
 * Pulls payments and bills from the server page by page and hands each page to the application
 * object for storage. onPerformSync reads the target extra to choose between everything, only
 * payments, or the bills of one merchant. Each refresh method fetches one page that starts from
 * the last info date held by the application object, and returns whether another pass is needed.
 * The loops repeat while a non-empty page reports more data and the user is still logged in. The
 * info date is read again on every pass, so a loop moves forward only as far as that stored value
 * moves.
 */
package com.evneto.android.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;

import com.evneto.android.Evneto;
import com.evneto.android.RestClient;
import com.evneto.android.provider.EvnetoContract;
import com.evneto.android.response.BillsResponse;
import com.evneto.android.response.PaymentsResponse;
import com.evneto.android.widgets.LogWrapper;

import java.util.List;

/**
 * Sync adapter.
 */
public class EvnetoSyncAdapter extends AbstractThreadedSyncAdapter {
	private final String TAG = EvnetoSyncAdapter.class.getSimpleName();
	/**
	 * Set at the start of every onPerformSync; the refresh methods read it, so they must run only
	 * after that assignment.
	 */
	private Evneto evneto;
	/**
	 * A new client is built for each sync run that has an app token.
	 */
	private RestClient _restClient;
	ContentResolver mContentResolver;

	public EvnetoSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContentResolver = context.getContentResolver();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public EvnetoSyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		mContentResolver = context.getContentResolver();
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// The cast requires the application class to be Evneto; any other application class throws
		// ClassCastException here.
		evneto = (Evneto) getContext().getApplicationContext();
		// Without an app token nothing is fetched and syncResult is left untouched.
		if (evneto.getAppToken() == null) {
			LogWrapper.d(TAG, "NO APP_TOKEN, CANT SYNC");
		} else {
			LogWrapper.d(TAG, "ONPERFORM SYNC USING APP_TOKEN");
			_restClient = new RestClient(evneto);
			// A missing target, as with the periodic sync that SyncUtils registers with an empty
			// Bundle, refreshes payments first and then the bills of every merchant.
			String target = extras.getString(EvnetoContract.SYNC_EXTRAS_TARGET);
			if (target == null) {
				LogWrapper.d(TAG, "REFRESHING ALL");
				refreshAllPayments();
				refreshAllBills();
			} else if (target.equals(EvnetoContract.PaymentAbstract.SYNC_EXTRAS_TARGET)) {
				LogWrapper.d(TAG, "REFRESHING PAYMENTS");
				refreshAllPayments();
			} else if (target.equals(EvnetoContract.BillAbstract.SYNC_EXTRAS_TARGET)) {
				// getLong returns 0 when the id extra is missing, so the check below skips the
				// refresh in that case.
				Long merchantId = extras
						.getLong(EvnetoContract.SYNC_EXTRAS_TARGET_ID);
				if (merchantId > 0) {
					LogWrapper.d(TAG, "REFRESHING BILLS FOR MERCHANT "
							+ merchantId);
					while (refreshBills(merchantId))
						;
				}
			}
		}
	}

	private void refreshAllPayments() {
		while (refreshPayments())
			;
	}

	/**
	 * Returns true only when the page is non-empty, the server reports more, and the user is still
	 * logged in. An empty page ends the loop even if hasMore is true. The user record is updated
	 * only from the final page, where hasMore is false. Example: across three pages, the first two
	 * return true and the third updates the user and returns false.
	 */
	private boolean refreshPayments() {
		boolean more = false;
		Long lastInfoDate = evneto.getPaymentLastInfoDate();
		LogWrapper.d(TAG, "PAYMENTS FROMSERVER: LAST=" + lastInfoDate);
		PaymentsResponse response = _restClient.getPayments(lastInfoDate);

		if (response != null) {
			if (!response.hasMore()){
				evneto.updateUser(response.getUser());
			}
			LogWrapper.d(TAG, "PEYMENTS RESPONSE: COUNT="
					+ response.getPayments().size() + " LAST="
					+ response.getLastInfoDate());
			if (response.getPayments().size() > 0) {
				evneto.updatePayments(response.getLastInfoDate(),
						response.getPayments());
				more = response.hasMore() && evneto.isLoggedIn();
			}
		}
		return more;
	}

	private void refreshAllBills() {
		// Covers only the merchants the application object already knows, each drained fully
		// before the next begins.
		List<Long> merchantIds = evneto.getMerchantIds();
		for (Long merchantId : merchantIds) {
			while (refreshBills(merchantId))
				;
		}
	}

	/**
	 * Works like refreshPayments but per merchant: the info date and the stored bills are keyed by
	 * merchantId, and the merchant record is updated only from the page where hasMore is false.
	 */
	private boolean refreshBills(Long merchantId) {
		boolean more = false;
		Long lastInfoDate = evneto.getBillLastInfoDate(merchantId);
		LogWrapper.d(TAG, "BILLS FROMSERVER: LAST=" + lastInfoDate);

		BillsResponse response = _restClient
				.getBills(lastInfoDate, merchantId);
		LogWrapper.d(TAG, "BILLS RESPONSE: " + response);
		if (response != null) {
			if (!response.hasMore()){
				LogWrapper.d(TAG, "MERCHANT: "
						+ response.getMerchant());
				evneto.updateMerchant(response.getMerchant());
			}
			LogWrapper.d(TAG, "BILLS RESPONSE: COUNT="
					+ response.getBills().size() + " LAST="
					+ response.getLastInfoDate());
			if (response.getBills().size() > 0) {
				evneto.updateBills(response.getLastInfoDate(), merchantId,
						response.getBills());
				more = response.hasMore() && evneto.isLoggedIn();
			}
		}
		return more;
	}

}
