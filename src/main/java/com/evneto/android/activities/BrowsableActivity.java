/*
 * Opens the screen that matches an incoming link path. A path containing "verified" shows a toast
 * and opens login, clearing activities above it. A path starting with "/pos/" loads that payment
 * and opens bank selection for it. Any other path of the form "/…/name" starts the automaton named
 * by its last segment. The routed flag is cleared by onNewIntent and set when routing runs, so a
 * later resume does not route the same intent twice.
 */
package com.evneto.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.Payment;
import com.evneto.android.widgets.LogWrapper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowsableActivity extends EvnetoActivity {
	private static final String TAG = BrowsableActivity.class.getSimpleName();
	/**
	 * The field is created with the activity on the main thread, so the posted routing runnable
	 * runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private boolean routed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// Routing runs 1000 ms after a resume, once for each link, and the locale is applied before
		// any screen is started.
		if (routed) {
			return;
		}
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The flag is set first, so any resume after this point does not post the routing
				// again.
				routed = true;
				setupApp();
				if (getIntent().getData() != null && getIntent().getData().getPath() != null) {
					if (getIntent().getData().getPath().contains("verified")){
						Evneto.upperToast(R.string.accountVerified);
						Intent intent = new Intent(BrowsableActivity.this, LoginActivity.class);
		                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                startActivity(intent);
					}else if(getIntent().getData().getPath().contains("/pos/")){
						// For example, "/pos/abc" yields payment id "abc". "/pos/" alone does not
						// match because .+ needs a character. "/shop/pos/abc" contains "/pos/" but
						// fails the anchored pattern, so nothing is opened.
						Pattern pat = Pattern.compile("^\\/pos\\/(.+)$");
						Matcher match = pat.matcher(getIntent().getData().getPath());
						if(match.matches()){
							LogWrapper.d(TAG, "POS PAYMENT ID :" + match.group(1));
							restClient.getPayment(match.group(1), new AppRunnable<Payment>(BrowsableActivity.this) {
								@Override
								public void doSuccess(Payment result) {
									Intent intent = new Intent(BrowsableActivity.this, PosBankSelectActivity.class);
									intent.putExtra(Constants.EXTRA_PAYMENT, result);									
									// Marks the payment flow as started from a link rather than
									// from inside the app.
									intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, false);
					                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					                startActivity(intent);									
								}
							});

						}
					}else{
						// For example, "/x/y/abc" gives group 1 "x/y" and group 2 "abc". A path
						// ending in a slash, such as "/x/", does not match and nothing happens.
						Pattern pat = Pattern.compile("^\\/(.*)\\/([^\\/]+)$");
						Matcher match = pat.matcher(getIntent().getData().getPath());
						if(match.matches())
							app.fetchAndStartAutomaton(match.group(2));
					}
				}				
			}

			private void setupApp() {				
				Locale locale = Util.getLocale();
			    Locale.setDefault(locale);
			    // Copies the current configuration so that only its locale changes before the
			    // resources are updated.
			    Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
			    config.locale = locale;
			    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());			  
			}
		}, 1000);		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A routing not run yet is posted again by the next onResume.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new link so the next routing reads it. Clearing routed lets onResume post the
        // routing again.
        setIntent(intent);
        routed = false;
	}
}
