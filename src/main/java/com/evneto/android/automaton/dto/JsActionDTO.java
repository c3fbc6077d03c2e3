package com.evneto.android.automaton.dto;

/**
 * Script body of a JavaScript action. The text is kept as read; the parser trims it.
 */
public class JsActionDTO {

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
