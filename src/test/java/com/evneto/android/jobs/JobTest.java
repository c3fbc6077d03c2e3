package com.evneto.android.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evneto.android.Evneto;
import com.evneto.server.EvnetoServer;

/**
 * Base of the job tests: the server stand-in on the port that R.string.paymentUrl names, the
 * Evneto application that Robolectric creates from the manifest, and ways to wait for the app's
 * background calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	protected static EvnetoServer server;
	protected Evneto app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = EvnetoServer.start(8765);
		// An automaton's timeout path checks "is the internet there": it must not leave this machine.
		com.evneto.android.NetworkTester.GOOGLE_DNS_IP = new byte[] { 127, 0, 0, 1 };
		com.evneto.android.NetworkTester.GOOGLE_DNS_PORT = 8765;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpApp() throws Exception {
		server.reset();
		app = (Evneto) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (the app's HTTP calls run on background threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the activity starts another one, and returns its intent. */
	protected static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Waits until a toast shows this text. */
	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Opens the screen that an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	protected static <T extends Activity> T open(Class<T> type) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Signs in through the login screen, as a user does, and returns the screen that follows. */
	protected Intent signIn(String email, String password) throws Exception {
		Activity login = open(com.evneto.android.activities.LoginActivity.class);
		type(login, com.evneto.android.R.id.loginEmail, email);
		type(login, com.evneto.android.R.id.loginPassword, password);
		((com.evneto.android.activities.LoginActivity) login).doMainAction(null);
		return waitForStarted(login);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Posts form fields (name, value, ...) to the server stand-in as another user's app would; returns the reply. */
	protected static String call(String appToken, String path, String... fields) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (appToken != null) c.setRequestProperty("appToken", appToken);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			body.append(i > 0 ? "&" : "").append(java.net.URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Runs the sync last requested (checking there was one) as the system would, through the app's sync adapter. */
	protected void runRequestedSync() {
		android.accounts.Account account = com.evneto.android.sync.AuthenticatorService.GetAccount();
		org.robolectric.shadows.ShadowContentResolver.Status status = org.robolectric.shadows.ShadowContentResolver
				.getStatus(account, "com.evneto.android.content");
		assertTrue("a sync was requested", status.syncRequests > 0);
		status.syncRequests = 0;
		new com.evneto.android.sync.EvnetoSyncAdapter(app, true).onPerformSync(account, status.syncExtras,
				"com.evneto.android.content", null, new android.content.SyncResult());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tells the list's own scroll listener, if it has one, that its last row is in view. */
	protected static void scrollToEnd(android.widget.AbsListView list) {
		android.widget.AbsListView.OnScrollListener listener = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
		assertTrue("the list has a scroll listener", listener != null);
		listener.onScroll(list, 0, list.getCount(), list.getCount());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the first view of the screen's content that shows this text. */
	protected static void click(Activity activity, String label) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		activity.findViewById(android.R.id.content).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(label, found.get(0).performClick());
	}
}
