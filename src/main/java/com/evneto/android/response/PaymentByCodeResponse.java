/*
 * Response wrapping a single Payment together with the inherited success flag and error text.
 */
package com.evneto.android.response;

public class PaymentByCodeResponse extends AppResponse {

	private Payment _payment;

	public Payment getPayment() {
		return _payment;
	}

	public void setPayment(Payment payment) {
		this._payment = payment;
	}

}
