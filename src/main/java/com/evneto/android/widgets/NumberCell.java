/*
 * Text cell that swaps in the number-field layout by setting cellResource just before TextCell
 * inflates it in onCreateView.
 */
package com.evneto.android.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evneto.android.R;

public class NumberCell extends TextCell {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.cellResource = R.layout.number_field;
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
