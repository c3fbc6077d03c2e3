package com.evneto.android.automaton.dto;

/**
 * Minimum app version (a versionCode, as text) and where to get it.
 */
public class AppVersionDTO {

	private String version;

	private String url;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
