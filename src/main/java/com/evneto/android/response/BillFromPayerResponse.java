/*
 * Response pairing a Payment with a merchant status string, plus the inherited success and error
 * fields; both stay null until a setter runs.
 */
package com.evneto.android.response;

public class BillFromPayerResponse extends AppResponse {

	private Payment _payment;
	private String _merchantStatus;

	public Payment getPayment() {
		return _payment;
	}

	public void setPayment(Payment payment) {
		this._payment = payment;
	}

	public String getMerchantStatus() {
		return _merchantStatus;
	}

	public void setMerchantStatus(String merchantStatus) {
		this._merchantStatus = merchantStatus;
	}

}
