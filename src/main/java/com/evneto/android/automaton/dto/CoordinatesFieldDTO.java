/*
 * Turns a coordinates form field into a CoordinatesCell whose labels are read from the current
 * page. createCell starts a chain in which each label is fetched by one script call, and the
 * callback starts the next call. The calls therefore run one after another and share the labels
 * array and the data iterator. The cell is added only after the last entry.
 */
package com.evneto.android.automaton.dto;

import com.evneto.android.Evneto;
import com.evneto.android.activities.FormActionActivity;
import com.evneto.android.automaton.FormAction;
import com.evneto.android.automaton.JavaScriptResult;
import com.evneto.android.widgets.CoordinatesCell;
import com.evneto.android.widgets.LogWrapper;

import java.util.ListIterator;

public class CoordinatesFieldDTO extends FormFieldDTO {
	
	private final static String TAG = "CoordinatesFieldDTO";

	private FormDataDTO formData;

	public FormDataDTO getFormData() {
		return formData;
	}

	public void setFormData(FormDataDTO formData) {
		this.formData = formData;
	}

	@Override
	public void createCell(final ListIterator<FormFieldDTO> fieldIterator,
			final FormActionActivity activity) {
		// A null or empty data list ends here: no script runs and addFormField is never called for
		// this field.
		if ((getFormData() != null) && getFormData().size() > 0) {
			// One slot for each data entry, filled by position; an entry that yields no label
			// stays null.
			final String[] labels = new String[getFormData().size()];
			fetchCoordinateLabel(fieldIterator, getFormData().listIterator(), labels, activity);
		}
	}

	/**
	 * Fetches the label of each coordinate one at a time through the web client,
	 * then adds the coordinates cell once every label is known.
	 */
	private void fetchCoordinateLabel(final ListIterator<FormFieldDTO> fieldIterator,
			final ListIterator<DataDTO> dataIterator, final String[] labels,
			final FormActionActivity activity) {
		
		if (dataIterator.hasNext()) {
			// Taken before next() so each label lands at its entry's own position. For example,
			// the third entry writes labels[2] even if an earlier entry was skipped.
			final int index = dataIterator.nextIndex();
			final DataDTO data = dataIterator.next();
			String code;
			// A selector wins over code when both are set; the select fields check code first.
			if ((data.getSelector() != null) && (data.getSelector().length() > 0)) {
				if ((data.getFrame() != null) && (data.getFrame().length() > 0)) {
					code = String.format("'%s', '%s'", FormAction.escapeScriptString(data.getSelector()), FormAction.escapeScriptString(data.getFrame()));
				} else {
					code = String.format("'%s'", FormAction.escapeScriptString(data.getSelector()));
				}
				// Joins the inner HTML of every match, with each '&nbsp;' turned into a space.
				code = String.format("var label = ''; var items = Evneto.findAll(%s); for (var i = 0; i < items.length; i++) {label += items[i].innerHTML.replace(/&nbsp;/g,' ');}; return label;", code);
			} else if ((data.getCode() != null) && (data.getCode().length() > 0)) {
				code = data.getCode();
			} else {
				LogWrapper.w(TAG, "Coordinate without selector or code: " + index);
				// Moves straight on to the next entry without a script call, so this step recurses
				// synchronously rather than through a callback.
				labels[index] = null;
				fetchCoordinateLabel(fieldIterator, dataIterator, labels, activity);
				return;
			}
			Evneto evneto = (Evneto) activity.getApplication();
			evneto.getCurrentAutomaton().getWebClient().evaluateEvnetoJavascript(code, false, new JavaScriptResult() {
				@Override
				public void onResult() {
					// The result is stored before the next fetch starts, which keeps the calls in
					// order.
					labels[index] = getStringResult();
					fetchCoordinateLabel(fieldIterator, dataIterator, labels, activity);
				}
			});
		} else {
			CoordinatesCell cell = new CoordinatesCell();
			cell.setCellId(getId());
			cell.setLabels(labels);
			cell.setSecure(isSecure());
			cell.setFocused(isFocused());
			// Marks the cell last when no form field follows it in the iterator.
			cell.setLast(!fieldIterator.hasNext());
			activity.addFormField(cell, fieldIterator);
		}
	}
}
