/*
 * Builds a MapSelectCell that maps each option's value to its label text, read from the page by
 * one asynchronous script call. Only the first form data entry is used, and code takes priority
 * over a selector. The cell is added to the activity only inside the script callback. With no form
 * data, no usable entry or no map result, the field produces no cell.
 */
package com.evneto.android.automaton.dto;

import com.evneto.android.Evneto;
import com.evneto.android.activities.FormActionActivity;
import com.evneto.android.automaton.FormAction;
import com.evneto.android.automaton.JavaScriptResult;
import com.evneto.android.widgets.LogWrapper;
import com.evneto.android.widgets.MapSelectCell;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class MapSelectFieldDTO extends FormFieldDTO {
	private final static String TAG = "MapSelectFieldDTO";

	private String label;

	private FormDataDTO formData;	

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public FormDataDTO getFormData() {
		return formData;
	}

	public void setFormData(FormDataDTO formData) {
		this.formData = formData;
	}

	@Override
	public void createCell(final ListIterator<FormFieldDTO> fieldIterator,
			final FormActionActivity activity) {

		// Made before the data check, but never added if no script runs.
		final MapSelectCell cell = new MapSelectCell();
		cell.setCellId(getId());
		if (getLabel() != null)
			cell.setLabel(getLabel());

		if (getFormData() != null && getFormData().size() > 0) {
			// Any later entries in the list are ignored.
			final DataDTO data = getFormData().get(0);
			String code;
			if ((data.getCode() != null) && (data.getCode().length() > 0)) {
				code = data.getCode();
			} else if ((data.getSelector() != null) && (data.getSelector().length() > 0)) {
				if ((data.getFrame() != null) && (data.getFrame().length() > 0)) {
					code = String.format("'%s', '%s'", FormAction.escapeScriptString(data.getSelector()), FormAction.escapeScriptString(data.getFrame()));
				} else {
					code = String.format("'%s'", FormAction.escapeScriptString(data.getSelector()));
				}
				// Builds an object keyed by each option's value attribute. If two options share a
				// value, the later label overwrites the earlier one.
				code = String.format("var values = {}; var options = Evneto.findAll(%s); for (var i = 0; i < options.length; i++) {values[options[i].value] = options[i].innerHTML.replace(/&nbsp;/g,' ');}; return values;", code);
			} else {
				LogWrapper.w(TAG, "Select field without selector nor code");
				return;
			}
			Evneto evneto = (Evneto) activity.getApplication();
			
			evneto.getCurrentAutomaton().getWebClient().evaluateEvnetoJavascript(code, false, new JavaScriptResult() {
				@Override
				public void onResult() {
					Map<String, Object> result = getMapResult();
					// A failed script gives no map, and then no cell, as in the select fields.
					if (result == null) {
						return;
					}
					// Sized to the result, since every entry is copied.
					HashMap<String, String> optionLabels = new HashMap<String, String>(result.size());

					for(Map.Entry<String, Object> entry : result.entrySet()) {
					    // Values arrive typed as Object and are turned into strings with toString.
					    optionLabels.put(entry.getKey(), entry.getValue().toString());
					}
				
					cell.setOptionLabels(optionLabels);
					// Added only here, once the options are known, so the cell never appears
					// without them.
					activity.addFormField(cell, fieldIterator);
				}
			});
		}
	}
}
