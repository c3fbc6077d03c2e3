/*
 * Covers creating an account and recovering a forgotten password, each started from the login
 * screen. fill opens the sign-up form and submits a name, email and password, and
 * acceptAndBackToLogin waits for the confirmation dialog, accepts it and checks that login is
 * started next. The mails that the server records supply the activation link and the new password
 * that the later sign-ins use.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evneto.android.R;
import com.evneto.android.activities.CreateUserActivity;
import com.evneto.android.activities.ForgotPasswordActivity;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.LoginActivity;

/** Sign-up and the forgotten password, both reached from the login screen and back to it. */
public class SignUpJobTest extends JobTest {

	/** Waits for the screen's confirmation, accepts it and checks that it leads back to login. */
	private void acceptAndBackToLogin(android.app.Activity screen, int message) throws Exception {
		// Matching the dialog's message makes the wait end on this screen's confirmation and not
		// on an earlier dialog.
		waitFor(() -> app.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the start that the button posted be recorded before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clearNextStartedActivities(); // the dialog's dismiss leads back to login too
	}

	private CreateUserActivity fill(String email, String password) throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, app.getString(R.string.createUserTitle));
		CreateUserActivity create = open(shadowOf(login).getNextStartedActivity());
		type(create, R.id.create_user_firstname, "Diego");
		type(create, R.id.create_user_lastname, "Soto");
		type(create, R.id.create_user_email, email);
		type(create, R.id.create_user_password, password);
		click(create, "Crear cuenta");
		return create;
	}

	@Test
	public void theNewAccountSignsInOnceItsMailedLinkIsOpened() throws Exception {
		CreateUserActivity create = fill("diego@ejemplo.cl", "diego123");
		acceptAndBackToLogin(create, R.string.createUserEmailSentLabel);
		// Index 0 of an outbox entry is its recipient and index 2 is its body.
		String[] mail = server.outbox.get(0);
		assertEquals("diego@ejemplo.cl", mail[0]);
		// The mailed link, taken from its "http" to the end of the body, is opened before the
		// sign-in below.
		new URL(mail[2].substring(mail[2].indexOf("http"))).openStream().close();
		assertEquals(HomeActivity.class.getName(), signIn("diego@ejemplo.cl", "diego123").getComponent().getClassName());
		assertEquals("diego@ejemplo.cl", app.getEvnetoUser().getUsername());
	}

	@Test
	public void aTakenEmailShowsTheServersError() throws Exception {
		fill("ana@ejemplo.cl", "otra123");
		waitForToast("Ya existe una cuenta con ese correo");
	}

	@Test
	public void theMailedPasswordSignsIn() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, app.getString(R.string.forgotPasswordTitle));
		ForgotPasswordActivity forgot = open(shadowOf(login).getNextStartedActivity());
		// Spaces around the email are typed on purpose, and the request still finds the account.
		type(forgot, R.id.emailField, " ana@ejemplo.cl ");
		click(forgot, app.getString(R.string.send));
		acceptAndBackToLogin(forgot, R.string.checkEmailForgotPasswordLabel);
		String body = server.outbox.get(0)[2];
		assertEquals(HomeActivity.class.getName(),
				signIn("ana@ejemplo.cl", body.substring(body.lastIndexOf(' ') + 1)).getComponent().getClassName());
	}

	@Test
	public void anUnknownEmailShowsTheServersError() throws Exception {
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
		type(forgot, R.id.emailField, "nadie@ejemplo.cl");
		((TextView) forgot.findViewById(R.id.emailField)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitForToast("No existe una cuenta con ese correo");
	}
}
