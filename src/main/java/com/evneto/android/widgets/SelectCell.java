/*
 * Form cell that lets the user pick one of a fixed array of labels in a single-choice dialog and
 * reports the chosen position as its value. Tapping the field opens the dialog, and picking a row
 * writes its label into the field and records the index. The label, options and index are saved
 * and restored in onCreate.
 */
package com.evneto.android.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evneto.android.R;

public class SelectCell extends AbstractCell {
	private static final String TAG = SelectCell.class.getSimpleName();

	private EditText pickerField;

	private String label;

	private String[] optionLabels;

	/**
	 * Null means nothing has been chosen; it drives both getValue and validate.
	 */
	private Integer selectedIndex;

	@Override
	public View getFieldView() {
		return pickerField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			label = savedInstanceState.getString("label");

			optionLabels = savedInstanceState.getStringArray("optionLabels");

			// The index is saved only when set, so checking for the key keeps null distinct from a
			// real choice of 0.
			if (savedInstanceState.containsKey("selectedIndex")) {
				selectedIndex = savedInstanceState.getInt("selectedIndex");
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_field, container, false);

		pickerField = (EditText) view.findViewById(R.id.fieldPicker);

		if (label != null) {
			pickerField.setText(label);
		}

		pickerField.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());

						// optionLabels must be set before the field is tapped, because its length
						// is read here.
						LogWrapper.d(TAG, "OPTIONS: " + optionLabels.length);

						// With no choice yet, the dialog preselects the first option, but
						// selectedIndex stays null until a row is tapped.
						adb.setSingleChoiceItems(optionLabels, selectedIndex != null ? selectedIndex : 0, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										pickerField.setText(optionLabels[i]);

										selectedIndex = i;

										dialogInterface.dismiss();
									};
								});

						adb.setNegativeButton(getString(R.string.cancel), null);

						if (label != null) {
							adb.setTitle(label);
						}

						adb.show();
					}
				});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("label", label);

		outState.putStringArray("optionLabels", optionLabels);

		if (selectedIndex != null) {
			outState.putInt("selectedIndex", selectedIndex);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public String[] getValue() {
		// Returns the index as text rather than the label; for example, picking the third label
		// gives "2".
		return selectedIndex != null ? new String[] { selectedIndex.toString() } : null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public boolean validate() {
		return selectedIndex != null;
	}

	public void setOptionLabels(String[] optionLabels) {
		this.optionLabels = optionLabels;
	}

	@Override
	public boolean isFocused() {
		return false;
	}

	@Override
	public void clean() {}

	@Override
	public boolean requestFocus() {
		return false;
	}

	@Override
	public void addText(CharSequence text) {}

	@Override
	public void backSpace() {}
}
