/*
 * Drives the login screen's Google and Facebook buttons in Robolectric and checks which screen
 * follows and which user ends up signed in. For Google, a shadow of GoogleAuthUtil.getToken hands
 * back whatever the static idToken and offlineCode hold. Each test sets those fields, clicks the
 * button, and answers the account picker through the activity's shadow. Every test opens its
 * screen through openLogin, which keeps the controller in screen so that leaveLogin can tear it
 * down after the test. The Facebook test lets the SDK's own login activity run and feeds a success
 * redirect to the WebView inside its dialog.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evneto.android.R;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.LoginActivity;
import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Google and Facebook sign-in. Here Google Play services is missing (the real GoogleAuthUtil asks
 * to install it), so a shadow gives the tokens it would; Facebook's real SDK runs its web login,
 * whose page answers through Robolectric's WebView shadow as Facebook's site would.
 */
@Config(shadows = SocialSignInJobTest.ShadowGoogleAuthUtil.class)
public class SocialSignInJobTest extends JobTest {

	@Implements(GoogleAuthUtil.class)
	public static class ShadowGoogleAuthUtil {
		/**
		 * These fields are static, so values from one test stay in place for the next.
		 * googleSignIn and the network test set both fields before each click.
		 */
		static String idToken, offlineCode;

		/** No token to give stands for a network failure, which the real call reports this way. */
		@Implementation
		protected static String getToken(Context context, String account, String scope) throws IOException {
			// A scope beginning with "audience:" asks for an ID token and gets idToken. Any other
			// scope gets offlineCode. Either way, null turns into the IOException below.
			String token = scope.startsWith("audience:") ? idToken : offlineCode;
			if (token == null) {
				throw new IOException("sin conexión");
			}
			return token;
		}
	}

	/**
	 * Every test here calls openLogin, so this field is set by the time leaveLogin runs.
	 */
	private ActivityController<LoginActivity> screen;

	/** A login screen left running would keep its Facebook session callback on the shared session. */
	@After
	public void leaveLogin() {
		screen.pause().stop().destroy();
	}

	private LoginActivity openLogin() {
		screen = Robolectric.buildActivity(LoginActivity.class).setup();
		return screen.get();
	}

	/** Signs in with the Google account chosen in the picker and returns the screen that follows. */
	private Intent googleSignIn(String idToken) throws Exception {
		ShadowGoogleAuthUtil.idToken = idToken;
		ShadowGoogleAuthUtil.offlineCode = "offline-code";
		// Having an account registered is what makes the button open the picker; with none, the
		// screen shows the noGoogleAccount toast instead, as
		// googleWithoutAnAccountOrAPickLeavesNoWaitDialog checks.
		shadowOf(AccountManager.get(app)).addAccount(new Account("carla@gmail.com", "com.google"));
		LoginActivity login = openLogin();
		login.findViewById(R.id.loginGoogleButton).performClick();
		Intent picker = shadowOf(login).getNextStartedActivity();
		// The picker has to be an activity of the Play services package, not one of the app's own.
		assertEquals("com.google.android.gms", picker.getPackage());
		shadowOf(login).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "carla@gmail.com"));
		return waitForStarted(login);
	}

	@Test
	public void googleSignsInTheLinkedUser() throws Exception {
		assertEquals(HomeActivity.class.getName(), googleSignIn("google-carla").getComponent().getClassName());
		assertEquals(Long.valueOf(3), app.getEvnetoUser().getId());
	}

	@Test
	public void googleCreatesTheAccountThatTheServerLacks() throws Exception {
		String claims = Base64.encodeToString("{\"email\":\"diego@gmail.com\",\"name\":\"Diego\"}".getBytes("UTF-8"),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		assertEquals(HomeActivity.class.getName(), googleSignIn("h." + claims + ".s").getComponent().getClassName());
		assertEquals("diego@gmail.com", app.getEvnetoUser().getUsername());
	}

	@Test
	public void googleWithoutAnAccountOrAPickLeavesNoWaitDialog() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.loginGoogleButton).performClick();
		waitForToast(app.getString(R.string.noGoogleAccount));
		// A toast alone is not enough: the wait dialog must also be closed once the sign-in is
		// refused.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(AccountManager.get(app)).addAccount(new Account("carla@gmail.com", "com.google"));
		login.findViewById(R.id.loginGoogleButton).performClick();
		// A cancelled pick returns RESULT_CANCELED with no data. Idling the main looper lets that
		// result be handled before the dialog is checked.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void googleTokensLostToTheNetworkSendNoSignIn() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("carla@gmail.com", "com.google"));
		LoginActivity login = openLogin();
		// First the token of a user the server lacks, and no code to create them; then no ID token.
		for (String idToken : new String[] { "google-nuevo", null }) {
			ShadowGoogleAuthUtil.idToken = idToken;
			// A null offlineCode makes every non-audience getToken call throw. In round one, that
			// is the only way to create the unknown user.
			ShadowGoogleAuthUtil.offlineCode = null;
			// Clearing the toasts means each round's wait can only be satisfied by that round's
			// own toast.
			ShadowToast.reset();
			login.findViewById(R.id.loginGoogleButton).performClick();
			shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "carla@gmail.com"));
			waitForToast(app.getString(R.string.noInternetConnection));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// The ID token from round one is still stored after round two, which got no ID token, so
		// the failed round left it in place.
		assertEquals("google-nuevo", app.getSharedPreferences("com.evneto.android.KH_GOOGLE_PREFERENCES", 0)
				.getString("com.evneto.android.prefs.PREF_ID_TOKEN", null));
	}

	/**
	 * Searches depth first through the view tree and returns the first WebView in child order, or
	 * null if there is none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (webView(((ViewGroup) view).getChildAt(i)) != null)
				return webView(((ViewGroup) view).getChildAt(i));
		return null;
	}

	@Test
	public void facebookSignsInWithTheTokenOfItsWebLogin() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		LoginActivity login = openLogin();
		login.findViewById(R.id.loginFacebookButton).performClick();
		Intent sdk = shadowOf(login).getNextStartedActivity();
		ActivityController<com.facebook.LoginActivity> facebook = Robolectric.buildActivity(com.facebook.LoginActivity.class, sdk);
		// The calling activity is set on the shadow before setup creates the SDK activity, so it
		// is already in place while that activity starts up.
		shadowOf(facebook.get()).setCallingActivity(login.getComponentName());
		facebook.setup();
		// The SDK shows its web login page in a dialog, so the WebView is looked for in that
		// dialog's decor view.
		WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// This plays the redirect that ends a successful web login: token fb-ana, valid for 3600
		// seconds.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=fb-ana&expires_in=3600");
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not pass one activity's result to another, so the SDK activity's result
		// code and intent are handed back to the login screen by hand.
		shadowOf(login).receiveResult(sdk, shadowOf(facebook.get()).getResultCode(), shadowOf(facebook.get()).getResultIntent());
		assertEquals(HomeActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertEquals(Long.valueOf(1), app.getEvnetoUser().getId());
	}
}
