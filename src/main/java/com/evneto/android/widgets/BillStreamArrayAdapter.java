/*
 * Renders each stream item as one TextView that holds a bold subject, the body and a small
 * formatted update time. The markup is parsed with Html.fromHtml and links are made tappable.
 */
package com.evneto.android.widgets;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.response.StreamItem;
import com.evneto.android.widgets.support.ArrayAdapter;

import java.util.List;

public class BillStreamArrayAdapter extends ArrayAdapter<StreamItem> {

	public BillStreamArrayAdapter(Context context, List<StreamItem> objects) {
		super(context, R.layout.list_item, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			view = (TextView) getLayoutInflater().inflate(R.layout.template_list_textview, null);
		} else {
			view = (TextView) convertView;
		}
		StreamItem streamItem = getItem(position);
		String aHtml = "";
		// Subject and body are inserted without encoding, so any markup they contain is rendered
		// as HTML.
		aHtml	+= "<b>" + streamItem.getSubject() + "</b><br />";
		aHtml += streamItem.getBody() + "<br />";
		// Produces "dd-MM-yyyy 'a las' HH:mm", where the quoted words are literal text in the date
		// pattern.
		aHtml += "<small>"+Util.formatISODateString(streamItem.getLastUpdated(), "dd-MM-yyyy 'a las' HH:mm")+"</small>";
		view.setText(Html.fromHtml(aHtml));
		view.setMovementMethod(LinkMovementMethod.getInstance());
		return view;
	}
}
