/*
 * Renders each destinatary as a single HTML-formatted TextView. A bullet icon shows the payment
 * status, and the name, email, amount and an optional receipt link are placed on separate lines.
 */
package com.evneto.android.widgets;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.response.Destinatary;
import com.evneto.android.widgets.support.ArrayAdapter;

import java.util.List;

public class BillDestinataryArrayAdapter extends ArrayAdapter<Destinatary> {

	public BillDestinataryArrayAdapter(Context context, List<Destinatary> objects) {
		super(context, R.layout.list_item, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			// The root of template_list_textview must be a TextView for this cast.
			view = (TextView) getLayoutInflater().inflate(R.layout.template_list_textview, null);
		} else {
			view = (TextView) convertView;
		}
		Destinatary destinatary = getItem(position);
		// Yellow is the default; green is used only when the status equals the conciliated
		// constant.
		int resId = R.drawable.ic_bullet_yellow;
		if (destinatary.getStatus().equals(Evneto.PAYMENT_STATUS_CONCILIATED)) {
			resId = R.drawable.ic_bullet_green;
		}
		String aHtml = "";
		// Name, email and URL are HTML-encoded before going into the markup, so characters such as
		// < appear literally. The name line is left out when the name is empty.
		if (destinatary.getName().length() > 0) {
			aHtml += "<b>" + TextUtils.htmlEncode(destinatary.getName()) + "</b><br />";
		}
		aHtml += TextUtils.htmlEncode(destinatary.getEmail()) + "<br />";
		aHtml += Util.formatCurrency(destinatary.getAmount());
		// Adds a link to the notification URL, with a fixed Spanish label, only when the URL is
		// non-empty.
		if(destinatary.getNotificationUrl().length() > 0) {
			aHtml += "<br /><a href='"+TextUtils.htmlEncode(destinatary.getNotificationUrl())+"'>Comprobante de pago</a>";
		}
		view.setText(Html.fromHtml(aHtml));
		// LinkMovementMethod makes the anchor tappable inside the TextView.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		// Places the status bullet on the left with no other drawables.
		view.setCompoundDrawablesWithIntrinsicBounds(resId,0,0,0);
		return view;
	}
}
