/*
 * Home screen with two action bar tabs, payments and bills, each backed by a fragment that is
 * swapped into the tab container when its tab is selected. Selecting a tab stores its position in
 * the app and starts a sync for that tab's data. While resumed, the activity watches sync status
 * and tells both fragments their refresh is finished once no sync is active or pending for the
 * account. It can open a URL from its launch intent after a short delay, and back sends the user
 * to the device home screen.
 */
package com.evneto.android.activities;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.fragments.BillsFragment;
import com.evneto.android.fragments.PaymentsFragment;
import com.evneto.android.provider.EvnetoContract;
import com.evneto.android.sync.AuthenticatorService;
import com.evneto.android.sync.SyncUtils;
import com.evneto.android.widgets.StopRefreshingListener;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends EvnetoActivity {
	
	String TAG = HomeActivity.class.getSimpleName();
	/**
	 * Token from addStatusChangeListener. It is set in onResume and cleared in onPause, so the
	 * observer is registered only while the screen is resumed.
	 */
	private Object mSyncObserverHandle;
	BillsFragment billsFragment;
	PaymentsFragment paymentsFragment;
	Handler handler;
	
	/**
	 * Holds both fragments, which the sync observer notifies when refreshing ends.
	 */
	List<StopRefreshingListener> stopRefreshingListeners;
	
	@Override
	public void onBackPressed(){
		//go back to the device's home screen instead of killing this activity
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
	}
	
	private String intentUrl;    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home);
		// Runs before the tabs are set up, because selecting a tab starts a sync.
		SyncUtils.CreateSyncAccount(this);
		
		// Kept here and opened later in onResume; it is null when the launch intent carries no
		// URL.
		intentUrl = (String) getExtraSerializable(Constants.EXTRA_INTENT_URL);
		
		stopRefreshingListeners = new ArrayList<StopRefreshingListener>();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.logo_white);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Falls back to the tab stored in app when the intent has no EXTRA_HOME_TAB.
        int selectTab = getIntent().getIntExtra(Constants.EXTRA_HOME_TAB, app.getCurrentHomeTab());
        
		
		
        // Payments is added first and bills second, so their positions are 0 and 1. The switch in
        // HomeTabsListener compares these positions with HOME_TAB_PAYMENTS and HOME_TAB_BILLS, so
        // those constants must follow this order.
        ActionBar.Tab tab = actionBar.newTab();
        tab.setText(R.string.payTab);
        paymentsFragment = new PaymentsFragment();
        stopRefreshingListeners.add(paymentsFragment);
        tab.setTabListener(new HomeTabsListener(paymentsFragment));
        actionBar.addTab(tab);

        tab = actionBar.newTab();
        tab.setText(R.string.collectTab);
        billsFragment = new BillsFragment();
        stopRefreshingListeners.add(billsFragment);        
        tab.setTabListener(new HomeTabsListener(billsFragment));
        actionBar.addTab(tab);
        actionBar.setSelectedNavigationItem(selectTab);
        
        // The sync observer's delayed callback uses this handler; the observer first runs in
        // onResume, after the handler exists.
        handler = new Handler();
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Refresh, help and settings appear only in the overflow menu, in order 90, 100, 110. Help
		// and settings are handled by EvnetoActivity.
		MenuItemCompat.setShowAsAction(menu.add(0, R.id.refresh, 90, R.string.refresh), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		MenuItemCompat.setShowAsAction(menu.add(0, R.id.help, 100, R.string.help), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		MenuItemCompat.setShowAsAction(menu.add(0, R.id.settings, 110, R.string.settings), MenuItemCompat.SHOW_AS_ACTION_NEVER);

		return true;
	}


	/**
	 * Simple android:onClick handler for the "Complete Merchant" button.
	 */
	public void completeMerchant(View view) {
		Intent intent = new Intent(this, CompleteMerchantActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the current task, so CompleteMerchantActivity
        // becomes its only activity and back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret;
		
		switch (item.getItemId()) {

			case android.R.id.home:
				// The home logo is consumed with no action instead of EvnetoActivity's goHome,
				// which would launch this screen again.
				ret = true;
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}
	
    /**
     * Click handler whose View argument is unused; the call is synchronized on this activity.
     */
    public synchronized void newPayment(View view) {
        paymentsFragment.showNewPaymentDialog();
    }
    
    public synchronized void newBill(View view) {
        billsFragment.showNewBillDialog();
    }    
	
    private class HomeTabsListener implements ActionBar.TabListener {

        private Fragment fragment;

        private HomeTabsListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Each selection replaces the container's content with this tab's fragment, so the two
            // fragments never share the container.
            ft.replace(R.id.homeTabContainer, fragment);
            
            // store current tab
            app.setCurrentHomeTab(tab.getPosition());
            
            // Trigger a sync
            switch( tab.getPosition() ) {
	            case Constants.HOME_TAB_PAYMENTS:
	                Bundle bundle = PaymentsFragment.getSyncRefreshTarget();
	            	SyncUtils.TriggerRefresh( bundle, app );
	            	break;
	            case Constants.HOME_TAB_BILLS:
	                Bundle bundle2 = BillsFragment.getSyncRefreshTarget();
	                // Unlike payments, the bills sync is narrowed to the current merchant by
	                // adding its id to the refresh bundle.
	                bundle2.putLong(EvnetoContract.SYNC_EXTRAS_TARGET_ID, app.getCurrentMerchantId());
	            	SyncUtils.TriggerRefresh( bundle2, app );
	            	break;
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    }	
	
    private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
            /** Callback invoked with the sync adapter status changes. */
            @Override
            public void onStatusChanged(int which) {
                runOnUiThread(new Runnable() {
                    /**
                     * The SyncAdapter runs on a background thread. To update the UI, this runnable
                     * runs on the UI thread.
                     */
                    @Override
                    public void run() {
                    	
                    	
 						// With no sync account there is nothing to wait for, so every listener is
 						// told at once that refreshing is done.
 						Account mAccount = AuthenticatorService.GetAccount();
						if( mAccount == null ) {
							for(StopRefreshingListener stopRefreshingListener: stopRefreshingListeners) {
								if( stopRefreshingListener != null ) {
									stopRefreshingListener.setRefreshCompleted();				
								}
							}							
						}
						else {
	                    	boolean fetching = false;
	                    	
							// Both active and pending are checked, and either one counts as a sync
							// still under way, leaving the indicators on.
							fetching = ContentResolver.isSyncActive(mAccount, EvnetoContract.CONTENT_AUTHORITY);
							if( !fetching ) {
								fetching = ContentResolver.isSyncPending(mAccount, EvnetoContract.CONTENT_AUTHORITY);
							}
							
	                    	if( !fetching ) {
	  							// When no sync is running, completion is reported 1000 ms later
	  							// through handler rather than immediately.
	  							handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											for(StopRefreshingListener stopRefreshingListener: stopRefreshingListeners) {
												if( stopRefreshingListener != null ) {
													stopRefreshingListener.setRefreshCompleted();				
												}
											}							
										}
								}, 1000);
	                    	}
							
						}
                    }

					
                });
            }
        };
        
    @Override
    public void onResume() {
        super.onResume();

        // Runs the observer once by hand so the indicators match the current sync state before any
        // change event arrives; the argument is not read.
        mSyncStatusObserver.onStatusChanged(0);

        // Watch for sync state changes
        final int mask = ContentResolver.SYNC_OBSERVER_TYPE_PENDING |
                         ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
        // Only pending and active changes are observed, and onPause removes this registration.
        mSyncObserverHandle = ContentResolver.addStatusChangeListener(mask, mSyncStatusObserver);        
        
        // A null or empty URL is ignored; otherwise a wait dialog shows for one second before the
        // link opens.
        if( intentUrl != null && (!"".equals(intentUrl))) {
        	Evneto.PleaseWait();
    		new Handler().postDelayed(new Runnable() {
    			
    			@Override
    			public void run() {
    	            Intent intent = new Intent(
    	            		Intent.ACTION_VIEW,
    	            		Uri.parse(intentUrl)
    	            );
    	            // Cleared before launching, so a later onResume does not open the same URL
    	            // again.
    	            intentUrl = null;
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                	Evneto.hideProgressDialog();
    				// The view intent starts only if some activity can handle it; otherwise it is
    				// dropped after the dialog is hidden.
    				List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if( activities.size() > 0 ) {
                    	startActivity(intent);
                    }    					
    			}
    		}, 1000);    		    	
        }        
                
    }    
    
    @Override
    public void onPause() {
        super.onPause();

        // Removes the observer only when it is registered, then clears the handle so a later pause
        // does nothing.
        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
            mSyncObserverHandle = null;
        }
    }    
    
	
}
