package com.evneto.android.response;

/**
 * Id of the payment that verifies the merchant's bank account.
 */
public class VerifyPaymentResponse extends AppResponse {

	private Long _paymentId;

	public Long getPaymentId() {
		return _paymentId;
	}

	public void setPaymentId(Long paymentId) {
		this._paymentId = paymentId;
	}

}
