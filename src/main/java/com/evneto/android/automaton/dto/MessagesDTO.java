package com.evneto.android.automaton.dto;

/**
 * Texts shown above a form. Info is a format pattern whose %s slots take the values that
 * infoData reads from the page, in order.
 */
public class MessagesDTO {

	private String title;

	private String info;

	private FormDataDTO infoData;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public FormDataDTO getInfoData() {
		return infoData;
	}

	public void setInfoData(FormDataDTO infoData) {
		this.infoData = infoData;
	}
}
