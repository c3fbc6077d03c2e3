/*
 * Response carrying a started flag, false by default, and a status string, null by default,
 * alongside the inherited status fields.
 */
package com.evneto.android.response;

public class PosPaymentStatusResponse extends AppResponse {

	private boolean _started;
	private String _status;

	public boolean isStarted() {
		return _started;
	}

	public void setStarted(boolean started) {
		this._started = started;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		this._status = status;
	}

}
