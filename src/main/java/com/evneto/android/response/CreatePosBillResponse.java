/*
 * Response holding both a full Payment and a separate payment id string; nothing here keeps that
 * id in step with the Payment's own id.
 */
package com.evneto.android.response;

public class CreatePosBillResponse extends AppResponse {

	private Payment _payment;
	private String _paymentId;

	public Payment getPayment() {
		return _payment;
	}

	public void setPayment(Payment payment) {
		this._payment = payment;
	}

	public String getPaymentId() {
		return _paymentId;
	}

	public void setPaymentId(String paymentId) {
		this._paymentId = paymentId;
	}

}
