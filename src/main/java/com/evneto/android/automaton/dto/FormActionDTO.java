/*
 * Settings for a form action: the form it names, script code for using the entered values, and
 * whether those values are remembered.
 */
package com.evneto.android.automaton.dto;

public class FormActionDTO {

	private String form;

	private String useFormValuesCode;

	private Boolean rememberValues;

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getUseFormValuesCode() {
		return useFormValuesCode;
	}

	public void setUseFormValuesCode(String useFormValuesCode) {
		this.useFormValuesCode = useFormValuesCode;
	}

	/**
	 * A null flag reads as false, so values are remembered only when the flag is set explicitly.
	 */
	public Boolean getRememberValues() {
		if (rememberValues != null) {
			return rememberValues.booleanValue();
		} else {
			return Boolean.FALSE;
		}
	}

	public void setRememberValues(Boolean rememberValues) {
		this.rememberValues = rememberValues;
	}
}
