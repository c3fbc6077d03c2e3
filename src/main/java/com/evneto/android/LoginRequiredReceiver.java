/*
 * On a login-required broadcast, logs the user out and, unless the current activity is the login
 * or welcome screen, opens LoginActivity from it; the application must have a current activity
 * set.
 */
package com.evneto.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evneto.android.activities.LoginActivity;
import com.evneto.android.activities.WelcomeActivity;

public class LoginRequiredReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Evneto evneto = ((Evneto) context.getApplicationContext());
		evneto.logout();
		if (!evneto.getCurrentActivity().getClass().equals(LoginActivity.class)
				&& !evneto.getCurrentActivity().getClass().equals(WelcomeActivity.class)) {
			Intent loginIntent = new Intent(evneto.getCurrentActivity(), LoginActivity.class);
			evneto.getCurrentActivity().startActivity(loginIntent);
		}
	}

}
