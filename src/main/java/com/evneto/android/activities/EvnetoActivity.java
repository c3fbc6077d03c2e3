/*
 * Base activity shared by the app's screens. On create it can lock the screen to portrait and
 * caches the application object and its rest client. On start it registers itself as the app's
 * current activity and begins analytics tracking, and it records whether it is between onResume
 * and onPause. Navigation goes through goHome, which picks HomeActivity or WelcomeActivity by
 * login state; both the back key and the home menu item use it. Logout, help and settings are
 * handled in the shared options menu.
 */
package com.evneto.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.RestClient;
import com.evneto.android.widgets.LogWrapper;

import java.io.Serializable;

public abstract class EvnetoActivity extends ActionBarActivity {
	
	public Evneto app;
	protected RestClient restClient;

    private boolean _running = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A boolean resource, so the lock can differ by device configuration; when it is true the
		// orientation is fixed to portrait.
		if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		// Subclasses must call super.onCreate before using app or restClient, since both are set
		// only here.
		app = (Evneto) getApplication();	
		restClient = app.getRestClient();
	}	
	
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    LogWrapper.d("TRACKER END", getLocalClassName());
	    
	    EasyTracker.getInstance(this).activityStop(this);
	}


	@Override
	protected void onStart() {
	    super.onStart();
	    // Recorded on every start so that app.getCurrentActivity, which the logout and settings
	    // intents use, refers to the visible screen.
	    app.setCurrentActivity(this);
	    
	    LogWrapper.d("TRACKER START", getLocalClassName());
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	
	@Override
	protected void onDestroy() {
		Evneto.hideProgressDialog();
		
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();
        _running = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // _running is true only between onResume and onPause, and isRunning reports it.
        _running = true;
        
    }
    
    protected void backToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP closes the activities above an existing LoginActivity in the task instead of
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);  
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret;
		
		switch (item.getItemId()) {

			case android.R.id.home:
				goHome();
				ret = true;
				break;
			case R.id.logout:
			{
				// Logout runs before the login screen opens, and CLEAR_TOP unwinds the stack down
				// to an existing LoginActivity.
				app.logout();
				Intent intent = new Intent(app.getCurrentActivity(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ret = true;
				break;
			}
			case R.id.help:
			{
	            Intent intent = new Intent(
	            		Intent.ACTION_VIEW,
	            		Uri.parse("https://help.example/zendesk/support")
	            );
				startActivity(intent);
				ret = true;
				break;
			}
			case R.id.settings:
			{
				Intent intent = new Intent(app.getCurrentActivity(), SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ret = true;
				break;
			}				
			default:
				// Ids this switch does not handle, such as ones a subclass adds, go to the
				// framework, and its result is returned.
				ret = super.onOptionsItemSelected(item);
		}

		
		return ret;
	}
	
	
	@Override
	public void onBackPressed() {
		// Back never just finishes this screen; it always navigates home, or to the welcome screen
		// when the user is logged out.
		goHome();
	}	
	
    public boolean isRunning() {
        return _running;
    }     
    
    /**
     * Example: logged in with tab 1 and a url gives a HomeActivity intent with EXTRA_HOME_TAB 1
     * and EXTRA_INTENT_URL. Logged out, the tab is dropped and WelcomeActivity gets only the url.
     * setFlags replaces any earlier flags with CLEAR_TOP alone.
     */
    public void goHome(int tab, String url) {
        Intent intent = null;
        if( app.isLoggedIn() ) {
            intent = new Intent(this, HomeActivity.class);
            intent.putExtra(Constants.EXTRA_HOME_TAB, tab);
        } 
        else {
        	intent = new Intent(this, WelcomeActivity.class);
        }
        
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if( url != null ) {
        	intent.putExtra(Constants.EXTRA_INTENT_URL, url);
        }
        startActivity(intent);     	
    }
    
    public void goHome() {
    	// Uses the tab stored in app, so home reopens on the last selected tab.
    	goHome(app.getCurrentHomeTab(), null);
    }
    
    public void goHome(String url) {
    	goHome(app.getCurrentHomeTab(), url);
    }
    
    
    /**
     * Returns null when the intent has no extras bundle or the key is absent.
     */
    protected Serializable getExtraSerializable( String key ) {
    	Bundle extras = getIntent().getExtras();
    	return ( extras == null ? null : extras.getSerializable(key) );
    }
	
}
