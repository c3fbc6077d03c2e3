/*
 * Holds one endpoint string for each field: notifications for the pre, ok and error payment
 * stages, uploads of ok and error dumps, a mobile callback, an appendix and payment event logging.
 * Values are stored exactly as given. Nothing here checks their format or fills in defaults, so an
 * endpoint that was never set reads as null.
 */
package com.evneto.android.automaton.dto;

public class EndpointsDTO {
	
	private String notifyOkPayment;
	private String notifyPrePayment;
	private String notifyErrorPayment;
	private String errorDumpUpload;
	private String okDumpUpload;
	private String mobileCallback;
	private String appendix;
	private String logPaymentEvent;

	public String getNotifyOkPayment() {
		return notifyOkPayment;
	}

	public void setNotifyOkPayment(String notifyOkPayment) {
		this.notifyOkPayment = notifyOkPayment;
	}

	public String getNotifyPrePayment() {
		return notifyPrePayment;
	}

	public void setNotifyPrePayment(String notifyPrePayment) {
		this.notifyPrePayment = notifyPrePayment;
	}

	public String getNotifyErrorPayment() {
		return notifyErrorPayment;
	}

	public void setNotifyErrorPayment(String notifyErrorPayment) {
		this.notifyErrorPayment = notifyErrorPayment;
	}

	public String getErrorDumpUpload() {
		return errorDumpUpload;
	}

	public void setErrorDumpUpload(String errorDumpUpload) {
		this.errorDumpUpload = errorDumpUpload;
	}

	public String getOkDumpUpload() {
		return okDumpUpload;
	}

	public void setOkDumpUpload(String okDumpUpload) {
		this.okDumpUpload = okDumpUpload;
	}

	public String getMobileCallback() {
		return mobileCallback;
	}

	public void setMobileCallback(String mobileCallback) {
		this.mobileCallback = mobileCallback;
	}

	public String getAppendix() {
		return appendix;
	}

	public void setAppendix(String appendix) {
		this.appendix = appendix;
	}

	public String getLogPaymentEvent() {
		return logPaymentEvent;
	}

	public void setLogPaymentEvent(String logPaymentEvent) {
		this.logPaymentEvent = logPaymentEvent;
	}
}
