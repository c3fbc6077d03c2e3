/*
 * Response reporting a verification payment's id and status string and a merchant type string, on
 * top of the inherited fields. Like BillsResponse and PaymentsResponse, its fields have no
 * underscore prefix, so the accessor names match the field names directly.
 */
package com.evneto.android.response;

public class MerchantCollectStatusResponse extends AppResponse {

	
	private Long verificationPaymentId;
	private String verificationPaymentStatus;
	private String merchantType;
	
	public Long getVerificationPaymentId() {
		return verificationPaymentId;
	}


	public void setVerificationPaymentId(Long verificationPaymentId) {
		this.verificationPaymentId = verificationPaymentId;
	}


	public String getVerificationPaymentStatus() {
		return verificationPaymentStatus;
	}


	public void setVerificationPaymentStatus(String verificationPaymentStatus) {
		this.verificationPaymentStatus = verificationPaymentStatus;
	}


	public String getMerchantType() {
		return merchantType;
	}


	public void setMerchantType(String merchantType) {
		this.merchantType = merchantType;
	}
	

}
