/*
 * Checks the two ways a session ends. Signing out from the settings list opens login, clears the
 * session and then revokes the app token on the server, while a token the server rejects signs the
 * user out through a broadcast. status asks the server's ping call, carrying a given token,
 * whether that token is still accepted.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.evneto.android.R;
import com.evneto.android.activities.LoginActivity;
import com.evneto.android.activities.LogoutActivity;
import com.evneto.android.activities.SettingsActivity;

public class SignOutJobTest extends JobTest {

	/** The server's answer to a call made with this app token. */
	private static int status(String appToken) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/app/1.2/ping").openConnection();
		c.setRequestProperty("appToken", appToken);
		// Returns only the HTTP status code; the tests treat 401 as a token that is no longer
		// accepted.
		return c.getResponseCode();
	}

	@Test
	public void signOutInSettingsDropsTheTokenAndOpensLogin() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		final String token = app.getAppToken();
		SettingsActivity settings = open(SettingsActivity.class);
		ListView list = settings.getListView();
		// Taps each settings row whose title is the logout text.
		for (int i = 0; i < list.getCount(); i++)
			if (app.getString(R.string.logout).equals(((Preference) list.getItemAtPosition(i)).getTitle()))
				shadowOf(list).performItemClick(i);
		// The token's removal runs only once the session is cleared, as it may on a busy device.
		PausedExecutorService later = new PausedExecutorService();
		// The executor is swapped before LogoutActivity opens, so its AsyncTask work waits until
		// runAll.
		ShadowPausedAsyncTask.overrideExecutor(later);
		LogoutActivity logout = open(shadowOf(settings).getNextStartedActivity());
		assertEquals(LoginActivity.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());
		// Login is started and the session is cleared while the token's revocation is still held
		// back.
		assertFalse(app.isLoggedIn());
		later.runAll();
		// Only after the held work runs does the server start rejecting the old token.
		waitFor(() -> status(token) == 401);
		// Signing out this way sends no broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void aRejectedTokenSignsOutThroughTheReceiver() throws Exception {
		signIn("ana@ejemplo.cl", "ana123");
		// Resetting the server drops the session's token, so the next call that settings makes is
		// rejected.
		server.reset();
		SettingsActivity settings = open(SettingsActivity.class);
		waitFor(() -> !app.isLoggedIn());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Since API 26 a manifest receiver gets only explicit broadcasts; Robolectric delivers either.
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		// The broadcast names the app's own package, so it is explicit.
		assertEquals(app.getPackageName(), broadcast.getPackage());
	}
}
