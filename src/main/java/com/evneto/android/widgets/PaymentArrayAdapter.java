/*
 * Binds payment summaries to list rows. A row shows either a placeholder message for an empty
 * entry, or a real payment's bill type icon, status icon, amount, recipient, HTML subject and
 * update date. Each row's child views are looked up once and cached in a holder stored as a view
 * tag, so recycled rows skip the lookups. Placeholder entries are reported as disabled so they
 * cannot be selected.
 */
package com.evneto.android.widgets;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneto.android.BillType;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.domain.EmptyPaymentAbstract;
import com.evneto.android.domain.PaymentAbstract;
import com.evneto.android.widgets.support.ArrayAdapter;

import java.util.Date;
import java.util.List;

public class PaymentArrayAdapter extends ArrayAdapter<PaymentAbstract> {

	private static final String TAG = PaymentArrayAdapter.class.getSimpleName();

	public PaymentArrayAdapter(Context context, List<PaymentAbstract> paymentAbstractList) {
		super(context, R.layout.list_item, paymentAbstractList);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

    // A new row is inflated and its children are cached under the view_holder tag key, while a
    // recycled row reuses the holder stored under that same key.
    if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = inflater.inflate(R.layout.payment_list_item, null);

        holder = new ViewHolder();
        
        holder._billTypeImage = (ImageView) convertView.findViewById(R.id.billTypeImage);

        holder._paymentStatusImage = (ImageView) convertView.findViewById(R.id.paymentStatusImage);

        holder._paymentAmount = (TextView) convertView.findViewById(R.id.paymentAmount);
        
        holder._paymentTo = (TextView) convertView.findViewById(R.id.paymentTo);
        
        holder._paymentSubject = (TextView) convertView.findViewById(R.id.paymentSubject);

        holder._paymentDate = (TextView) convertView.findViewById(R.id.paymentDate);

        holder._emptyMessage = (TextView) convertView.findViewById(R.id.emptyMessage);
        
        holder._paymentDetail = convertView.findViewById(R.id.paymentDetail);

        convertView.setTag(R.id.view_holder, holder);
    } else {
        holder = (ViewHolder) convertView.getTag(R.id.view_holder);
    }

		PaymentAbstract paymentAbstract = getItem(position);

		// Both branches set the visibility of both the message and the detail block, because a
		// recycled row may come from the other kind of entry.
		if(paymentAbstract instanceof EmptyPaymentAbstract) {
			holder._emptyMessage.setText(((EmptyPaymentAbstract) paymentAbstract).getEmptyMessage());
			
			holder._emptyMessage.setVisibility(View.VISIBLE);
			holder._paymentDetail.setVisibility(View.GONE);
		} else {
			holder._billTypeImage.setImageResource(BillType.getImageResource(paymentAbstract.getBillType()));
			
	    holder._paymentStatusImage.setImageResource(paymentAbstract.getStatusImageResource());
	    
			holder._paymentAmount.setText(Util.formatCurrency(paymentAbstract.getAmount()));
			holder._paymentTo.setText(paymentAbstract.getTo());
	    // The subject is parsed as HTML, so its markup is rendered rather than shown as text.
	    holder._paymentSubject.setText(Html.fromHtml(paymentAbstract.getSubject()));
			// getUpdated is passed to Date(long), so it is read as milliseconds since the epoch.
			holder._paymentDate.setText(Util.formatCoolDate(new Date(paymentAbstract.getUpdated())));
			
			holder._emptyMessage.setVisibility(View.GONE);
			holder._paymentDetail.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disables only placeholder rows; every real payment stays clickable.
		return !(getItem(position) instanceof EmptyPaymentAbstract);
	}

	static class ViewHolder {
		ImageView _billTypeImage;
    ImageView _paymentStatusImage;
    TextView _paymentAmount;
    TextView _paymentTo;
    TextView _paymentSubject;
    TextView _paymentDate;
    TextView _emptyMessage;
    View _paymentDetail;
	}

}
