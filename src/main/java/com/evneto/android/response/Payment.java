/*
 * Describes one payment: its identity, merchant, texts, amount, status, URLs, expiry, attachments,
 * per-item amounts and available banks. Because it is Serializable, every non-transient field it
 * holds, including Merchant and Bank objects, must be serializable too. Other responses embed it
 * whole, and toString prints every field.
 */
package com.evneto.android.response;

import com.evneto.android.domain.Merchant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * AppResponse is not Serializable, so _error and _success are not serialized with a Payment and
 * come back as null and false after deserialization.
 */
public class Payment extends AppResponse implements Serializable {

	private String _paymentId;
	private Merchant _merchant;
	private String _subject;
	private String _body;
	/**
	 * This is a boxed Long, so an absent amount is null rather than 0, and unboxing it into a long
	 * while it is null throws NullPointerException.
	 */
	private Long _amount;
	private String _status;
	private String _statusDetail;
	private String _picture;
	private String _notificationUrl;
	private Long expiresDate;
	private List<String> _attachments;
	private String _returnUrl;
	private String _cancelUrl;
	/**
	 * It is package-private and typed as HashMap rather than Map, so setDetailItems accepts only a
	 * HashMap; each key maps to a Long value.
	 */
	HashMap<String,Long> detailItems;
	/**
	 * Like detailItems, this is package-private, so other classes in this package can reach it
	 * without the accessors.
	 */
	List<Bank> banks;

	public HashMap<String,Long> getDetailItems() {
		return detailItems;
	}

	public void setDetailItems(HashMap<String,Long> detailItems) {
		this.detailItems = detailItems;
	}
	public List<Bank> getBanks() {
		return banks;
	}

	public void setBanks(List<Bank> banks) {
		this.banks = banks;
	}

	public String getPaymentId() {
		return _paymentId;
	}

	public void setPaymentId(String paymentId) {
		this._paymentId = paymentId;
	}

	public Merchant getMerchant() {
		return _merchant;
	}

	public void setMerchant(Merchant merchant) {
		this._merchant = merchant;
	}

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		this._subject = subject;
	}

	public String getBody() {
		return _body;
	}

	public void setBody(String body) {
		this._body = body;
	}

	public Long getAmount() {
		return _amount;
	}

	public void setAmount(Long amount) {
		this._amount = amount;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		this._status = status;
	}

	public String getStatusDetail() {
		return _statusDetail;
	}

	public void setStatusDetail(String statusDetail) {
		this._statusDetail = statusDetail;
	}

	public String getPicture() {
		return _picture;
	}

	public void setPicture(String picture) {
		this._picture = picture;
	}

	public String getNotificationUrl() {
		return _notificationUrl;
	}

	public void setNotificationUrl(String notificationUrl) {
		this._notificationUrl = notificationUrl;
	}

	public Long getExpiresDate() {
		return expiresDate;
	}

	public void setExpiresDate(Long expiresDate) {
		this.expiresDate = expiresDate;
	}

	public List<String> getAttachments() {
		return _attachments;
	}

	public void setAttachments(List<String> attachments) {
		this._attachments = attachments;
	}

	public String getReturnUrl() {
		return _returnUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this._returnUrl = returnUrl;
	}

	public String getCancelUrl() {
		return _cancelUrl;
	}

	public void setCancelUrl(String cancelUrl) {
		this._cancelUrl = cancelUrl;
	}

	@Override
	public String toString() {
		// Nested Merchant, Bank and map values appear through their own toString output, and any
		// null field prints as the text null.
		return "Payment{" +
				"_paymentId='" + _paymentId + '\'' +
				", _merchant=" + _merchant +
				", _subject='" + _subject + '\'' +
				", _body='" + _body + '\'' +
				", _amount=" + _amount +
				", _status='" + _status + '\'' +
				", _statusDetail='" + _statusDetail + '\'' +
				", _picture='" + _picture + '\'' +
				", _notificationUrl='" + _notificationUrl + '\'' +
				", expiresDate=" + expiresDate +
				", _attachments=" + _attachments +
				", _returnUrl='" + _returnUrl + '\'' +
				", _cancelUrl='" + _cancelUrl + '\'' +
				", detailItems=" + detailItems +
				", banks=" + banks +
				'}';
	}
}
