/*
 * Plain holder for the fields of a payment status answer, each with one getter and one setter and
 * no checks.
 */
package com.evneto.android.response;

/**
 * Status of the merchant's verification payment and, once it is CONCILIATED, the contract data
 * shown for acceptance. Every value is text.
 */
public class PaymentStatusResponse extends AppResponse {

	/**
	 * Kept as text, so a caller compares it to a string such as CONCILIATED with equals, not ==.
	 */
	private String _status;
	/**
	 * The date is a string as well; nothing here parses it, so its format is whatever was set.
	 */
	private String _date;
	private String _place;
	private String _name;
	private String _identifier;
	private String _email;
	private String _billingSchemeName;

	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		this._status = status;
	}

	public String getDate() {
		return _date;
	}

	public void setDate(String date) {
		this._date = date;
	}

	public String getPlace() {
		return _place;
	}

	public void setPlace(String place) {
		this._place = place;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getIdentifier() {
		return _identifier;
	}

	public void setIdentifier(String identifier) {
		this._identifier = identifier;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		this._email = email;
	}

	public String getBillingSchemeName() {
		return _billingSchemeName;
	}

	public void setBillingSchemeName(String billingSchemeName) {
		this._billingSchemeName = billingSchemeName;
	}

}
