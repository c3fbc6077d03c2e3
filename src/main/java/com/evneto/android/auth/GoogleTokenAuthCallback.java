/*
 * Receives a fetched token or null; supplies the recovery activity.
 */
package com.evneto.android.auth;

import android.app.Activity;

public interface GoogleTokenAuthCallback {
	void onFetchToken(String token);
	Activity getActivity();
}
