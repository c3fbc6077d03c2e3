package com.evneto.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evneto.android.R;
import com.evneto.android.auth.FacebookAuthHelper;
import com.evneto.android.auth.GoogleAuthHelper;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.LoginResponse;
import com.evneto.android.widgets.LogWrapper;

/**
 * Sign-in with email and password, Google or Facebook; also the way to sign-up and password reset.
 * With the "forceRefresh" extra and a signed-in user it only reloads the user and merchants.
 */
public class LoginActivity extends EvnetoActivity implements SingleActionActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	private EditText _emailText;
	private EditText _passwordText;
	private FacebookAuthHelper _facebookAuthHelper;
	private GoogleAuthHelper _googleAuthHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook session must exist before the layout's login button looks for it.
		_facebookAuthHelper = new FacebookAuthHelper(this, restClient);
		_facebookAuthHelper.onCreate(savedInstanceState);
		_googleAuthHelper = new GoogleAuthHelper(this, restClient);

		setContentView(R.layout.login_activity);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.loginLabel);

		_emailText = (EditText) findViewById(R.id.loginEmail);
		_passwordText = (EditText) findViewById(R.id.loginPassword);
		_passwordText.setOnEditorActionListener(new EvnetoOnEditorActionListener(this, EditorInfo.IME_ACTION_DONE));
		findViewById(R.id.loginGoogleButton).setOnClickListener(_googleAuthHelper.onClickListener);

		if (getIntent().getBooleanExtra("forceRefresh", false) && app.isLoggedIn()) {
			refreshUserAndMerchants();
		}
	}

	/**
	 * Reloads the signed-in user and merchants (e.g. terms just accepted) and goes home.
	 */
	private void refreshUserAndMerchants() {
		LogWrapper.d(TAG, "refreshing user and merchants");
		restClient.ping(new AppRunnable<LoginResponse>(this) {
			@Override
			public void doSuccess(LoginResponse result) {
				app.updateUserAndMerchants(result.getUser(), result.getMerchants());
				goHome();
			}
		});
	}

	@Override
	public void doMainAction(View view) {
		final String temporalAppToken = app.createTemporalAppToken();
		restClient.login(_emailText.getText().toString().trim(), _passwordText.getText().toString(),
				temporalAppToken, new AppRunnable<LoginResponse>(this) {

					@Override
					public void doSuccess(LoginResponse result) {
						app.setAppToken(temporalAppToken);
						app.updateUserAndMerchants(result.getUser(), result.getMerchants());
						app.setCurrentMerchantId(result.getUser().getCurrentMerchant());

						restClient.updateNotificationToken(true, app.getPushRegistrationId(), new AppRunnable<AppResponse>(LoginActivity.this) {
							@Override
							public void doSuccess(AppResponse result) {}
						});

						Intent intent = new Intent(getBaseContext(), HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
	}

	public void goToCreateUser(View view) {
		startActivity(new Intent(this, CreateUserActivity.class));
	}

	public void goToForgotPassword(View view) {
		startActivity(new Intent(this, ForgotPasswordActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Google helper shows a progress dialog for any result, so it only gets its own.
		if (requestCode == GoogleAuthHelper.SELECT_ACCOUNT_REQUEST_CODE) {
			_googleAuthHelper.onActivityResult(requestCode, resultCode, data);
		} else {
			_facebookAuthHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		_facebookAuthHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_facebookAuthHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_facebookAuthHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_facebookAuthHelper.onSaveInstanceState(outState);
	}
}
