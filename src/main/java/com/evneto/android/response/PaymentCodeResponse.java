/*
 * Response carrying an int code, which reads 0 when it was never set.
 */
package com.evneto.android.response;

public class PaymentCodeResponse extends AppResponse {

	private int _code;

	public int getCode() {
		return _code;
	}

	public void setCode(int code) {
		this._code = code;
	}

}
