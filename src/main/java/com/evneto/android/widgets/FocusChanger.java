package com.evneto.android.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Moves the focus to the next field once the watched text holds length characters.
 */
public class FocusChanger implements TextWatcher {

	private EditText _nextField;
	private int _length;

	public FocusChanger(EditText nextField, int length) {
		_nextField = nextField;
		_length = length;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() >= _length) {
			_nextField.requestFocus();
		}
	}
}
