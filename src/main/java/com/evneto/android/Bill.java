/*
 * Holds a bill being composed: subject, body, optional expiration date, reminder flag, picture and
 * attachment paths, and its destinataries. isValid requires a non-empty subject and at least one
 * destinatary, each of them valid. isValidForPos checks the single-recipient case with an amount,
 * and getAmountForPos expects that check to have passed first.
 */
package com.evneto.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Bill {

	private String _subject;
	private String _merchantTransactionId;
	private String _body;
	private Date _expirationDate;
	private List<BillDestinatary> _destinataries;
	private Boolean _sendReminder = false;
	private String _picturePath;
	private String _attachmentPath;

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		// Trimming turns a whitespace-only subject into an empty one, which isValid rejects; a
		// null argument throws.
		_subject = subject.trim();
	}

	public String getMerchantTransactionId() {
		return _merchantTransactionId;
	}

	public void setMerchantTransactionId(String merchantTransactionId) {
		_merchantTransactionId = merchantTransactionId;
	}

	public String getBody() {
		return _body;
	}

	public void setBody(String body) {
		_body = body.trim();
	}

	public Date getExpirationDate() {
		return _expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		_expirationDate = expirationDate;
	}

	/**
	 * Creates an empty list on first use, so callers can add to the returned live list directly.
	 */
	public List<BillDestinatary> getDestinataries() {
		if (_destinataries == null) {
			_destinataries = new ArrayList<BillDestinatary>();
		}
		return _destinataries;
	}

	public void setDestinataries(List<BillDestinatary> destinataries) {
		_destinataries = destinataries;
	}

	public Boolean getSendReminder() {
		return _sendReminder;
	}

	public void setSendReminder(Boolean sendReminder) {
		_sendReminder = sendReminder;
	}

	public String getPicturePath() {
		return _picturePath;
	}

	public void setPicturePath(String picturePath) {
		_picturePath = picturePath;
	}

	public String getAttachmentPath() {
		return _attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		_attachmentPath = attachmentPath;
	}

	public boolean isValid() {
		if (_subject == null || _subject.length() == 0) {
			return false;
		}

		// Going through the getter initialises a null list, which the loop below relies on.
		if (getDestinataries().size() == 0) {
			return false;
		}

		for (BillDestinatary d : _destinataries) {
			if (!d.isValid()) {
				return false;
			}
		}

		return true;
	}

	public boolean isValidForPos() {
		return getDestinataries().size() == 1 && _destinataries.get(0).getAmount() != null;
	}

	public Double getAmountForPos() {
		// Throws when the list is empty or the first amount is null, so call it only after
		// isValidForPos returns true.
		return new Double(_destinataries.get(0).getAmount());
	}
}
