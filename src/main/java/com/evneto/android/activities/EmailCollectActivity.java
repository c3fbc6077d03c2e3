/*
 * Compose screen for a bill sent by email from the current merchant. The fragments report bill
 * data through the OnBillDataListener callbacks, which fill one shared Bill. onBillConfirm asks
 * both fragments to save into it, shows a toast and stops if the info fragment rejects the data,
 * resizes any picture and posts the bill. After the server accepts it, pressing OK deletes the
 * local attachment and picture files and goes home. With more than one merchant, tapping the
 * merchant header opens a picker that switches merchant and restarts this screen.
 */
package com.evneto.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.Bill;
import com.evneto.android.BillDestinatary;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.domain.Merchant;
import com.evneto.android.domain.MerchantItem;
import com.evneto.android.fragments.BillDestinatariesFragment;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.CreateEmailBillResponse;
import com.evneto.android.view.OnBillDataListener;
import com.evneto.android.view.OnSaveDataListener;
import com.evneto.android.widgets.LogWrapper;
import com.evneto.android.widgets.NavigationAdapter;

import java.io.File;
import java.util.Date;
import java.util.List;

public class EmailCollectActivity extends EvnetoActivity implements OnBillDataListener{
	private static final String TAG = EmailCollectActivity.class.getName();
	/**
	 * Accumulates the bill across all callbacks for the life of this activity instance.
	 */
	private Bill _bill = new Bill();	
	private TextView _merchantName;
	private ImageView _merchantImageView;
	LinearLayout _merchantInfo;
	TextView _chooseMerchantLink;
	private TextView _merchantBankAccountInfo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_collect);
		_merchantName = (TextView) findViewById(R.id.merchantNameTitle);
		_merchantImageView = (ImageView) findViewById(R.id.merchantImage);
		_merchantBankAccountInfo = (TextView) findViewById(R.id.merchantBankAccountInfo);
		_merchantInfo = (LinearLayout) findViewById(R.id.merchantInfo);
		_chooseMerchantLink = (TextView) findViewById(R.id.chooseMerchantLink);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setIcon(android.R.color.transparent);
		ab.setTitle(R.string.emailCollect);
		changePicture();
		displayMerchantInfo();
		enableMerchantChooser();
	}
	
	private void changePicture() {
		// Clears the previous image first, so a stale picture is not shown while the big picture
		// of the current merchant loads.
		_merchantImageView.setImageDrawable(null);
		LogWrapper.d(TAG, "GETTING IMAGE FOR " + app.getCurrentMerchant());
		AsyncRemoteImageViewLoader.executeInThreadPool(_merchantImageView, app.getCurrentMerchant().getPicture().getBig());
	}
	
	private void displayMerchantInfo() {
		Merchant merchant = app.getCurrentMerchant();
		_merchantName.setText(merchant.getName());
		// Passes the account number, then the bank name, as the format arguments of the message.
		_merchantBankAccountInfo.setText(getString(R.string.bankAccountInfoMessage, merchant.getBankAccountNumber(), merchant.getBankName()));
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
	public void onBillInfoSave(String subject, String merchantTransactionId, String body, Date expirationDate) {
		_bill.setSubject(subject);
		_bill.setMerchantTransactionId(merchantTransactionId);
		_bill.setBody(body);
		_bill.setExpirationDate(expirationDate);
	}

	@Override
	public void onBillDestinatariesSave(
			List<BillDestinatary> destinataries) {
		_bill.setDestinataries(destinataries);		
	}

	@Override
	public void onBillConfirm(Boolean sendReminder) {
		_bill.setSendReminder(sendReminder);
		BillDestinatariesFragment billDestinataries = (BillDestinatariesFragment) getSupportFragmentManager().findFragmentById(R.id.billDestinataries);
		// Destinataries save first and their result is not checked; only the info fragment's
		// result decides whether the bill is sent.
		billDestinataries.onSaveData(_bill);
		if(!((OnSaveDataListener) getSupportFragmentManager().findFragmentById(R.id.billInfoFragment)).onSaveData(_bill)){
			// The destinataries view is refreshed in both branches, after the fragments have
			// written into the bill.
			billDestinataries.updateDestinatariesView();
			Evneto.upperToast(R.string.billInvalidDataText);
		}else{
			billDestinataries.updateDestinatariesView();
			if(_bill.getPicturePath() != null){
				// The picture path is replaced by the path resizeImage returns for the external
				// cache directory and maximum width, and that returned path is the one deleted
				// later.
				_bill.setPicturePath(Util.resizeImage(new File(_bill.getPicturePath()), getBaseContext().getExternalCacheDir(), Evneto.MAX_IMAGE_WIDTH));
			}
			restClient.createBill(_bill, new AppRunnable<CreateEmailBillResponse>(this) {

				@Override
				public void doSuccess(CreateEmailBillResponse result) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getReferencedActivity());
					alertDialogBuilder.setMessage(R.string.billCreatedText)
							.setCancelable(false)
							.setPositiveButton(R.string.okLabel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Files are removed only when OK is pressed after the
											// server accepted the bill.
											if(_bill.getAttachmentPath() != null){
												new File(_bill.getAttachmentPath()).delete();	
											}
											if(_bill.getPicturePath() != null){
												new File(_bill.getPicturePath()).delete();										
											}
											goHome();											
										}
									});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();					
				}

			});
		}
	}


    public void enableMerchantChooser() {

        final List<MerchantItem> merchantItems = app.getMerchantItems();
        // With zero or one merchant, the link stays hidden and the header gets no click listener.
        if (merchantItems.size() > 1) {
            _chooseMerchantLink.setVisibility(View.VISIBLE);
            _merchantInfo.setClickable(true);
            _merchantInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());

                    NavigationAdapter<MerchantItem> _navigationAdapter = new NavigationAdapter<MerchantItem>(getBaseContext(), merchantItems);
                    // The first item starts checked. Choosing any row selects that merchant
                    // immediately, with no separate confirm step.
                    adb.setSingleChoiceItems(_navigationAdapter, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Index i maps directly into merchantItems because the adapter was
                            // built from the same list.
                            app.setCurrentMerchantId(merchantItems.get(i).getMerchant().getId());
                            Intent intent = new Intent(getBaseContext(), EmailCollectActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);							
	    					dialogInterface.dismiss();
	    					// CLEAR_TOP on this same activity class gives a fresh screen whose
	    					// onCreate reads the newly selected merchant.
	    					startActivity(intent);

                        }
                    });
                    adb.setNegativeButton(getString(R.string.cancel), null);
                    adb.setTitle(getString(R.string.merchantSelectMessage));
                    adb.show();


                }
            });
        }
    }	
}
