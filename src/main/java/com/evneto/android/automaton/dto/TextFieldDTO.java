/*
 * Builds a text-style cell synchronously and adds it straight to the activity. Subclasses change
 * only the cell type, by overriding the no-argument createCell.
 */
package com.evneto.android.automaton.dto;

import com.evneto.android.activities.FormActionActivity;
import com.evneto.android.widgets.NumberCell;
import com.evneto.android.widgets.TextCell;

import java.util.ListIterator;

public class TextFieldDTO extends FormFieldDTO {

	private String label;

	private boolean number;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isNumber() {
		return number;
	}

	public void setNumber(boolean number) {
		this.number = number;
	}

	@Override
	public void createCell(final ListIterator<FormFieldDTO> fieldIterator,
			final FormActionActivity activity) {

		final TextCell textCell = createCell();
		textCell.setCellId(getId());
		if (getLabel() != null)
			textCell.setLabel(getLabel());
		textCell.setSecure(isSecure());
		textCell.setFocused(isFocused());
		// Last when no field follows this one in the iterator.
		textCell.setLast(!fieldIterator.hasNext());
		activity.addFormField(textCell, fieldIterator);
	}

	/**
	 * Factory hook: number fields get a NumberCell and all others a TextCell; RutFieldDTO
	 * overrides it to return a RutCell.
	 */
	protected TextCell createCell() {
		return isNumber() ? new NumberCell() : new TextCell();
	}
}
