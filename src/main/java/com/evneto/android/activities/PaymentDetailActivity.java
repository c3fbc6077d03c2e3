package com.evneto.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.domain.Merchant;
import com.evneto.android.response.Payment;
import com.evneto.android.widgets.SuggestedSize;

import java.util.Date;

/**
 * Read-only detail of one payment, with archive or unarchive chosen by the EXTRA_ARCHIVED flag. A
 * pending payment can be paid from here.
 */
public class PaymentDetailActivity extends EvnetoActivity {

	Payment _payment;
	Boolean _archived;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_detail);
		_payment = (Payment) getExtraSerializable(Constants.EXTRA_PAYMENT);
		_archived = (Boolean) getExtraSerializable(Constants.EXTRA_ARCHIVED);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setTitle(_payment.getSubject());

		Merchant merchant = _payment.getMerchant();
		AsyncRemoteImageViewLoader.executeInThreadPool((ImageView) findViewById(R.id.paymentMerchantPicture),
				merchant.getPicture().getBig());
		((TextView) findViewById(R.id.paymentMerchantName)).setText(merchant.getName());
		((TextView) findViewById(R.id.paymentMerchantBankAccount)).setText(getString(R.string.bankAccountInfoMessage,
				merchant.getBankAccountNumber(), merchant.getBankName()));

		ImageView picture = (ImageView) findViewById(R.id.paymentPicture);
		if (_payment.getPicture() != null && _payment.getPicture().length() > 0) {
			picture.setTag(R.id.suggested_size, new SuggestedSize(100, 100));
			AsyncRemoteImageViewLoader.executeInThreadPool(picture, _payment.getPicture());
		} else {
			picture.setVisibility(View.GONE);
		}

		if (_payment.getAmount() != null) {
			((TextView) findViewById(R.id.paymentAmount)).setText(Util.formatCurrency(_payment.getAmount()));
		}
		((TextView) findViewById(R.id.paymentSubject)).setText(_payment.getSubject());
		((TextView) findViewById(R.id.paymentBody)).setText(Html.fromHtml(_payment.getBody()));

		// Green when paid, red when expired, yellow otherwise; only a pending payment can be paid.
		boolean expired = _payment.getExpiresDate() != null && _payment.getExpiresDate() < new Date().getTime();
		int statusDrawable = R.drawable.ic_bullet_yellow;
		if (Evneto.PAYMENT_STATUS_CONCILIATED.equals(_payment.getStatus())) {
			statusDrawable = R.drawable.ic_bullet_green;
		} else if (expired) {
			statusDrawable = R.drawable.ic_bullet_red;
		}
		((ImageView) findViewById(R.id.paymentStatusImage)).setImageResource(statusDrawable);

		if (_payment.getExpiresDate() != null) {
			TextView expiresDate = (TextView) findViewById(R.id.paymentExpiresDate);
			expiresDate.setText(Util.formatDate(_payment.getExpiresDate(), "dd-MM-yyyy HH:mm"));
			if (expired) {
				expiresDate.setTextColor(getResources().getColor(R.color.expired_date));
			}
		} else {
			findViewById(R.id.paymentExpireDateWrapper).setVisibility(View.GONE);
		}

		if (_payment.getAttachments() != null && _payment.getAttachments().size() > 0) {
			String atts = "<b>" + getString(R.string.paymentAttachments) + "</b><br />";
			for (String attachment : _payment.getAttachments()) {
				String f = attachment.substring(attachment.lastIndexOf('/') + 1, attachment.length());
				atts += "&nbsp;&nbsp;&nbsp;<a href='" + attachment + "'>" + f + "</a><br />";
			}
			TextView attachments = (TextView) findViewById(R.id.paymentAttachments);
			attachments.setMovementMethod(LinkMovementMethod.getInstance());
			attachments.setText(Html.fromHtml(atts));
		}

		if (!Evneto.PAYMENT_STATUS_PENDING.equals(_payment.getStatus())) {
			findViewById(R.id.payPaymentButton).setVisibility(View.GONE);
		}
	}

	/**
	 * android:onClick of the pay button.
	 */
	public void payPayment(View view) {
		Intent intent = new Intent(this, PosBankSelectActivity.class);
		intent.putExtra(Constants.EXTRA_PAYMENT, _payment);
		intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, true);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case R.id.archive:
				ret = true;
				app.archivePaymentAbstract(_payment.getPaymentId());
				goHome();
				break;
			case R.id.unarchive:
				ret = true;
				app.unArchivePaymentAbstract(_payment.getPaymentId());
				goHome();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (_archived) {
			MenuItemCompat.setShowAsAction(menu.add(0, R.id.unarchive, 0, R.string.unarchive).setIcon(R.drawable.ic_unarchive), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		} else {
			MenuItemCompat.setShowAsAction(menu.add(0, R.id.archive, 0, R.string.archive).setIcon(R.drawable.ic_archive), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}
}
