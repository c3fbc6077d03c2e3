package com.evneto.android.automaton.dto;

/**
 * Address of the page an URL action loads. The text is kept as read; the parser trims it.
 */
public class URLActionDTO {

	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
