package com.evneto.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.domain.Merchant;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.Bank;
import com.evneto.android.response.BankListResponse;
import com.evneto.android.response.Payment;
import com.evneto.android.response.UpdatePosResponse;
import com.evneto.android.widgets.LogWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a payment and the banks that can pay it. The chosen bank is sent to the server, kept as
 * the default for next time, and the payment automaton for that bank is started.
 */
public class PosBankSelectActivity extends EvnetoActivity {

	private static final String TAG = PosBankSelectActivity.class.getSimpleName();

	private EditText _bankPicker;
	private Payment _payment;
	private boolean _paymentStartedInApp;
	private List<Bank> _banks = new ArrayList<Bank>();
	/**
	 * null until a bank is chosen or the stored default bank is found in the list.
	 */
	private Long _selectedBankId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_bank_select);

		_payment = (Payment) getExtraSerializable(Constants.EXTRA_PAYMENT);
		_paymentStartedInApp = (Boolean) getExtraSerializable(Constants.EXTRA_PAYMENT_STARTED_IN_APP);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.payLabel);

		Merchant merchant = _payment.getMerchant();
		ImageView merchantImage = (ImageView) findViewById(R.id.merchantImage);
		AsyncRemoteImageViewLoader.executeInThreadPool(merchantImage, merchant.getPicture().getBig());
		((TextView) findViewById(R.id.merchantNameTitle)).setText(merchant.getName());
		((TextView) findViewById(R.id.paymentSubject)).setText(_payment.getSubject());
		if (_payment.getAmount() != null) {
			((TextView) findViewById(R.id.paymentAmount)).setText(Util.formatCurrency(_payment.getAmount()));
		}

		_bankPicker = (EditText) findViewById(R.id.bankPicker);
		_bankPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBankDialog();
			}
		});

		// The payment may carry its banks; otherwise they are asked for.
		if (_payment.getBanks() != null && !_payment.getBanks().isEmpty()) {
			setBanks(_payment.getBanks());
		} else {
			restClient.getPaymentBanks(_payment.getPaymentId(), new AppRunnable<BankListResponse>(this) {
				@Override
				public void doSuccess(BankListResponse result) {
					setBanks(result.getBanks());
				}
			});
		}
	}

	private void setBanks(List<Bank> banks) {
		_banks.clear();
		_banks.addAll(banks);
		Long defaultBankId = app.getDefaultBankId();
		for (Bank bank : _banks) {
			if (bank.getId().equals(defaultBankId)) {
				selectBank(bank);
			}
		}
	}

	private void selectBank(Bank bank) {
		_selectedBankId = bank.getId();
		_bankPicker.setText(bank.getName());
	}

	private void showBankDialog() {
		List<String> bankNames = new ArrayList<String>();
		int selected = -1;
		for (int i = 0; i < _banks.size(); i++) {
			bankNames.add(_banks.get(i).getName());
			if (_banks.get(i).getId().equals(_selectedBankId)) selected = i;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.posBankSelectMessage)
				.setSingleChoiceItems(bankNames.toArray(new String[]{}), selected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								selectBank(_banks.get(i));
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Records the bank for the payment, then downloads and starts the automaton that pays it.
	 */
	private void pay() {
		if (_selectedBankId == null) {
			Evneto.upperToast(R.string.posBankSelectMessage);
			return;
		}
		LogWrapper.d(TAG, "paying " + _payment.getPaymentId() + " with bank " + _selectedBankId);
		restClient.updatePosPayment(_payment.getPaymentId(), _selectedBankId, null, new AppRunnable<UpdatePosResponse>(this) {
			@Override
			public void doSuccess(UpdatePosResponse result) {
				app.setDefaultBankId(_selectedBankId);
				app.fetchAndStartAutomaton(_payment.getPaymentId(), null, result, _paymentStartedInApp,
						_payment.getReturnUrl(), _payment.getCancelUrl());
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.next) {
			pay();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.empty,
				Menu.NONE, R.string.empty).setEnabled(false),
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.next,
				Menu.NONE, R.string.next),
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
}
