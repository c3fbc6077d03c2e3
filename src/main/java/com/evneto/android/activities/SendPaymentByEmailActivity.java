/*
 * Gathers a bill for sending money by email. Fragments report the picture, attachment, subject,
 * body and recipients through OnBillDataListener callbacks, and each callback writes into the
 * single Bill this activity holds. The Send menu item calls onBillConfirm, which asks both
 * fragments to save into the bill, shrinks any picture and posts the bill through the REST client.
 * A pending merchant status ends in a dialog that returns home. Any other status opens bank
 * selection for the returned payment.
 */
package com.evneto.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.evneto.android.Constants;
import com.evneto.android.Bill;
import com.evneto.android.BillDestinatary;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.fragments.BillDestinatariesFragment;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.BillFromPayerResponse;
import com.evneto.android.view.OnBillDataListener;
import com.evneto.android.view.OnSaveDataListener;

import java.io.File;
import java.util.Date;
import java.util.List;

public class SendPaymentByEmailActivity extends EvnetoActivity implements OnBillDataListener {

	/**
	 * Created once per activity instance and filled in piece by piece by the callbacks and
	 * fragments. It is never replaced, so a repeated send reuses the values already stored.
	 */
	private Bill _bill;

	public SendPaymentByEmailActivity() {
		_bill = new Bill();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_payment_by_email);

		final ActionBar ab = getSupportActionBar();
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(R.string.sendMoneyUsingEMail);
		
	}

	@Override
	public void onPictureSelected(String path) {
		_bill.setPicturePath(path);

	}

	@Override
	public void onAttachmentSelected(String path) {
		_bill.setAttachmentPath(path);
	}

	@Override
	public void onBillInfoSave(String subject, String merchantTransactionId,
			String body, Date expirationDate) {
		_bill.setSubject(subject);
		_bill.setBody(body);

	}

	@Override
	public void onBillDestinatariesSave(List<BillDestinatary> destinataries) {
		_bill.setDestinataries(destinataries);
	}
	
    @Override
    public void onBillConfirm(Boolean sendReminder) {
    	
    	BillDestinatariesFragment billDestinataries = (BillDestinatariesFragment) 
    			getSupportFragmentManager().findFragmentById(R.id.billDestinataries);
    	
    	// The recipients fragment writes first and its result is not checked. Whether the bill is
    	// valid is decided only by the info fragment's return value below.
    	billDestinataries.onSaveData(_bill);
    	
    	OnSaveDataListener billInfoFragment = (OnSaveDataListener)getSupportFragmentManager().findFragmentById(R.id.billInfoFragment);
    	
        // A false result means the info fragment rejected its data. No request is made; the else
        // branch refreshes the recipient list and shows a warning.
        if(billInfoFragment.onSaveData(_bill)) {
        
            if (_bill.getPicturePath() != null) {
                // The picture is resized into the external cache directory, capped at
                // Evneto.MAX_IMAGE_WIDTH. The bill then points at the new file instead of the
                // user's original.
                String newImage = Util.resizeImage(new File(_bill.getPicturePath()), getBaseContext().getExternalCacheDir(), Evneto.MAX_IMAGE_WIDTH);
                _bill.setPicturePath(newImage);
            }
        	
			restClient.createBillFromPayer(_bill,
					new AppRunnable<BillFromPayerResponse>(this) {
		
						@Override
						public void doSuccess(BillFromPayerResponse billFromPayerResponse) {
							// Calling equals on the literal means a null merchant status takes the
							// else branch instead of throwing.
							if("pending".equals(billFromPayerResponse.getMerchantStatus())) {
	
								// Setup the alert builder
		                        AlertDialog.Builder builder = new AlertDialog.Builder(
		                                getReferencedActivity());
		                        builder.setMessage(R.string.destinataryWithNoMerchantAccount);
		                        
		                        builder.setPositiveButton(R.string.okLabel,
		                                new DialogInterface.OnClickListener() {
		                                    public void onClick(DialogInterface dialog,
		                                            int which) {
		                                        // Only pressing OK leaves for the payments tab;
		                                        // until then the dialog stays over this screen.
		                                        SendPaymentByEmailActivity.this.goHome(Constants.HOME_TAB_PAYMENTS, null);
		                                    }
		                                });
		                        
		                        builder.show();
		                        SendPaymentByEmailActivity.this.setProgressBarIndeterminate(false);
								
		                        
							} else {
								Evneto.hideProgressDialog();
								Intent intent = new Intent(getReferencedActivity(),
										PosBankSelectActivity.class);
								intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, true);
								intent.putExtra(Constants.EXTRA_PAYMENT, billFromPayerResponse.getPayment());
								SendPaymentByEmailActivity.this.startActivity(intent);
								// As in the payment-code flow, the payment goes to bank selection
								// with the in-app flag. This screen then finishes, so Back skips
								// it.
								SendPaymentByEmailActivity.this.finish();
							}
						}
					});
        } else {
        	billDestinataries.updateDestinatariesView();
        	Evneto.upperToast(R.string.billInvalidDataText);
        }
        
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.empty,
                Menu.NONE, R.string.empty).setEnabled(false),
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.send,
                Menu.NONE, R.string.send),
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.send:
			// The Send item always confirms with no reminder. Up has no case here and falls
			// through to the superclass.
			onBillConfirm(false);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
