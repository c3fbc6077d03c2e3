/*
 * Holds one automaton action as a plain bean: its name and label, two flags, one slot for each
 * action kind (script, URL, form, alert error) and a list of tests. Nothing in this class checks
 * how many of the action slots are filled.
 */
package com.evneto.android.automaton.dto;

public class ActionDTO {

	private String name;

	private String label;

	private Boolean testImmediatly;

	private Boolean notifyPreTransaction;

	private JsActionDTO jsAction;

	private URLActionDTO urlAction;

	private FormActionDTO formAction;

	private AlertErrorActionDTO alertErrorAction;

	private TestsDTO tests;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Reads an unset flag as false, so callers always get a non-null Boolean; the setter still
	 * stores null, and only this getter hides it.
	 */
	public Boolean getTestImmediatly() {
		if (testImmediatly != null) {
			return testImmediatly.booleanValue();
		} else {
			return Boolean.FALSE;
		}
	}

	public void setTestImmediatly(Boolean testImmediatly) {
		this.testImmediatly = testImmediatly;
	}

	/**
	 * Same rule as the test flag: a null stored value comes back as Boolean.FALSE.
	 */
	public Boolean getNotifyPreTransaction() {
		if (notifyPreTransaction != null) {
			return notifyPreTransaction.booleanValue();
		} else {
			return Boolean.FALSE;
		}
	}

	public void setNotifyPreTransaction(Boolean notifyPreTransaction) {
		this.notifyPreTransaction = notifyPreTransaction;
	}

	public JsActionDTO getJsAction() {
		return jsAction;
	}

	public void setJsAction(JsActionDTO jsAction) {
		this.jsAction = jsAction;
	}

	public URLActionDTO getURLAction() {
		return urlAction;
	}

	public void setURLAction(URLActionDTO urlAction) {
		this.urlAction = urlAction;
	}

	public FormActionDTO getFormAction() {
		return formAction;
	}

	public void setFormAction(FormActionDTO formAction) {
		this.formAction = formAction;
	}

	public AlertErrorActionDTO getAlertErrorAction() {
		return alertErrorAction;
	}

	public void setAlertErrorAction(AlertErrorActionDTO alertErrorAction) {
		this.alertErrorAction = alertErrorAction;
	}

	public TestsDTO getTests() {
		return tests;
	}

	public void setTests(TestsDTO tests) {
		this.tests = tests;
	}
}
