/*
 * Sets up the sync account and starts syncs from inside the app. Account creation turns on
 * automatic and periodic syncing only when the account is newly added. A manual refresh requests
 * an expedited sync that carries the caller's target extras, or shows a toast when there is no
 * network.
 */
package com.evneto.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.evneto.android.Evneto;
import com.evneto.android.NetworkTester;
import com.evneto.android.R;
import com.evneto.android.provider.EvnetoContract;

/**
 * Helper class for kicking off sync from within the application.
 */
public class SyncUtils {
	/**
	 * 60 × 60 × 2 = 7200; addPeriodicSync takes its interval in seconds.
	 */
	private static final long SYNC_FREQUENCY = 60 * 60 * 2; // 2 hour (in seconds)

	/**
	 * Create the sync account and configure it for automatic syncing.
	 */
	public static void CreateSyncAccount(Context context) {
		Account account = AuthenticatorService.GetAccount();
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		// addAccountExplicitly returns false when the account already exists, so the sync settings
		// are applied only on first creation.
		if (accountManager.addAccountExplicitly(account, null, null)) {
			ContentResolver.setIsSyncable(account, EvnetoContract.CONTENT_AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account, EvnetoContract.CONTENT_AUTHORITY, true);
			// The empty Bundle means periodic syncs carry no target, so the adapter refreshes
			// everything.
			ContentResolver.addPeriodicSync(account, EvnetoContract.CONTENT_AUTHORITY, new Bundle(), SYNC_FREQUENCY);
		}
	}

	/**
	 * Manually triggers a sync.
	 */
	public static void TriggerRefresh(Bundle syncTarget, Evneto evneto) {
		// When the network test fails, no sync is requested and the user only sees a toast.
		if (!NetworkTester.BasicNetworkTest(evneto)) {
            Evneto.Toast(R.string.noInternetConnection);
        } else {
            Bundle b = new Bundle();
    		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    		b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    		// The target extras are added after the two flags, so the same keys in syncTarget
    		// would override them.
    		b.putAll(syncTarget);
    		ContentResolver.requestSync(AuthenticatorService.GetAccount(),
    				EvnetoContract.CONTENT_AUTHORITY, b);
        }
	}
}
