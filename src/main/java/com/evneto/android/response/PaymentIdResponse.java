/*
 * Response carrying a payment id string; PosPaymentByBill extends it with a Payment.
 */
package com.evneto.android.response;

public class PaymentIdResponse extends AppResponse {

	private String _id;

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

}
