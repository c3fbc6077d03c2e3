/*
 * Adds a full Payment to the inherited payment id, success flag and error text.
 */
package com.evneto.android.response;

public class PosPaymentByBill extends PaymentIdResponse {

	private Payment _payment;

	public Payment getPayment() {
		return _payment;
	}

	public void setPayment(Payment payment) {
		this._payment = payment;
	}

}
