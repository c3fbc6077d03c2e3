/*
 * Response wrapping a list of StreamItem entries with the inherited success flag and error text.
 */
package com.evneto.android.response;

import java.util.List;

public class BillStreamResponse extends AppResponse {

	private List<StreamItem> _stream;

	public List<StreamItem> getStream() {
		return _stream;
	}

	public void setStream(List<StreamItem> stream) {
		this._stream = stream;
	}

}
