/*
 * An ordered list of form fields. The add methods, one per field kind, all just append, so
 * insertion order is kept and duplicates are allowed.
 */
package com.evneto.android.automaton.dto;

public class FieldsDTO extends java.util.ArrayList<FormFieldDTO> {

	private static final long serialVersionUID = 1L;

	public void addText(TextFieldDTO textFieldDTO) {
		add(textFieldDTO);
	}
	
	public void addRut(RutFieldDTO rutFieldDTO) {
		add(rutFieldDTO);
	}
	
	public void addCoordinates(CoordinatesFieldDTO coordinatesFieldDTO) {
		add(coordinatesFieldDTO);
	}
	
	public void addSelect(SelectFieldDTO selectFieldDTO) {
		add(selectFieldDTO);
	}
	
}
