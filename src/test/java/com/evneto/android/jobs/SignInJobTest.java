/*
 * Signs in through the login screen. One test checks that a good sign-in leads to Home and stores
 * the user's and merchant's ids, and the other that a wrong password shows the server's message
 * and leaves no app token.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evneto.android.R;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.LoginActivity;

public class SignInJobTest extends JobTest {

	@Test
	public void signInStoresTheUserAndGoesHome() throws Exception {
		Intent next = signIn("ana@ejemplo.cl", "ana123");
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Long.valueOf(1), app.getEvnetoUser().getId());
		// The signed-in user's current merchant is merchant 11.
		assertEquals(Long.valueOf(11), app.getCurrentMerchantId());
	}

	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.loginEmail, "ana@ejemplo.cl");
		// The password is submitted through the keyboard's Done action, with no button press.
		type(login, R.id.loginPassword, "mala");
		((TextView) login.findViewById(R.id.loginPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitForToast("Correo o contraseña incorrectos");
		// A failed sign-in stores no app token.
		assertNull(app.getAppToken());
	}
}
