/*
 * One recipient of a bill with a name, an email and an amount; isValid requires a non-empty name
 * and email and an amount above zero.
 */
package com.evneto.android;

public class BillDestinatary {
	private String _name;
	private String _email;
	private Long _amount;
	
	public BillDestinatary() {
		
	}
	
	/**
	 * Stores values as given, without the trimming the setters apply.
	 */
	public BillDestinatary(String name,String email, Long amount) {
		_name = name;
		_email = email;
		_amount = amount;
	}
	
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name.trim();
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email.trim();
	}

	public Long getAmount() {
		return _amount;
	}

	public void setAmount(Long amount) {
		_amount = amount;
	}

	public boolean isValid() {
		if (_name == null || _name.length() == 0) {
			return false;
		}
		
		if (_email == null || _email.length() == 0) {
			return false;
		}
		
		if (_amount == null || _amount <= 0L ) {
			return false;
		}
		
		return true;
	}
	
}
