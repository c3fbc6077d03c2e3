/*
 * Holds the error text and success flag that the response classes extending it share; they start
 * as null and false until the setters run.
 */
package com.evneto.android.response;

public class AppResponse {
	protected String _error;
	protected boolean _success;

	public String getError() {
		return _error;
	}

	public void setError(String error) {
		this._error = error;
	}

	public boolean isSuccess() {
		return _success;
	}

	public void setSuccess(boolean success) {
		this._success = success;
	}

}
