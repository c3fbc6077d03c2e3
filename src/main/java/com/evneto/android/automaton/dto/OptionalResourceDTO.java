/*
 * Wraps a single optional-resource string value in a bean.
 */
package com.evneto.android.automaton.dto;

public class OptionalResourceDTO {

	String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
