package com.evneto.android.response;

import java.io.Serializable;

/**
 * A bank a payment can be made from. Serializable, because it travels inside Payment and
 * BankAccount.
 */
public class Bank implements Serializable {

	private Long _id;
	private String _name;
	private Double _minAmount;

	public Long getId() {
		return _id;
	}

	public void setId(Long id) {
		this._id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public Double getMinAmount() {
		return _minAmount;
	}

	public void setMinAmount(Double minAmount) {
		this._minAmount = minAmount;
	}

}
