/*
 * Response carrying a list of Destinatary entries next to the inherited success flag and error
 * text; the list is null until set.
 */
package com.evneto.android.response;

import java.util.List;

public class BillDestinatariesResponse extends AppResponse {

	private List<Destinatary> _destinataries;

	public List<Destinatary> getDestinataries() {
		return _destinataries;
	}

	public void setDestinataries(List<Destinatary> destinataries) {
		this._destinataries = destinataries;
	}

}
