package com.evneto.android.response;

/**
 * One payer of a bill as the server reports it. Status is a raw string; an empty
 * notificationUrl means there is no payment receipt.
 */
public class Destinatary {

	private String _name;
	private String _email;
	private Double _amount;
	private String _status;
	private String _notificationUrl;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		this._email = email;
	}

	public Double getAmount() {
		return _amount;
	}

	public void setAmount(Double amount) {
		this._amount = amount;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		this._status = status;
	}

	public String getNotificationUrl() {
		return _notificationUrl;
	}

	public void setNotificationUrl(String notificationUrl) {
		this._notificationUrl = notificationUrl;
	}

}
