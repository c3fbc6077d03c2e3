package com.evneto.android.response;

/**
 * One event of a bill's stream. Subject and body are HTML; lastUpdated is an ISO date string,
 * not epoch milliseconds.
 */
public class StreamItem {

	private String _subject;
	private String _body;
	private String _lastUpdated;

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		this._subject = subject;
	}

	public String getBody() {
		return _body;
	}

	public void setBody(String body) {
		this._body = body;
	}

	public String getLastUpdated() {
		return _lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this._lastUpdated = lastUpdated;
	}

}
