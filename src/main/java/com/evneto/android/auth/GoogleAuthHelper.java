/*
 * Drives Google sign-in in three asynchronous steps. The click listener opens the account picker,
 * and the activity must forward its result to onActivityResult. That method stores the chosen
 * email and asks GoogleSession for an ID token, which GoogleSession saves before calling back.
 * evnetoLogin then sends it with a temporary app token. If the server answers "not-exists", an
 * offline token is fetched and evnetoCreateUserAndLogin sends both tokens to create the account.
 * Either successful path adopts the temporary token, stores user and merchants, sends the push id
 * and opens HomeActivity.
 */
package com.evneto.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.AccountPicker;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.RestClient;
import com.evneto.android.activities.HomeActivity;
import com.evneto.android.activities.EvnetoActivity;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.LoginResponse;
import com.evneto.android.widgets.LogWrapper;

/**
 * Drives Google sign-in: account picker, ID token, evneto login, and account creation with an
 * offline token when the server has no user.
 */
public class GoogleAuthHelper {
	
	private RestClient _restClient;
	/**
	 * Shared by the account picker and by GoogleSession's recovery intent, so both results come
	 * back through onActivityResult.
	 */
	public static final int SELECT_ACCOUNT_REQUEST_CODE = 99;
	private static final String TAG = GoogleAuthHelper.class.getSimpleName();
    private EvnetoActivity _owner;
    private GoogleSession _session;
    
	public GoogleAuthHelper(EvnetoActivity activity, RestClient restClient) {
		_owner = activity;
		_session = new GoogleSession(activity);
		_restClient = restClient;
	}
	
    



