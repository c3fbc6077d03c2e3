/*
 * A form cell of three short text fields with a label each. FocusChanger watchers built with
 * length 2 link the first field to the second and the second to the third. Input masking follows
 * the secure flag. On the last cell the done action calls next on the activity. When the cell is
 * focused, onResume simulates a tap on the first field. addText, backSpace and getFieldView all
 * act on the field that has focus, with the third field as the fallback. Labels are kept across
 * recreation alongside the base-class state.
 */
package com.evneto.android.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.evneto.android.R;
import com.evneto.android.activities.FormActionActivity;

public class CoordinatesCell extends AbstractCell {

	/**
	 * Length passed to each FocusChanger watcher.
	 */
	private static final int TEXT_LENGTH = 2;
	/**
	 * Holds at least three entries whenever non-null, since setLabels rejects shorter arrays; only
	 * the first three are shown.
	 */
	private String[] labels;
	private EditText firstCoordinateField;
	private EditText secondCoordinateField;
	private EditText thirdCoordinateField;
	private TextView firstCoordinateLabel;
	private TextView secondCoordinateLabel;
	private TextView thirdCoordinateLabel;
	private Handler uiHandler;

	@Override
	public View getFieldView() {
		return getCurrentField();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Only the labels are restored here; super.onCreate restores the id and the flags.
			this.labels = savedInstanceState.getStringArray("labels");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coordinates_field, container,
				false);

		firstCoordinateLabel = (TextView) view
				.findViewById(R.id.firstCoordinateLabel);
		secondCoordinateLabel = (TextView) view
				.findViewById(R.id.secondCoordinateLabel);
		thirdCoordinateLabel = (TextView) view
				.findViewById(R.id.thirdCoordinateLabel);
		
		// With null labels, the label text from the layout stays as it is.
		if (this.labels != null) {
			firstCoordinateLabel.setText(this.labels[0]);
			secondCoordinateLabel.setText(this.labels[1]);
			thirdCoordinateLabel.setText(this.labels[2]);
		}
		
		firstCoordinateField = (EditText) view
				.findViewById(R.id.firstCoordinateField);
		secondCoordinateField = (EditText) view
				.findViewById(R.id.secondCoordinateField);
		thirdCoordinateField = (EditText) view
				.findViewById(R.id.thirdCoordinateField);

		if (this.secure) {
			firstCoordinateField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			secondCoordinateField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			thirdCoordinateField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		// Sets the method in both cases, with null clearing the masking, so the view always
		// follows the current secure flag.
		firstCoordinateField.setTransformationMethod(this.secure ? PasswordTransformationMethod.getInstance() : null);
		secondCoordinateField.setTransformationMethod(this.secure ? PasswordTransformationMethod.getInstance() : null);
		thirdCoordinateField.setTransformationMethod(this.secure ? PasswordTransformationMethod.getInstance() : null);
		// The watchers chain first to second and second to third; the third field has none.
		firstCoordinateField.addTextChangedListener(new FocusChanger(secondCoordinateField, TEXT_LENGTH));
		secondCoordinateField.addTextChangedListener(new FocusChanger(
				thirdCoordinateField, TEXT_LENGTH));
		// Only the last cell maps the done key to next(). The listener returns true, consuming the
		// action, even when the host is not a FormActionActivity.
		if (this.last) {
			thirdCoordinateField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			thirdCoordinateField
					.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE
									&& getActivity() instanceof FormActionActivity) {
								((FormActionActivity) getActivity()).next();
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
		// After 200 ms, sends a down and then an up touch event at (0, 0) to the first field, as a
		// tap would.
		if (focused) {
			if (uiHandler == null) {
				// Created lazily in onResume, which runs on the main thread, so the posted
				// runnable runs there too.
				uiHandler = new Handler();
			}
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					firstCoordinateField
							.dispatchTouchEvent(MotionEvent.obtain(
									SystemClock.uptimeMillis(),
									SystemClock.uptimeMillis(),
									MotionEvent.ACTION_DOWN, 0, 0, 0));
					firstCoordinateField.dispatchTouchEvent(MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
							0, 0, 0));
				}
			}, 200);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Labels go into the same bundle as the base-class state.
		outState.putStringArray("labels", this.labels);
		super.onSaveInstanceState(outState);
	}

	@Override
	public String[] getValue() {
		// Values are returned in field order, first to third, as raw unvalidated text.
		String[] value = {
				firstCoordinateField.getText().toString(),
				secondCoordinateField.getText().toString(),
				thirdCoordinateField.getText().toString() };
		return value;
	}

	public void setLabels(String... labels) {
		// An array shorter than three is ignored and the previous labels are kept.
		if (labels.length >= 3) {
			this.labels = labels;
		}
	}

	@Override
	public boolean validate() {
		// A field holding only whitespace counts as empty.
		return firstCoordinateField.getText().toString().trim().length() > 0
                && secondCoordinateField.getText().toString().trim().length() > 0
                && thirdCoordinateField.getText().toString().trim().length() > 0;
    }

	@Override
	public boolean isFocused() {
        return firstCoordinateField.isFocused() || secondCoordinateField.isFocused() || thirdCoordinateField.isFocused();
    }

	@Override 
	public void clean() {
		// Clears only the field that has focus; the others are left untouched.
		if(firstCoordinateField.isFocused()) {
    		firstCoordinateField.setText("");
    	}
    	if(secondCoordinateField.isFocused()) {
    		secondCoordinateField.setText("");
    	}
    	if(thirdCoordinateField.isFocused()) {
    		thirdCoordinateField.setText("");
    	}
	}

	@Override
	public boolean requestFocus() {
		// Focuses the first empty field, or the first field when all three are filled. Example:
		// first "12" and second empty gives focus to the second.
		return firstCoordinateField.length() == 0 ? firstCoordinateField.requestFocus() : 
			secondCoordinateField.length() == 0 ? secondCoordinateField.requestFocus() :
				thirdCoordinateField.length() == 0 ? thirdCoordinateField.requestFocus() :
					firstCoordinateField.requestFocus();
	}

	@Override
	public void addText(CharSequence text) {
		getCurrentField().append(text);		
	}

	@Override
	public void backSpace() {
		EditText currentField = getCurrentField();
		CharSequence text = currentField.getText();
		// Removes the last character; on an empty field nothing is removed.
		if (text.length() > 0) {
			currentField.setText(text.subSequence(0, text.length()-1));
		} 
		// Puts the cursor at the end after the text is replaced.
		currentField.setSelection(currentField.getText().length());
	}

	private EditText getCurrentField() {
		// When no field has focus the third one is returned, so addText and backSpace then act on
		// it.
		return 
			firstCoordinateField.hasFocus() ? firstCoordinateField : secondCoordinateField.hasFocus() ? secondCoordinateField
			: thirdCoordinateField;
	}
}
