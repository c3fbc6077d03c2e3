/*
 * Wraps every content layout in a settings frame with its own toolbar, whose navigation button
 * finishes the screen. Subclasses share the app object and rest client. The toolbar field is
 * assigned only in setContentView, so onCreate's toolbar setup depends on that call having already
 * run. The back key and the home menu item go to goHome, while goSettings and goEmailPreferences
 * open those preference screens with CLEAR_TOP.
 */
package com.evneto.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.RestClient;
import com.evneto.android.widgets.LogWrapper;

import java.io.Serializable;

/**
 * Preference screen that repeats EvnetoActivity's app setup, analytics and goHome logic, since it
 * extends PreferenceActivity instead.
 */
public class EvnetoPreferenceActivity extends PreferenceActivity {
	
	protected Evneto app;
	protected RestClient restClient;
	
	Toolbar toolbar;
	
	@Override
	public void setContentView(int layoutResID) {
	    // The temporary LinearLayout parent supplies layout params so the frame's root layout
	    // attributes apply; attachToRoot is false, so it is not added to that parent.
	    ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.settings_activity, new LinearLayout(this), false);

	    toolbar = (Toolbar) contentView.findViewById(R.id.action_bar);
	    
	    // This button finishes the screen, unlike the back key and the home menu item, which call
	    // goHome.
	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EvnetoPreferenceActivity.this.finish();
				
			}
		});
	    
	    ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
	    // The requested layout is inflated into content_wrapper and attached there, so the
	    // preference content sits below the toolbar.
	    LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
	    getWindow().setContentView(contentView);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (Evneto) getApplication();	
		restClient = app.getRestClient();
		
		// Requires toolbar to be non-null here, which holds only if the setContentView override
		// ran during super.onCreate.
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setTitle(R.string.settings);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret;
		
		switch (item.getItemId()) {

			case android.R.id.home:
				// Leaves the settings screen for home or welcome, following the rules in goHome
				// below.
				goHome();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}

		
		return ret;
	}
	


    /**
     * Same rules as EvnetoActivity.goHome: logged in goes to HomeActivity on the given tab,
     * otherwise WelcomeActivity. A null url adds no extra.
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
    	goHome(app.getCurrentHomeTab(), null);
    }
    
    public void goHome(String url) {
    	goHome(app.getCurrentHomeTab(), url);
    }	
    
    @Override
    public void onBackPressed() {
		// Back returns home rather than to the previous screen, the same as EvnetoActivity.
		goHome();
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
	    // Makes this screen the app's current activity while it is started, as the other
	    // activities do.
	    app.setCurrentActivity(this);
	    
	    LogWrapper.d("TRACKER START", getLocalClassName());
	    EasyTracker.getInstance(this).activityStart(this);
	}    
	
    protected void goSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);             
    }
    
    protected void goEmailPreferences() {
        Intent intent = new Intent(this, EmailPreferenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);             
    }    
    
    
    /**
     * Returns null when the intent has no extras bundle or the key is absent.
     */
    protected Serializable getExtraSerializable( String key ) {
    	Bundle extras = getIntent().getExtras();
    	return ( extras == null ? null : extras.getSerializable(key) );
    }	
	
}