    /**
     * Shows the wait dialog at once. Only the no-account branch hides it here; otherwise it stays
     * up until onActivityResult or a later callback.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Evneto.PleaseWait();
	    	AccountManager am = AccountManager.get(_owner);
	    	
	        // With zero Google accounts on the device no picker is shown, only a toast.
	        Account[] accounts = am.getAccountsByType("com.google");
	        if(accounts.length < 1){
	            Evneto.hideProgressDialog();
	            Evneto.upperToast(R.string.noGoogleAccount);
	        } else {
	            // The picker is limited to Google accounts, and alwaysPromptForAccount is false.
	            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},false, null, null, null, null);
	            _owner.startActivityForResult(intent, GoogleAuthHelper.SELECT_ACCOUNT_REQUEST_CODE);
	        }
		}
	};

    /**
     * Reads the token from _session rather than from a callback argument. This works because the
     * ID fetch stores its token before calling back.
     */
    private void evnetoLogin() {
        LogWrapper.d(TAG,"Starting evneto google id token auth");
        Evneto.PleaseWait();
        LogWrapper.d(TAG,"LOGIN TOKEN present: " + (_session.getToken() != null));
        // Kept final so the callback can adopt exactly the token that was sent.
        final String temporalAppToken = _owner.app.createTemporalAppToken();
        _restClient.googleLogin(_session.getToken(), temporalAppToken, new AppRunnable<LoginResponse>(_owner) {
        	
			@Override
			public void doSuccess(LoginResponse result) {
                Evneto.PleaseWait();

				// A reply with isSuccess false shows the server's error text and clears the
				// dialog.
				if(result.isSuccess()){
					_owner.app.setAppToken(temporalAppToken);
    				_owner.app.updateUserAndMerchants(result.getUser(), result.getMerchants());
    				_owner.app.setCurrentMerchantId(result.getUser().getCurrentMerchant());

                    // Fire-and-forget push registration; its success handler is empty.
                    _restClient.updateNotificationToken(true, _owner.app.getPushRegistrationId(),new AppRunnable<AppResponse>(_owner) {
                        @Override
                        public void doSuccess(AppResponse result) {}
                    });

                    Intent intent = new Intent(_owner.getBaseContext(), HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    _owner.startActivity(intent);
				}else{
					Evneto.hideProgressDialog();
					Evneto.upperToast(result.getError());
				}
			}
			
			@Override
			public void doFail(final LoginResponse result) {
                Evneto.PleaseWait();
                if(result.getError().equals("not-exists")){
	                    // Offline tokens are not persisted by GoogleSession; this one reaches only
	                    // evnetoCreateUserAndLogin.
	                    _session.fetchTokenAsync(GoogleTokenType.OFFLINE,new GoogleTokenAuthCallback(){
	
	                        @Override
	                        public void onFetchToken(String token) {
	                            LogWrapper.d(TAG, "CREATE TOKEN present: " + (token != null));
	                            if (token == null) {
	                                Evneto.hideProgressDialog();
	                                Evneto.upperToast(R.string.noInternetConnection);
	                            } else {
	                                evnetoCreateUserAndLogin(token);
	                            }
	                        }
	
	                        @Override
	                        public Activity getActivity() {
	                            return _owner;
	                        }
	                    });
	            } else {
	                LogWrapper.e(TAG, "login error: " + result.getError());
	                // The cached Google token is invalidated and its stored values removed before
	                // the app-level logout.
	                _session.closeAndClearTokenInformation();
	                _owner.app.logout();
	                Evneto.upperToast(R.string.sessionExpired);
	            }
			}
		});
	}

    /**
     * Sends the stored ID token together with the offline token, so the ID token from the earlier
     * fetch must still be held in _session.
     */
    private void evnetoCreateUserAndLogin(String token) {
        Evneto.PleaseWait();
        LogWrapper.d(TAG,"Starting evneto google offline token auth");
        // A new temporary token, separate from the one made in evnetoLogin.
        final String temporalAppToken = _owner.app.createTemporalAppToken();
        _restClient.googleCreateAndLogin(_session.getToken(), token, temporalAppToken, new AppRunnable<LoginResponse>(_owner) {

            @Override
            public void doSuccess(LoginResponse result) {
                Evneto.PleaseWait();
                if(result.isSuccess()){
                    LogWrapper.d(TAG,"Account created successfully");
                    _owner.app.setAppToken(temporalAppToken);
                    _owner.app.updateUserAndMerchants(result.getUser(), result.getMerchants());
                    _owner.app.setCurrentMerchantId(result.getUser().getCurrentMerchant());
                    _restClient.updateNotificationToken(true,  _owner.app.getPushRegistrationId(),new AppRunnable<AppResponse>(_owner) {
                        @Override
                        public void doSuccess(AppResponse result) {
						}
                    });
                    Intent intent = new Intent(_owner.getBaseContext(), HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    _owner.startActivity(intent);
                }else{
                    Evneto.hideProgressDialog();
                    Evneto.upperToast(result.getError());
                }
            }

            @Override
            public void doFail(final LoginResponse result) {
                // Clears the Google session. Unlike evnetoLogin, it does not call app.logout.
                _session.closeAndClearTokenInformation();
                Evneto.upperToast(R.string.sessionExpired);
            }
        });
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Evneto.PleaseWait();
    	// Only a successful result for the account-picker request code is handled; cancelled or
    	// other results only hide the wait dialog.
    	if (requestCode == SELECT_ACCOUNT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
    		// The chosen account name is stored so later token fetches use this email.
    		_session.updateEmail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            LogWrapper.d(TAG,"Selected mail for google auth: " + _session.getEmail());
            // On success GoogleSession saves the ID token before this callback runs, which
            // evnetoLogin relies on.
            _session.fetchTokenAsync(GoogleTokenType.ID,new GoogleTokenAuthCallback() {
				
				@Override
				public void onFetchToken(String token) {
					// A fetch that failed (no network) gives no token, and nothing is sent.
					if (token == null) {
						Evneto.hideProgressDialog();
						Evneto.upperToast(R.string.noInternetConnection);
					} else {
						evnetoLogin();
					}
				}
				
				// GoogleSession uses this activity to launch the recovery intent when user consent
				// is needed.
				@Override
				public Activity getActivity() {
					return _owner;
				}
			});
        } else {
            Evneto.hideProgressDialog();
        }
    }
}
