/*
 * Holds a Google token and the account email, mirrored in a private SharedPreferences file so they
 * survive restarts. The constructor reads the web client id from manifest metadata and builds one
 * scope string per token type. fetchToken calls GoogleAuthUtil.getToken synchronously with the
 * stored email. fetchTokenAsync runs it on an AsyncTask and reports back on the UI thread. The
 * callback gets a token, or null on failure; when user action is needed, the recovery intent is
 * launched instead. updateEmail must run before fetching.
 */
package com.evneto.android.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.evneto.android.widgets.LogWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GoogleSession {
	private static final String TAG = GoogleSession.class.getSimpleName();
	private static final String PREF_ID_TOKEN = "com.evneto.android.prefs.PREF_ID_TOKEN";
	private static final String PREF_ID_TOKEN_EMAIL = "com.evneto.android.prefs.PREF_ID_TOKEN_EMAIL";
	private static final String KH_GOOGLE_PREFERENCES = "com.evneto.android.KH_GOOGLE_PREFERENCES";
	private String WEB_GOOGLE_CLIENT_ID;
	private  String ID_TOKEN_SCOPE;
	private  String OFFLINE_TOKEN_SCOPE;
	/**
	 * Filled once in the constructor; fetchToken looks up its scope here by token type.
	 */
	private Map<GoogleTokenType,String> tokenScope = new HashMap<GoogleTokenType, String>();
	private String _token;
	private String _email;
	private Context _context;

	public GoogleSession(Context context){
		_context = context;
		// Either value is null if it was never saved or was cleared by
		// closeAndClearTokenInformation.
		_token = getPreferencesString(PREF_ID_TOKEN);
		_email = getPreferencesString(PREF_ID_TOKEN_EMAIL);
		try {
			ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
			WEB_GOOGLE_CLIENT_ID= ai.metaData.getString("com.evneto.android.google.WebAppClientId");
		} catch (PackageManager.NameNotFoundException e) {
			LogWrapper.e(TAG, "Can not get google config", e);
		}
		// Both scopes embed the same web client id; they differ in prefix, and the offline one
		// adds an api_scope list.
		ID_TOKEN_SCOPE = "audience:server:client_id:" + WEB_GOOGLE_CLIENT_ID;
		OFFLINE_TOKEN_SCOPE = "oauth2:server:client_id:" + WEB_GOOGLE_CLIENT_ID + ":api_scope:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me";
		tokenScope.put(GoogleTokenType.ID,ID_TOKEN_SCOPE);
		tokenScope.put(GoogleTokenType.OFFLINE,OFFLINE_TOKEN_SCOPE);
	}

	public String getToken() {
		return _token;
	}

	public String getEmail() {
		return _email;
	}

	/**
	 * Writes through to preferences, so the token is restored by the next GoogleSession built on
	 * this context.
	 */
	public void updateToken(String token){
		_token = token;
		setPreferencesString(PREF_ID_TOKEN, token);
	}

	public void updateEmail(String email){
		_email = email;
		setPreferencesString(PREF_ID_TOKEN_EMAIL, email);
	}

	private String getPreferencesString(String key) {
		return _context.getSharedPreferences(KH_GOOGLE_PREFERENCES, Context.MODE_PRIVATE).getString(key,null);
	}

	private void setPreferencesString(String key,String value) {
		SharedPreferences.Editor e = _context.getSharedPreferences(KH_GOOGLE_PREFERENCES, Context.MODE_PRIVATE).edit();
		e.putString(key, value);
		// commit writes synchronously; its boolean result is ignored.
		e.commit();
	}

	public void removePreferencesString(String key) {
		SharedPreferences.Editor e = _context.getSharedPreferences(KH_GOOGLE_PREFERENCES, Context.MODE_PRIVATE).edit();
		e.remove(key);
		e.commit();
	}

	/**
	 * Does nothing when no token is held, so a stored email stays in that case. Otherwise it
	 * invalidates the token in Google's cache, so the next getToken cannot return it, and clears
	 * both the fields and the preferences.
	 */
	public void closeAndClearTokenInformation(){
		if(_token!=null){
			GoogleAuthUtil.invalidateToken(_context, _token);
			removePreferencesString(PREF_ID_TOKEN);
			removePreferencesString(PREF_ID_TOKEN_EMAIL);
			_token = null;
			_email = null;
		}
	}

	/**
	 * Blocking call that must run off the main thread. Network and fatal auth errors are logged
	 * and yield null. Only UserRecoverableAuthException reaches the caller, so it can launch the
	 * consent intent.
	 */
	public String fetchToken(GoogleTokenType tokenType) throws UserRecoverableAuthException {
		String token = null;
		String scope = tokenScope.get(tokenType);
		LogWrapper.d(TAG,"google "+tokenType+" scope:" + scope);
		try {
			token = GoogleAuthUtil.getToken(_context, getEmail(), scope);
			Log.v(TAG, "google "+tokenType+" token present: " + (token != null));
		} catch (UserRecoverableAuthException userRecoverableException) {
			throw userRecoverableException;
		}catch (GoogleAuthException fatalException) {
            LogWrapper.e(TAG, "Unrecoverable error: ", fatalException);
        }catch (IOException ioException) {
            LogWrapper.e(TAG, "Exception", ioException);
        }
		return token;
	}

	private class AsyncFetchToken extends
	AsyncTask<Void, Void, String> {

		GoogleTokenAuthCallback _callback;

		GoogleTokenType _tokenType;

		/**
		 * Set in the background step and read in onPostExecute on the UI thread.
		 */
		UserRecoverableAuthException _userRecoverableAuthException;

		public AsyncFetchToken(GoogleTokenType tokenType,GoogleTokenAuthCallback callback) {
			_callback = callback;
			_tokenType = tokenType;
		}

		@Override
		protected String doInBackground(Void... params) {
			String token = null;
			try {
				token = fetchToken(_tokenType);
			} catch (UserRecoverableAuthException userRecoverableException) {
				_userRecoverableAuthException = userRecoverableException;
			}
			return token;
		}

		@Override
		protected void onPostExecute(String token) {
			// Example cases: a token is delivered; null with no recoverable exception delivers
			// null, meaning failure; null with a recoverable exception skips the callback.
			if(token != null || _userRecoverableAuthException == null){
				// Only ID tokens are persisted, and a failed fetch keeps the stored one. Offline
				// tokens are passed only to the callback.
				if(_tokenType == GoogleTokenType.ID && token != null){
					updateToken(token);
				}
				_callback.onFetchToken(token);
			} else{
				// The callback is never invoked on this path. The user's answer returns to the
				// activity under the account-picker request code.
				_callback.getActivity().startActivityForResult(
						_userRecoverableAuthException.getIntent(),
						GoogleAuthHelper.SELECT_ACCOUNT_REQUEST_CODE);
			}
		}

	}

	/**
	 * A fresh task is made per call, since an AsyncTask instance can execute only once.
	 */
	public void fetchTokenAsync(GoogleTokenType tokenType,GoogleTokenAuthCallback callback) {
		new AsyncFetchToken(tokenType,callback).execute();
	}

}
