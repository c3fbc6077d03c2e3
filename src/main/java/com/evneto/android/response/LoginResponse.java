/*
 * Holds the two parts of a login answer as they were set. Each getter returns the stored
 * reference, so a missing user or list reads as null.
 */
package com.evneto.android.response;

import com.evneto.android.domain.Merchant;
import com.evneto.android.domain.User;

import java.util.List;

/**
 * The logged-in user and the merchants that belong to it.
 */
public class LoginResponse extends AppResponse {

	private User _user;
	private List<Merchant> _merchants;

	public User getUser() {
		return _user;
	}

	public void setUser(User user) {
		this._user = user;
	}

	public List<Merchant> getMerchants() {
		return _merchants;
	}

	public void setMerchants(List<Merchant> merchants) {
		this._merchants = merchants;
	}

}
