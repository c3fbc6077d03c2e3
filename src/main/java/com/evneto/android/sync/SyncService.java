/*
 * Gives the system the binder of the sync adapter. One adapter is kept in a static field and
 * created on the first onCreate under a lock. onBind returns that adapter's binder.
 */
package com.evneto.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evneto.android.widgets.LogWrapper;

/**
 * Service to handle Sync. It allows Sync to be started from android via
 * EvnetoSyncAdapter.
 */
public class SyncService extends Service {
	private static final String TAG = SyncService.class.getSimpleName();
	/**
	 * Guards the lazy creation so that concurrent onCreate calls cannot build two adapters.
	 */
	private static final Object sSyncAdapterLock = new Object();
	private static EvnetoSyncAdapter sEvnetoSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		LogWrapper.i(TAG, "Service created");
		synchronized (sSyncAdapterLock) {
			if (sEvnetoSyncAdapter == null) {
				sEvnetoSyncAdapter = new EvnetoSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogWrapper.i(TAG, "Service destroyed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having already run, which the Service lifecycle does before onBind.
		return sEvnetoSyncAdapter.getSyncAdapterBinder();
	}
}
