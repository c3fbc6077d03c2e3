package com.evneto.android.automaton.dto;

import com.evneto.android.activities.FormActionActivity;

import java.util.ListIterator;

/**
 * Base of every form field. The id names the field's value, both as the placeholder in the form's
 * script and as the key of stored and global values.
 */
public abstract class FormFieldDTO {

	private String id;

	private boolean secure;

	private boolean focused;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	/**
	 * Builds this field's cell and hands it to activity.addFormField with the iterator, which goes
	 * on with the next field.
	 */
	public abstract void createCell(ListIterator<FormFieldDTO> fieldIterator, FormActionActivity activity);
}
