/*
 * Forwards the owning activity's lifecycle calls to a Facebook UiLifecycleHelper, whose status
 * callback sends each session change to onSessionStateChange. When the session is open and the
 * activity still running, the Facebook access token and a new temporary app token are sent to the
 * server for login. On success the temporary token becomes the app token, user and merchant data
 * are stored, the push registration id is sent, and HomeActivity is opened. onCreate must run
 * before the other lifecycle methods, because they all dereference _uiHelper.
 */
package com.evneto.android.auth;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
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
 * Bridges Facebook session state changes to a evneto login for the owning activity.
 */
public class FacebookAuthHelper {

	private static final String TAG = FacebookAuthHelper.class.getSimpleName();
	/**
	 * Null until onCreate builds it.
	 */
	private UiLifecycleHelper _uiHelper;
	EvnetoActivity _owner;
    RestClient _restClient;
	
	public FacebookAuthHelper(EvnetoActivity activity, RestClient restClient) {
		_owner = activity;
        _restClient = restClient;
	}

	public void onPause() {
		_uiHelper.onPause();
	}

	public void onResume() {
		_uiHelper.onResume();
	}

	public void onDestroy() {
		_uiHelper.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		_uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) {
	    _uiHelper = new UiLifecycleHelper(_owner, callback);
	    _uiHelper.onCreate(savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState) {
		_uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Field initializers run before the constructor body, so this callback already exists when
	 * onCreate hands it to the UiLifecycleHelper.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	public void onSessionStateChange(Session session, SessionState state, Exception exception) {

	    // Changes that arrive after the activity stopped running are dropped, so no login or
	    // navigation starts from an inactive screen.
	    if(!_owner.isRunning()){
	    	return;
	    }
	    
	    if (session.isOpened()) {
	        LogWrapper.d(TAG,"starting facebook auth");
	        Evneto.PleaseWait();
	        // The temporary token is sent with the request and adopted only if the server accepts
	        // the login.
	        final String temporalAppToken = _owner.app.createTemporalAppToken();
	        _restClient.facebookLogin(session.getAccessToken(), temporalAppToken, new AppRunnable<LoginResponse>(_owner){
	
				@Override
				public void doSuccess(LoginResponse result) {
					if(result.isSuccess()){
	
						_owner.app.setAppToken(temporalAppToken);
						_owner.app.updateUserAndMerchants(result.getUser(), result.getMerchants());
						_owner.app.setCurrentMerchantId(result.getUser().getCurrentMerchant());
	
						// Fire-and-forget registration; its success handler does nothing.
						_restClient.updateNotificationToken(true, _owner.app.getPushRegistrationId(),new AppRunnable<AppResponse>(_owner) {
							@Override
							public void doSuccess(AppResponse result) {}
						});
	
						Intent intent = new Intent(_owner.getBaseContext(), HomeActivity.class);
						// CLEAR_TOP removes activities above an existing HomeActivity instead of
						// stacking a second one.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						_owner.startActivity(intent);
					}else{
						Evneto.hideProgressDialog();
						Evneto.upperToast(result.getError());
					}
				}
	
				@Override
				protected void doFail(LoginResponse result) {
					// A failed request logs the app out and shows the session-expired message,
					// rather than the server error shown in the isSuccess false branch.
					LogWrapper.e(TAG, "login error: " + result.getError());
					_owner.app.logout();
					Evneto.upperToast(R.string.sessionExpired);
				}
	        });
	    }
	}

	/**
	 * Static, so callable without a helper; it closes the active session only when one exists and
	 * is open.
	 */
	public static void logout() {
		Session sess = Session.getActiveSession();
		if(sess != null && sess.isOpened()){
			sess.close();
		}
	}



}
