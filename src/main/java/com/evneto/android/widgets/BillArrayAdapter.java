/*
 * Renders bill rows. A placeholder item shows only its message and cannot be clicked, while a real
 * bill shows its type, status, amount, subject, warning, participants and update date. Row views
 * are recycled through a ViewHolder stored under a tag key. Both branches set the visibility of
 * both sections, because a recycled row may have shown the other kind of item.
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
import com.evneto.android.domain.BillAbstract;
import com.evneto.android.domain.EmptyBillAbstract;
import com.evneto.android.widgets.support.ArrayAdapter;

import java.util.Date;
import java.util.List;

public class BillArrayAdapter extends ArrayAdapter<BillAbstract> {
	private static final String TAG = BillArrayAdapter.class.getSimpleName();

	public BillArrayAdapter(Context context,List<BillAbstract> objects) {
		super(context, R.layout.list_item, objects);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Placeholder rows are disabled, so the list does not treat them as selectable.
		return !(getItem(position) instanceof EmptyBillAbstract);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates bill_list_item rather than the list_item layout passed to the superclass.
            // With a null parent, the layout params of the root are not applied.
            convertView = inflater.inflate(R.layout.bill_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder._emptyMessage = (TextView) convertView.findViewById(R.id.emptyMessage);
            viewHolder._billDetail = convertView.findViewById(R.id.billDetail);
            viewHolder._billTypeImage = (ImageView) convertView.findViewById(R.id.billTypeImage);
            viewHolder._billStatusImage = (ImageView) convertView.findViewById(R.id.billStatusImage);
            viewHolder._billAmount = (TextView) convertView.findViewById(R.id.billAmount);
            viewHolder._billWarning = (ImageView) convertView.findViewById(R.id.billWarning);
            viewHolder._billSubject = (TextView) convertView.findViewById(R.id.billSubject);
            viewHolder._billParticipants = (TextView) convertView.findViewById(R.id.billParticipants);
            viewHolder._billDate = (TextView) convertView.findViewById(R.id.billDate);
            convertView.setTag(R.id.view_holder, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.id.view_holder);
        }

		BillAbstract b = this.getItem(position);
		// Looked up again through findViewById rather than the holder; these are the same views
		// the holder keeps.
		TextView emptyMessage = (TextView) convertView.findViewById(R.id.emptyMessage);
		View billDetail = convertView.findViewById(R.id.billDetail);
		
        if(b instanceof EmptyBillAbstract) {
        	emptyMessage.setText(((EmptyBillAbstract)b).getEmptyMessage());
        	billDetail.setVisibility(View.GONE);
        	emptyMessage.setVisibility(View.VISIBLE);
        } else {

            viewHolder._billTypeImage.setImageResource(BillType.getImageResource(b.getType()));
            viewHolder._billStatusImage.setImageResource(b.getStatusImageResource());

            // A link bill with amount 0 shows the variable-amount text instead of a formatted
            // zero.
            if (BillType.LINK.value().equals(b.getType()) && b.getAmount() == 0)	{
                viewHolder._billAmount.setText(getContext().getString(R.string.variableAmount));
            } else if (BillType.EMAIL.value().equals(b.getType()) && b.getPayed() < b.getAmount()) {
                viewHolder._billAmount.setText(Util.formatCurrency(b.getAmount()) + " (" + Util.formatCurrency(b.getPayed()) + ")");
            } else {
                viewHolder._billAmount.setText(Util.formatCurrency(b.getAmount()));
            }

            // An empty warning clears the icon explicitly, because a recycled row could still show
            // the icon of an earlier bill.
            if ("".equals(b.getWarning())) {
                viewHolder._billSubject.setText(Html.fromHtml(b.getSubject()));
                viewHolder._billWarning.setImageDrawable(null);
            } else {
                viewHolder._billWarning.setImageResource(R.drawable.ic_warning);
                // The subject and the warning are joined with " - " and rendered as HTML.
                viewHolder._billSubject.setText(Html.fromHtml(b.getSubject() + " - " + b.getWarning()));
            }
            String participants;
            // An empty participants string is replaced by the no-participants text.
            if ("".equals(b.getParticipants())) {
                participants = getContext().getString(R.string.noParticipants);
            } else {
                participants = b.getParticipants();
            }
            viewHolder._billParticipants.setText(participants);
            // getUpdated is treated as epoch milliseconds when building the Date.
            viewHolder._billDate.setText(Util.formatCoolDate(new Date(b.getUpdated())));
            
        	billDetail.setVisibility(View.VISIBLE);
        	emptyMessage.setVisibility(View.GONE);
        }
		
		return convertView;
	}

    /**
     * Caches the child views of one row so recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView _emptyMessage;
        View _billDetail;
        ImageView _billTypeImage;
        ImageView _billStatusImage;
        TextView _billAmount;
        ImageView _billWarning;
        TextView _billSubject;
        TextView _billParticipants;
        TextView _billDate;
    }
	
}
