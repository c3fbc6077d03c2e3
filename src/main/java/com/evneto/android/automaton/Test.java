package com.evneto.android.automaton;

/**
 * A script run in the page. When it returns true, the automaton moves to the next action with
 * the parameters this test carries.
 */
public class Test {

	private String uuid;

	private String code;

	private String nextAction;

	private boolean delayed;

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

	/**
	 * A function body; it must return the result.
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getNextAction() {
		return nextAction;
	}

	public void setNextAction(String nextAction) {
		this.nextAction = nextAction;
	}

	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Built from this test's fields on every call, so it is never null and holds no null value:
	 * error, warning and message only when not empty, delayed always, as "true" or "false".
	 */
	public Parameters getParams() {
		Parameters params = new Parameters();
		if (error != null && error.length() > 0) {
			params.put("error", error);
		}
		if (warning != null && warning.length() > 0) {
			params.put("warning", warning);
		}
		if (message != null && message.length() > 0) {
			params.put("message", message);
		}
		params.put("delayed", String.valueOf(delayed));
		return params;
	}
}
