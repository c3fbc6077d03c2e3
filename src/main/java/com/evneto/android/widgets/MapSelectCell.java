/*
 * Form cell that lets the user pick one entry of a key-to-label map in a single-choice dialog and
 * reports the chosen key as its value. setOptionLabels splits the map into two parallel lists that
 * share indexes: labels for display and keys for the value. Tapping the picker field opens the
 * dialog, and choosing a row updates the field text, the key and the index together. The label,
 * both lists, the key and the index are saved and restored in onCreate, so they survive
 * recreation.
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

import java.util.ArrayList;
import java.util.HashMap;

public class MapSelectCell extends AbstractCell {
	private static final String TAG = MapSelectCell.class.getSimpleName();

	private EditText pickerField;

	private String label;

	private ArrayList<String> optionLabels = new ArrayList<String>();

	private ArrayList<String> optionKeys = new ArrayList<String>();

	private String selectedValue;

	/**
	 * Starts at 0, so the dialog preselects the first option before anything is chosen, while
	 * selectedValue stays null until a row is picked.
	 */
	private int selectedIndex = 0;

	@Override
	public View getFieldView() {
		return pickerField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			label = savedInstanceState.getString("label");

			optionLabels = (ArrayList<String>) savedInstanceState.getSerializable("optionLabels");

			optionKeys = (ArrayList<String>) savedInstanceState.getSerializable("optionKeys");

			// The key is saved only when a choice exists, so without it selectedValue stays null
			// and validate stays false after a restore.
			if (savedInstanceState.containsKey("selectedValue")) {
				selectedValue = savedInstanceState.getString("selectedValue");
			}

			selectedIndex = savedInstanceState.getInt("selectedIndex");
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

						LogWrapper.d(TAG, "OPTIONS: " + optionLabels.size());

						adb.setSingleChoiceItems(optionLabels.toArray(new String[] {}), selectedIndex,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										pickerField.setText(optionLabels.get(i));

										selectedValue = optionKeys.get(i);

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

		outState.putStringArrayList("optionLabels", optionLabels);

		outState.putStringArrayList("optionKeys", optionKeys);

		if (selectedValue != null) {
			outState.putString("selectedValue", selectedValue);
		}

		outState.putInt("selectedIndex", selectedIndex);

		super.onSaveInstanceState(outState);
	}

	@Override
	public String[] getValue() {
		// Returns the selected map key, not its label, in a one-element array, or null when
		// nothing was chosen.
		return selectedValue != null ? new String[] { selectedValue } : null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public boolean validate() {
		return selectedValue != null;
	}

	/**
	 * Keys and labels are appended together, so index i of each list refers to the same entry.
	 * Their order follows HashMap iteration, which is unspecified, and a second call adds to the
	 * existing options.
	 */
	public void setOptionLabels(HashMap<String, String> optionMap) {
		for (String key : optionMap.keySet()) {
			optionKeys.add(key);

			optionLabels.add(optionMap.get(key));
		}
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
