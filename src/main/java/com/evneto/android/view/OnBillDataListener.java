/*
 * Callbacks a host implements to receive the steps of building a bill: its info, its
 * destinataries, the confirmation, and a chosen picture or attachment path.
 */
package com.evneto.android.view;

import com.evneto.android.BillDestinatary;

import java.util.Date;
import java.util.List;

public interface OnBillDataListener {
	void onBillInfoSave(String subject, String body, String amount, Date dueDate);
	void onBillDestinatariesSave(List<BillDestinatary> destinataries);
	void onBillConfirm(Boolean confirmed);
	void onPictureSelected(String picturePath);
	void onAttachmentSelected(String attachmentPath);
}
