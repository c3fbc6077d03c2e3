package com.evneto.android.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Signs out, as the logout menu action does, and opens the login screen. It shows nothing itself.
 */
public class LogoutActivity extends EvnetoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.logout();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
