/*
 * Carries one test as read, with no checks: every field may be null, and each getter returns just
 * what its setter last stored. The fields match those of automaton Test, except that the target is
 * named nextState and delayed is a Boolean.
 */
package com.evneto.android.automaton.dto;

/**
 * One test of an action, or a global test. Delayed stays null when the element is absent.
 */
public class TestDTO {

	private String uuid;

	private String code;

	private String nextState;

	/**
	 * Boxed, unlike Test's boolean, so a caller must check it for null before unboxing; unboxing
	 * null throws NullPointerException.
	 */
	private Boolean delayed;

	private String label;

	private String error;

	private String warning;

	private String message;

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getNextState() {
		return nextState;
	}

	public void setNextState(String nextState) {
		this.nextState = nextState;
	}

	public Boolean getDelayed() {
		return delayed;
	}

	public void setDelayed(Boolean delayed) {
		this.delayed = delayed;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
