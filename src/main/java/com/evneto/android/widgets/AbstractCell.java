/*
 * Base fragment for form cells. It keeps an id and three flags across recreation through the
 * instance state, and registers itself with the hosting FormActionActivity when it has an id.
 * Subclasses supply field access, validation, value reading and text editing, and the host can
 * drive input through addText and backSpace.
 */
package com.evneto.android.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evneto.android.activities.FormActionActivity;

/*
 * Base fragment for every other cell type.
 */
public abstract class AbstractCell extends Fragment {
	
	/**
	 * A cell with a null id is never registered with the activity.
	 */
	protected String cellId;
	protected boolean secure = false;
	protected boolean focused = false;
	protected boolean last = false;
	
	public String getCellId() {
		return cellId;
	}
	
	public void setCellId(String cellId) {
		this.cellId = cellId;
	}
	
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	public void setFocused(boolean focused) {
		this.focused = focused;
	}
	
	public void setLast (boolean last) {
		this.last = last;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// State is restored before registration, so a recreated fragment registers again under its
		// saved id.
		if(savedInstanceState != null) {
			cellId = savedInstanceState.getString("cellId");
			secure = savedInstanceState.getBoolean("secure", false);
			focused = savedInstanceState.getBoolean("focused", false);
			last = savedInstanceState.getBoolean("last", false);
		}
		// The cast requires the host activity to be a FormActionActivity; any other host throws
		// ClassCastException.
		if(cellId != null) {
			((FormActionActivity)getActivity()).putCell(this);
		}
	} 

    @Override
    public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putString("cellId", cellId);
		outState.putBoolean("secure", secure);
		outState.putBoolean("focused", focused);
		outState.putBoolean("last", last);
		super.onSaveInstanceState(outState);
    }
	
	public abstract View getFieldView();
	
	public abstract void clean();
	
	public abstract boolean validate();
	
	public abstract String[] getValue();
	
	public abstract boolean requestFocus();
	
	public abstract void addText(CharSequence text);
	
	public abstract void backSpace();
	
	public abstract boolean isFocused();
	
}
