/*
 * Holds one bank account's id, number, two identifier strings and its Bank, each through a plain
 * getter and setter. It is Serializable so that Email can write it with writeSerializable when
 * parcelling.
 */
package com.evneto.android.response;

import java.io.Serializable;

public class BankAccount implements Serializable {
	Long _id;
	String _number;
	String _firstIdentifier;
	String _secondIdentifier;

	public Long getId() {
		return _id;
	}

	public void setId(Long id) {
		this._id = id;
	}

	public String getNumber() {
		return _number;
	}

	public void setNumber(String number) {
		this._number = number;
	}

	public String getFirstIdentifier() {
		return _firstIdentifier;
	}

	public void setFirstIdentifier(String firstIdentifier) {
		this._firstIdentifier = firstIdentifier;
	}

	public String getSecondIdentifier() {
		return _secondIdentifier;
	}

	public void setSecondIdentifier(String secondIdentifier) {
		this._secondIdentifier = secondIdentifier;
	}

	public Bank getBank() {
		return _bank;
	}

	public void setBank(Bank bank) {
		this._bank = bank;
	}

	/**
	 * This is an instance field even though it is declared after the accessors. Because this class
	 * is Serializable, a non-null Bank stored here must itself be serializable.
	 */
	Bank _bank;

}
