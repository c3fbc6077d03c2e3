/*
 * Builds a SelectCell whose option labels are read from the page by one asynchronous script call.
 * Only the first form data entry is used, and code is checked before a selector. The cell reaches
 * the activity only from the script callback. Missing data, an entry with neither code nor
 * selector, or a null result all leave the field without a cell.
 */
package com.evneto.android.automaton.dto;

import com.evneto.android.Evneto;
import com.evneto.android.activities.FormActionActivity;
import com.evneto.android.automaton.FormAction;
import com.evneto.android.automaton.JavaScriptResult;
import com.evneto.android.widgets.LogWrapper;
import com.evneto.android.widgets.SelectCell;

import java.util.ListIterator;

public class SelectFieldDTO extends FormFieldDTO {

	private final static String TAG = "SelectFieldDTO";
	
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

		// Created before the data check so the callback can capture it as a final local.
		final SelectCell cell = new SelectCell();
		cell.setCellId(getId());
		if (getLabel() != null)
			cell.setLabel(getLabel());

		if (getFormData() != null && getFormData().size() > 0) {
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
				// Labels are collected by option position, so the second option's text becomes
				// labels[1]. Option values are not read, unlike in the map select field.
				code = String.format("var labels = new Array(); var options = Evneto.findAll(%s); for (var i = 0; i < options.length; i++) {labels[i] = options[i].innerHTML.replace(/&nbsp;/g,' ');}; return labels;", code);
			} else {
				LogWrapper.w(TAG, "Select field without selector nor code");
				return;
			}
			Evneto evneto = (Evneto) activity.getApplication();
			
			evneto.getCurrentAutomaton().getWebClient().evaluateEvnetoJavascript(code, false, new JavaScriptResult() {
				@Override
				public void onResult() {
					String[] optionLabels = getStringArrayResult();
					// A null array leaves the field out entirely, while an empty array still adds
					// a cell with no options.
					if (optionLabels != null) {
						cell.setOptionLabels(optionLabels);
						activity.addFormField(cell, fieldIterator);
					}
				}
			});
		}
	}
}
