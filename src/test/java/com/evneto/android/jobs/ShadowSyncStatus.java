package com.evneto.android.jobs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

/**
 * The sync status calls that HomeActivity makes and Robolectric's content resolver leaves to a
 * system service it doesn't have: no sync is ever pending, and observers are never called.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatus extends ShadowContentResolver {

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		return new Object();
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
	}

	@Implementation
	protected static boolean isSyncPending(Account account, String authority) {
		return false;
	}
}
