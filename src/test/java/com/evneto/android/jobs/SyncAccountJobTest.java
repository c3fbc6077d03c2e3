/*
 * Signs the same user in twice, opening the screen that each sign-in returns. It then checks that
 * there is exactly one account of type com.evneto.android and that it is set up for sync on the
 * content authority: marked syncable, synced automatically, given one periodic sync, and sent at
 * least one sync request.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;

import com.evneto.android.sync.AuthenticatorService;

@Config(shadows = ShadowSyncStatus.class)
public class SyncAccountJobTest extends JobTest {

	private static final String AUTHORITY = "com.evneto.android.content";

	@Test
	public void homeCreatesTheSyncAccountOnceAndItsSyncRequestTargetsIt() throws Exception {
		open(signIn("ana@ejemplo.cl", "ana123"));
		// A second sign-in must not add a second account or a second periodic sync.
		open(signIn("ana@ejemplo.cl", "ana123"));

		Account account = AuthenticatorService.GetAccount();
		assertArrayEquals(new Account[] { account }, AccountManager.get(app).getAccountsByType("com.evneto.android"));
		assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());
		assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests > 0);
	}
}
