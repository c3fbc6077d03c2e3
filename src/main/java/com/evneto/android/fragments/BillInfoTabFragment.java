/*
 * Shows one bill's details in a read-only tab and, for an open POS bill, offers a menu action that
 * fetches a new payment code. setArguments caches the bill id, so the arguments must be set before
 * the view exists, because onViewCreated at once requests the bill with that id. The response
 * callback fills every view, picks a status bullet, and may set canGenerateNewCode and rebuild the
 * menu. onCreateOptionsMenu reads that flag, and the menu action passes the fetched payment to
 * PosGenerateCodeActivity.
 */
package com.evneto.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.BillType;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.activities.BillDetailActivity;
import com.evneto.android.activities.PosGenerateCodeActivity;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.BillResponse;
import com.evneto.android.response.PosPaymentByBill;
import com.evneto.android.widgets.LogWrapper;
import com.evneto.android.widgets.SuggestedSize;

import java.util.Date;

public class BillInfoTabFragment extends EvnetoFragment {

	/**
	 * Argument key read in setArguments; the id is used both for loading the bill and for
	 * requesting a POS code.
	 */
	public static final String BILL_ID_KEY	= "billId";
	public static final String CACHE_DIR_KEY= "cachedir";

	private static final String TAG = BillInfoTabFragment.class.getSimpleName();
	TextView _billAmount;
	TextView _billAttachments;
	TextView _billBody;
	TextView _billExpiresDate;
	TextView _billFee;
	TextView _billMerchantBankAccount;
	TextView _billMerchantName;
	ImageView _billMerchantPicture;
	ImageView _billPicture;
	TextView _billReceivedAmount;
	ImageView _billStatusImage;
	TextView _billSubject;
	ImageView _billTypeImage;
	/**
	 * Starts false, so the first menu built has no code item; only the bill callback sets it, and
	 * then it invalidates the menu so onCreateOptionsMenu runs again.
	 */
	boolean canGenerateNewCode;
	View billExpireDateWrapper;
	View billInfoTab;
	View billReceivedWrapper;
	private String _billId;
	private String _cacheDir;


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		if (canGenerateNewCode) {
			final MenuItem getCodeMenuItem = menu.add(0, R.id.getBillPosCode, 0, R.string.generatedNewCode);
			MenuItemCompat.setShowAsAction(getCodeMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.getBillPosCode) {
			Evneto.PleaseWait();
			restClient.getPosPaymentByBill(_billId, new AppRunnable<PosPaymentByBill>(getActivity()) {
				@Override
				public void doSuccess(final PosPaymentByBill result) {
					final Intent intent = new Intent(getReferencedActivity(), PosGenerateCodeActivity.class);
					intent.putExtra(Constants.EXTRA_PAYMENT, result.getPayment());
					intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Started from the activity: this fragment may be detached by now (the screen
					// turned while the code was on its way).
					getReferencedActivity().startActivity(intent);
				}
			});
			// The item is consumed at once, although the payment code arrives later in the
			// callback.
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	@Override
	public void setArguments(final Bundle args) {
		super.setArguments(args);
		// args must not be null here; the values are copied into fields rather than read from
		// getArguments later.
		_billId = args.getString(BILL_ID_KEY);
		_cacheDir = args.getString(CACHE_DIR_KEY);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bill_tab_info, container, false);
		_billMerchantPicture = (ImageView) view.findViewById(R.id.billMerchantPicture);
		_billMerchantName = (TextView) view.findViewById(R.id.billMerchantName);
		_billMerchantBankAccount = (TextView) view.findViewById(R.id.billMerchantBankAccount);
		_billPicture = (ImageView) view.findViewById(R.id.billPicture);
		_billStatusImage = (ImageView) view.findViewById(R.id.billStatusImage);
		_billTypeImage = (ImageView) view.findViewById(R.id.billTypeImage);
		_billAmount = (TextView) view.findViewById(R.id.billAmount);
		_billReceivedAmount = (TextView) view.findViewById(R.id.billReceivedAmount);
		_billSubject = (TextView) view.findViewById(R.id.billSubject);
		_billBody = (TextView) view.findViewById(R.id.billBody);
		_billExpiresDate = (TextView) view.findViewById(R.id.billExpiresDate);
		_billFee = (TextView) view.findViewById(R.id.billFee);
		_billAttachments = (TextView) view.findViewById(R.id.billAttachments);
		billInfoTab = view.findViewById(R.id.billInfoTab);
		billReceivedWrapper = view.findViewById(R.id.billReceivedWrapper);
		billExpireDateWrapper = view.findViewById(R.id.billExpireDateWrapper);
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Evneto.PleaseWait();
		restClient.getBill(_billId, new AppRunnable<BillResponse>(getActivity()) {
			@Override
			public void doSuccess(final BillResponse result) {
				// The response can arrive after the fragment has left its activity, when the views
				// and resources used below are no longer usable.
				if (isAdded()) {
					final BillDetailActivity referencedActivity = (BillDetailActivity) getReferencedActivity();
					if (referencedActivity != null){
						referencedActivity.setTitle(result.getSubject());
						LogWrapper.d(TAG, "doSuccess");
						// An empty picture string hides the image view; length() also means a null
						// picture would throw here.
						if (result.getPicture().length() > 0) {
							_billPicture.setImageDrawable(null);
							// The loader reads this tag to size the downloaded image, here 100 by
							// 100.
							_billPicture.setTag(R.id.suggested_size, new SuggestedSize(100, 100));
							LogWrapper.d(TAG, "GETTING IMAGE FOR " + result);
							AsyncRemoteImageViewLoader.executeInThreadPool(_billPicture, result.getPicture());
						} else {
							_billPicture.setVisibility(View.GONE);
						}

						LogWrapper.d(TAG, "GETTING IMAGE FOR " + result.getMerchant());
						AsyncRemoteImageViewLoader.executeInThreadPool(_billMerchantPicture, result.getMerchant().getPicture().getBig());

						_billAmount.setText(Util.formatCurrency(result.getTotalAmount()));
						// Yellow by default; green when completed, which also hides the expiry
						// row; red when the expiry time in epoch milliseconds is already past.
						// Only a POS bill that is neither completed nor expired enables the code
						// action, e.g. an unpaid POS bill due tomorrow stays yellow and gets the
						// menu item.
						int statusDrawable = R.drawable.ic_bullet_yellow;
						final BillType billtype = BillType.fromValue(result.getType());
						if (result.isCompleted()) {
							statusDrawable = R.drawable.ic_bullet_green;
							billExpireDateWrapper.setVisibility(View.GONE);
						} else if (result.getExpiresDate() < new Date().getTime()) {
							statusDrawable = R.drawable.ic_bullet_red;
						} else if (billtype == BillType.POS) {
							canGenerateNewCode = true;
							referencedActivity.invalidateOptionsMenu();
						}

						_billStatusImage.setImageDrawable(getResources().getDrawable(statusDrawable));
						// The received amount is shown only for EMAIL bills; every other type
						// hides its row.
						if (billtype == BillType.EMAIL) {
							billReceivedWrapper.setVisibility(View.VISIBLE);
							_billReceivedAmount.setText(Util.formatCurrency(result.getReceivedAmount()));
						} else {
							billReceivedWrapper.setVisibility(View.GONE);
						}
						_billTypeImage.setImageResource(BillType.getImageResource(result.getType()));
						_billSubject.setText(result.getSubject());
						_billBody.setText(Html.fromHtml(result.getBody()));
						_billMerchantName.setText(result.getMerchant().getName());
						_billMerchantBankAccount.setText("(" + result.getMerchant().getBankName() + " #" + result.getMerchant().getBankAccountNumber() + ")");
						_billExpiresDate.setText(Util.formatDate(result.getExpiresDate(), "dd-MM-yyyy HH:mm"));

						// The same past-expiry test as above also colours the date, so a completed
						// bill that expired still gets the expired colour on its hidden row.
						if (result.getExpiresDate() < new Date().getTime()) {
							_billExpiresDate.setTextColor(getResources().getColor(R.color.expired_date));
						}

						// Without LinkMovementMethod the link in the fee text would show but not
						// respond to taps.
						_billFee.setMovementMethod(LinkMovementMethod.getInstance());
						// The fee label links to the payment URL plus the fees path, with the
						// billing scheme name as the link text.
						_billFee.setText(Html.fromHtml(Util.formatCurrency(result.getFee()) + " (<a href='" + getString(R.string.paymentUrl) + getString(R.string.feesPath) + "'>"
								+ result.getBillingSchemeName() + "</a>)"));

						if (result.getAttachments().size() > 0) {
							String atts = "<b>Archivos adjuntos:</b><br />";
							for (String attachment : result.getAttachments()) {
								// The link text is whatever follows the last slash, e.g.
								// "docs/invoice.pdf" gives "invoice.pdf"; with no slash
								// lastIndexOf gives -1, so the whole string is used.
								String f = attachment.substring(attachment.lastIndexOf('/') + 1, attachment.length());
								atts += "&nbsp;&nbsp;&nbsp;<a href='" + attachment + "'>" + f + "</a><br />";
							}
							_billAttachments.setMovementMethod(LinkMovementMethod.getInstance());
							_billAttachments.setText(Html.fromHtml(atts));
						}

						// The tab is made visible only here, after every field has been filled.
						billInfoTab.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
}
