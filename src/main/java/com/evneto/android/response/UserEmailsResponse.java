/*
 * Response wrapping a package-private list of Email objects with the inherited success flag and
 * error text.
 */
package com.evneto.android.response;

import java.util.List;

public class UserEmailsResponse extends AppResponse {

	List<Email> _emails;

	public List<Email> getEmails() {
		return _emails;
	}

	public void setEmails(List<Email> emails) {
		this._emails = emails;
	}

}
