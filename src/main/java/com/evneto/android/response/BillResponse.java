/*
 * Describes one bill as a response: its texts, expiry, type, amounts, picture, merchant,
 * attachments, completion flag and payment counter, on top of the inherited success flag and error
 * text. Each field is read and written only through its getter and setter, and toString renders
 * every field in declaration order.
 */
package com.evneto.android.response;

import com.evneto.android.domain.Merchant;

import java.util.List;

public class BillResponse extends AppResponse {

	private String _subject;
	private String _body;
	/**
	 * This is a primitive long, so it reads 0 rather than null when never set; Payment instead
	 * keeps its expiry as a nullable Long.
	 */
	private long _expiresDate;
	private String _type;
	private boolean _variableAmount;
	/**
	 * Amounts here are doubles, while Payment stores its amount as a Long, so moving a value
	 * between the two needs an explicit conversion.
	 */
	private double _totalAmount;
	private String _picture;
	private Merchant _merchant;
	/**
	 * The getter returns this same list reference, so changes a caller makes to the returned list
	 * show up in this object.
	 */
	private List<String> _attachments;
	private boolean _isCompleted;
	/**
	 * This primitive counter defaults to 0, and no setter here checks it, _receivedAmount or
	 * _isCompleted against _totalAmount.
	 */
	private int _conciliatedPayments;
	private double _receivedAmount;
	private String _billingSchemeName;
	private double _fee;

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

	public long getExpiresDate() {
		return _expiresDate;
	}

	public void setExpiresDate(long expiresDate) {
		this._expiresDate = expiresDate;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		this._type = type;
	}

	public boolean isVariableAmount() {
		return _variableAmount;
	}

	public void setVariableAmount(boolean variableAmount) {
		this._variableAmount = variableAmount;
	}

	public double getTotalAmount() {
		return _totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this._totalAmount = totalAmount;
	}

	public String getPicture() {
		return _picture;
	}

	public void setPicture(String picture) {
		this._picture = picture;
	}

	public Merchant getMerchant() {
		return _merchant;
	}

	public void setMerchant(Merchant merchant) {
		this._merchant = merchant;
	}

	public List<String> getAttachments() {
		return _attachments;
	}

	public void setAttachments(List<String> attachments) {
		this._attachments = attachments;
	}

	public boolean isCompleted() {
		return _isCompleted;
	}

	public void setIsCompleted(boolean isCompleted) {
		this._isCompleted = isCompleted;
	}

	public int getConciliatedPayments() {
		return _conciliatedPayments;
	}

	public void setConciliatedPayments(int conciliatedPayments) {
		this._conciliatedPayments = conciliatedPayments;
	}

	public double getReceivedAmount() {
		return _receivedAmount;
	}

	public void setReceivedAmount(double receivedAmount) {
		this._receivedAmount = receivedAmount;
	}

	public String getBillingSchemeName() {
		return _billingSchemeName;
	}

	public void setBillingSchemeName(String billingSchemeName) {
		this._billingSchemeName = billingSchemeName;
	}

	public double getFee() {
		return _fee;
	}

	public void setFee(double fee) {
		this._fee = fee;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes and the others are printed raw. For example,
		// a null subject prints as _subject='null', while a null merchant or attachment list
		// prints as a bare null.
		return "BillResponse{" +
				"_subject='" + _subject + '\'' +
				", _body='" + _body + '\'' +
				", _expiresDate=" + _expiresDate +
				", _type='" + _type + '\'' +
				", _variableAmount=" + _variableAmount +
				", _totalAmount=" + _totalAmount +
				", _picture='" + _picture + '\'' +
				", _merchant=" + _merchant +
				", _attachments=" + _attachments +
				", _isCompleted=" + _isCompleted +
				", _conciliatedPayments=" + _conciliatedPayments +
				", _receivedAmount=" + _receivedAmount +
				", _billingSchemeName='" + _billingSchemeName + '\'' +
				", _fee=" + _fee +
				'}';
	}
}
