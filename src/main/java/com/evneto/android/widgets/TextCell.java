/*
 * Base form cell around one EditText. It inflates the layout named by cellResource, uses the label
 * as hint, and applies password masking and a done action from the inherited secure and last
 * flags. The form drives it through getValue, validate, clean, requestFocus, addText and
 * backSpace, and the last two let a custom keyboard edit the text. Only the label is saved in
 * instance state.
 */
package com.evneto.android.widgets;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evneto.android.R;
import com.evneto.android.activities.FormActionActivity;

public class TextCell extends AbstractCell {
	protected TextView labelField;

	protected EditText valueField;

	protected String label;

	/**
	 * Subclasses replace this before calling super.onCreateView to inflate a different field
	 * layout.
	 */
	protected int cellResource = R.layout.text_field;

	@Override
	public View getFieldView() {
		return valueField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			label = savedInstanceState.getString("label");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(cellResource, container, false);

		valueField = (EditText) view.findViewById(R.id.valueField);

		if (label != null) {
			valueField.setHint(label);
		}

		if (secure) {
			valueField.setInputType(valueField.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			valueField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		if (last) {
			valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);

			// On the last cell, the done key asks a FormActionActivity to move on. The listener
			// returns true for every action, so none falls through to default handling.
			valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (getActivity() instanceof FormActionActivity) {
							((FormActionActivity) getActivity()).next();
						}
					}

					return true;
				}
			});
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (focused) {
			// A synthetic down and up at point 0,0 imitates a tap, so a cell marked focused
			// regains focus as if touched when the screen resumes.
			valueField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_DOWN, 0, 0, 0));
			valueField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_UP, 0, 0, 0));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("label", label);

		super.onSaveInstanceState(outState);
	}

	@Override
	public String[] getValue() {
		return new String[] { valueField.getText().toString() };
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public boolean validate() {
		// Whitespace-only text, such as three spaces, trims to length 0 and fails.
		return valueField.getText().toString().trim().length() > 0;
	}

	@Override
	public boolean isFocused() {
		return valueField.isFocused();
	}

	@Override
	public void clean() {
		valueField.setText("");
	}

	@Override
	public boolean requestFocus() {
		return valueField.requestFocus();
	}

	@Override
	public void addText(CharSequence text) {
		valueField.append(text);
	}

	@Override
	public void backSpace() {
		CharSequence text = valueField.getText();

		if (text.length() > 0) {
			// Drops the last character, so "12.5" becomes "12."; empty text is left alone.
			valueField.setText(text.subSequence(0, text.length() - 1));
		}

		// Puts the caret after the last character so the next addText input continues at the end.
		valueField.setSelection(valueField.getText().length());
	}
}
