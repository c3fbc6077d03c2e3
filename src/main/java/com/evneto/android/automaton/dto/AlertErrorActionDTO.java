package com.evneto.android.automaton.dto;

/**
 * Title and message shown by an error action.
 */
public class AlertErrorActionDTO {

	private String title;

	private String message;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
