/*
 * Keeps the session's app token and current merchant id in the app's private shared preferences.
 * Each getter reads the stored value afresh; each setter and logout commits synchronously before
 * returning, and logout removes both keys.
 */
package com.evneto.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class EvnetoSessionManager {

	private static final String PREF_APP_TOKEN = "prefAppToken";
	private static final String PREF_CURRENT_MERCHANT_ID = "currentMerchantId";
	private Context _context;
	private static final String TAG = EvnetoSessionManager.class.getSimpleName();

	private SharedPreferences getSharedPreferences() {
		return _context.getSharedPreferences(Evneto.KH_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	public EvnetoSessionManager(Context context) {
		_context = context;
	}

	public void logout() {
		SharedPreferences.Editor prefs = getSharedPreferences().edit();
		prefs.remove(PREF_APP_TOKEN);
		prefs.remove(PREF_CURRENT_MERCHANT_ID);
		prefs.commit();
	}

	public void setAppToken(String appToken) {
		SharedPreferences.Editor prefs = getSharedPreferences().edit();
		prefs.putString(PREF_APP_TOKEN, appToken);
		prefs.commit();
	}

	/**
	 * The generated UUID is not stored; pass it to setAppToken to keep it.
	 */
	public String createTemporalAppToken() {
		return UUID.randomUUID().toString();
	}

	public String getAppToken() {
		return getSharedPreferences().getString(PREF_APP_TOKEN, null);
	}

	public Long getCurrentMerchantId() {
		// Returns 0 when nothing is stored, for example after logout.
		return getSharedPreferences().getLong(PREF_CURRENT_MERCHANT_ID, 0);
	}

	public void setCurrentMerchantId(Long currentMerchantId) {
		SharedPreferences.Editor prefs = getSharedPreferences().edit();
		// Unboxing a null id here throws.
		prefs.putLong(PREF_CURRENT_MERCHANT_ID, currentMerchantId);
		prefs.commit();
	}
}
