/*
 * Holds the bank list of a response. getBanks returns the stored list itself, which may be null.
 */
package com.evneto.android.response;

import java.util.List;

public class BankListResponse extends AppResponse {

	private List<Bank> _banks;

	public List<Bank> getBanks() {
		return _banks;
	}

	public void setBanks(List<Bank> banks) {
		this._banks = banks;
	}

}
