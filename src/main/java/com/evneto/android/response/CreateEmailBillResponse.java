/*
 * Response carrying a bill id as a nullable Long, plus the inherited status fields.
 */
package com.evneto.android.response;

public class CreateEmailBillResponse extends AppResponse {

	private Long _billId;

	public Long getBillId() {
		return _billId;
	}

	public void setBillId(Long billId) {
		this._billId = billId;
	}

}
