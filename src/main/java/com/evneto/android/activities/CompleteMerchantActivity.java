/*
 * Walks a merchant through three setup steps (type, bank, terms), each shown as a fragment in one
 * container. Every onStart and every type change ask the server for the collect status, and
 * updateFragment picks the step from it. An undefined type shows type selection, a non-zero
 * verification payment whose status is not pending shows the terms, and anything else shows bank
 * selection. Accepting the terms sends the user back to login with a forced refresh.
 */
package com.evneto.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.fragments.AcceptTermsFragment;
import com.evneto.android.fragments.BankSelectFragment;
import com.evneto.android.fragments.MerchantTypeSelectFragment;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.MerchantCollectStatusResponse;

public class CompleteMerchantActivity extends EvnetoActivity {	
	/**
	 * These step codes are passed to displayFragment; any other value returns early and leaves the
	 * screen unchanged.
	 */
	private static final int MERCHANT_TYPE_SELECT = 1;
	private static final int BANK_SELECT_FRAGMENT = 2;	
	private static final int ACCEPT_TERMS_FRAGMENT = 3;	
	private FrameLayout _fragmentContainer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_merchant);
		_fragmentContainer  = (FrameLayout) findViewById(R.id.completeMerchantFragmentContainer);				
	}	
	
	@Override
	protected void onStart() {
		super.onStart();		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);		
		ab.setIcon(R.drawable.ic_action_collect_white);
		setTitle(getString(R.string.completeMerchantTitle));
		// This runs on every start, so returning to this screen refetches the status and may move
		// it to another step.
		updateFragment();					
	}

	public void updateFragment() {
		restClient.getMerchantCollectStatus(new AppRunnable<MerchantCollectStatusResponse>(this) {

			@Override
			public void doSuccess(MerchantCollectStatusResponse result) {
				Evneto.hideProgressDialog();
				// The checks run in this order. For example, a merchant with a defined type and
				// verification payment 0 gets step two, and one whose verification payment is no
				// longer pending gets step three.
				if(result.getMerchantType().equals(Evneto.MERCHANT_TYPE_UNDEFINED)){
					displayFragment(MERCHANT_TYPE_SELECT);
					getSupportActionBar().setSubtitle(R.string.stepOneOfThree);
				}else if(result.getVerificationPaymentId() != 0 && !(result.getVerificationPaymentStatus().equals(Evneto.PAYMENT_STATUS_PENDING))){
					// Hides any open keyboard from the container's window before the terms step is
					// shown.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_fragmentContainer.getApplicationWindowToken(), 0);					
					displayFragment(ACCEPT_TERMS_FRAGMENT);
					getSupportActionBar().setSubtitle(R.string.stepThreeOfThree);					
				}else{
					displayFragment(BANK_SELECT_FRAGMENT);
					getSupportActionBar().setSubtitle(R.string.stepTwoOfThree);
				}
			}			
		});
	}
	
	private void displayFragment(int whichFragment){
		Fragment fragment = null;
		switch (whichFragment) {
		case MERCHANT_TYPE_SELECT:
			fragment = new MerchantTypeSelectFragment();
			break;
		case BANK_SELECT_FRAGMENT:
			fragment = new BankSelectFragment();
			break;
		case ACCEPT_TERMS_FRAGMENT:
			fragment = new AcceptTermsFragment();
			break;
		default:
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The first fragment is added without a back stack entry. Later steps replace it and are
		// pushed, so back returns to the previous step.
		if(_fragmentContainer.getChildCount() == 0){
			transaction.add(R.id.completeMerchantFragmentContainer, fragment);
		}else{
			transaction.replace(R.id.completeMerchantFragmentContainer, fragment);
			transaction.addToBackStack(null);
		}
		// This runs from a network callback, which can arrive after state is saved; committing
		// this way avoids the exception but accepts that the change may be lost.
		transaction.commitAllowingStateLoss();
	}
	public void viewContract(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW,
		        Uri.parse("https://contracts.example/cl/contrato-cobrador.pdf")));
		
	}
	
	public void acceptTerms(View view) {
		// On success, login is reopened with forceRefresh set and activities above it cleared.
		restClient.saveAcceptTerms(new AppRunnable<AppResponse>(this) {

			@Override
			public void doSuccess(AppResponse result) {
				Evneto.upperToast(R.string.merchantCompleted);
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				intent.putExtra("forceRefresh", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);				
			}			
		});		
	}

	public void setNonCommercial(View view) {
		// Both type setters reload the status on success, which moves the screen to the step the
		// server now reports.
		restClient.setMerchantType(Evneto.MERCHANT_TYPE_NON_COMMERCIAL, new AppRunnable<AppResponse>(this) {

			@Override
			public void doSuccess(AppResponse result) {
				updateFragment();				
			}
			
		});		
	}

	public void setCommercial(View view) {
		restClient.setMerchantType(Evneto.MERCHANT_TYPE_COMMERCIAL, new AppRunnable<AppResponse>(this) {

			@Override
			public void doSuccess(AppResponse result) {
				updateFragment();
			}			
		});
	}
}
