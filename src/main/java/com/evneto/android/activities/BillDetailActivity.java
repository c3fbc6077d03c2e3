/*
 * Shows one bill in three action bar tabs (info, destinataries, stream), each backed by its own
 * fragment that receives the same arguments bundle. The bill id and archived flag come from intent
 * extras read in onCreate. onCreateOptionsMenu picks the archive or unarchive item from that flag,
 * and onOptionsItemSelected sends the matching request for the current merchant, then goes home.
 * Each tab's listener swaps its fragment into the single tab container.
 */
package com.evneto.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.evneto.android.Constants;
import com.evneto.android.R;
import com.evneto.android.fragments.BillDestinatariesTabFragment;
import com.evneto.android.fragments.BillInfoTabFragment;
import com.evneto.android.fragments.BillStreamTabFragment;

public class BillDetailActivity extends EvnetoActivity {
	String _billId;
	Boolean _archived;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// Window features must be requested before super.onCreate and setContentView, or the
		// platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_detail);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);	
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		_billId = (String) getExtraSerializable(Constants.EXTRA_BILL_ID);
		_archived = (Boolean) getExtraSerializable(Constants.EXTRA_ARCHIVED);
		// Tab navigation is switched on before any tab is added, so the first added tab's listener
		// places its fragment in the container.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// All three tab fragments share this one bundle: the bill id and the external cache
		// directory path, null while shared storage is unavailable.
		Bundle args = new Bundle();
		args.putString(BillInfoTabFragment.BILL_ID_KEY, _billId);
		args.putString(BillInfoTabFragment.CACHE_DIR_KEY, getExternalCacheDir() != null ? getExternalCacheDir().toString() : null);
		ActionBar.Tab billInfoTab = actionBar.newTab();
		billInfoTab.setText(R.string.billTabInfo);
		BillInfoTabFragment billInfo = new BillInfoTabFragment();
		billInfo.setArguments(args);
		// There is one listener per tab, and each holds its own fragment instance for the life of
		// the activity.
		BillDetailsListener billDetailsListener = new BillDetailsListener(billInfo);
		billInfoTab.setTabListener(billDetailsListener);
		actionBar.addTab(billInfoTab);
		ActionBar.Tab billDestinatariesTab = actionBar.newTab();
		billDestinatariesTab.setText(R.string.billTabDestinataries);
		BillDestinatariesTabFragment billDestinataries = new BillDestinatariesTabFragment();
		billDestinataries.setArguments(args);
		BillDetailsListener billDestinatariesListener = new BillDetailsListener(billDestinataries);
		billDestinatariesTab.setTabListener(billDestinatariesListener);
		actionBar.addTab(billDestinatariesTab);
		ActionBar.Tab billStreamTab = actionBar.newTab();
		billStreamTab.setText(R.string.billTabStream);
		BillStreamTabFragment billStream = new BillStreamTabFragment();
		billStream.setArguments(args);
		BillDetailsListener billStreamListener = new BillDetailsListener(billStream);
		billStreamTab.setTabListener(billStreamListener);
		actionBar.addTab(billStreamTab);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case R.id.archive:
				ret = true;
				// Both menu branches act on the bill id from the intent and the merchant currently
				// selected in app, and then leave through goHome.
				app.archiveBillAbstract(_billId,app.getCurrentMerchantId());
				goHome();
				break;
			case R.id.unarchive:
				ret = true;
				app.unArchiveBillAbstract(_billId,app.getCurrentMerchantId());
				goHome();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The extra must already be read, which onCreate does. True shows only unarchive and false
		// shows only archive, in each case as an always-visible action button.
		if(_archived){
			MenuItemCompat.setShowAsAction(menu.add(0, R.id.unarchive, 0, R.string.unarchive).setIcon(R.drawable.ic_unarchive), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}else{
			MenuItemCompat.setShowAsAction(menu.add(0, R.id.archive, 0, R.string.archive).setIcon(R.drawable.ic_archive), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * On selection, replaces the container content with this listener's fragment. Unselect and
	 * reselect add nothing to the transaction, so the next tab's replace is what removes the old
	 * fragment.
	 */
	private class BillDetailsListener implements ActionBar.TabListener {
	    private Fragment fragment;

	    public BillDetailsListener(Fragment fragment) {
	        this.fragment = fragment;
	    }

	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	    	// Replace removes whatever fragment sits in billTabContainer, so only the selected
	    	// tab's fragment is shown.
	    	ft.replace(R.id.billTabContainer, fragment);
	    }

	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	}
}
