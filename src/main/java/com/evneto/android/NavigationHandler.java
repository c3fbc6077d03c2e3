/*
 * Builds the navigation list for an activity and handles clicks on it. The constructor fills one
 * entry, login when the user is logged out and logout otherwise; getNavigationAdapter lazily wraps
 * that same list, and onItemClick looks up the clicked position in it, starts the target activity
 * and finishes the current one.
 */
package com.evneto.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evneto.android.activities.LoginActivity;
import com.evneto.android.activities.LogoutActivity;
import com.evneto.android.automaton.EvnetoContextWrapper;
import com.evneto.android.domain.ActivityItem;
import com.evneto.android.domain.SectionItem;
import com.evneto.android.widgets.NavigationAdapter;

import java.util.ArrayList;
import java.util.List;

public class NavigationHandler extends EvnetoContextWrapper implements AdapterView.OnItemClickListener {

	private Activity _activity;
	private NavigationAdapter<NavigationItem> _navigationAdapter;
	private List<NavigationItem> _navigationItems;
	
	public NavigationHandler(Activity activity) {
		super(activity);
		_activity = activity;
		_navigationItems = new ArrayList<NavigationItem>();
		// Login state is read only here, so a later change shows only in a newly built handler.
		if (!getEvnetoApplication().isLoggedIn()) {
			_navigationItems.add(new ActivityItem(LoginActivity.class,getString(R.string.loginLabel), null, R.drawable.ic_person));
		} else {
			_navigationItems.add(new ActivityItem(LogoutActivity.class,getString(R.string.logout), null, R.drawable.ic_logout));
		}
	}
    
	/**
	 * Synchronized so concurrent callers all receive one adapter instance.
	 */
	public synchronized NavigationAdapter<NavigationItem> getNavigationAdapter() {
        if (_navigationAdapter == null) {
        	_navigationAdapter = new NavigationAdapter<NavigationItem>(getBaseContext(), _navigationItems);
    		_navigationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        return _navigationAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Indexing the list directly works because the adapter displays this same list.
		NavigationItem item = _navigationItems.get(position);
		if (item instanceof ActivityItem) {
			startActivity( new Intent(_activity,((ActivityItem)item).getCls() ));
			_activity.finish();
		} else if (item instanceof SectionItem){
			Class<?> cls = ((SectionItem)item).getCls();
			// A section with no target class ignores the click and the current activity stays
			// open.
			if (cls != null) {
				startActivity( new Intent(_activity, cls));
				_activity.finish();
			}
		}
	}
}
