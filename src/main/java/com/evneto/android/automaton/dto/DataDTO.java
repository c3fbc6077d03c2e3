/*
 * Locates a page value either by raw script code or by a selector with an optional frame, from
 * which the field classes build a script.
 */
package com.evneto.android.automaton.dto;

public class DataDTO {

	private String code;

	private String selector;

	private String frame;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getFrame() {
		return frame;
	}

	public void setFrame(String frame) {
		this.frame = frame;
	}
}
