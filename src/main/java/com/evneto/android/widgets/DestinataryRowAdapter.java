package com.evneto.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evneto.android.BillDestinatary;
import com.evneto.android.R;
import com.evneto.android.widgets.support.ArrayAdapter;

import java.util.List;

/**
 * One editable row (name, email, amount) per destinatary. What is typed is written straight into
 * the BillDestinatary objects of the list the adapter was built on, so the caller's list is always
 * up to date. A field the user never edits stays null in its destinatary.
 */
public class DestinataryRowAdapter extends ArrayAdapter<BillDestinatary> {

	public DestinataryRowAdapter(Context context, List<BillDestinatary> destinataries) {
		super(context, R.layout.destinatary_row, destinataries);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.destinatary_row, parent, false);
			holder = new ViewHolder();
			holder._name = (EditText) convertView.findViewById(R.id.destinataryName);
			holder._email = (EditText) convertView.findViewById(R.id.destinataryEmail);
			holder._amount = (EditText) convertView.findViewById(R.id.destinataryAmount);
			holder._name.addTextChangedListener(new RowWatcher() {
				@Override
				void write(BillDestinatary destinatary, String text) {
					destinatary.setName(text);
				}
			}.of(holder));
			holder._email.addTextChangedListener(new RowWatcher() {
				@Override
				void write(BillDestinatary destinatary, String text) {
					destinatary.setEmail(text);
				}
			}.of(holder));
			holder._amount.addTextChangedListener(new RowWatcher() {
				@Override
				void write(BillDestinatary destinatary, String text) {
					try {
						destinatary.setAmount(text.length() == 0 ? null : Long.valueOf(text));
					} catch (NumberFormatException e) {
						destinatary.setAmount(null);
					}
				}
			}.of(holder));
			convertView.setTag(R.id.view_holder, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.view_holder);
		}

		// The holder points at no destinatary while the fields are filled, so filling them writes
		// nothing back.
		BillDestinatary destinatary = getItem(position);
		holder._destinatary = null;
		holder._name.setText(destinatary.getName());
		holder._email.setText(destinatary.getEmail());
		holder._amount.setText(destinatary.getAmount() == null ? null : destinatary.getAmount().toString());
		holder._destinatary = destinatary;

		return convertView;
	}

	static class ViewHolder {
		EditText _name;
		EditText _email;
		EditText _amount;
		BillDestinatary _destinatary;
	}

	/**
	 * Writes each change of one field into the destinatary its row currently shows.
	 */
	abstract static class RowWatcher implements TextWatcher {
		private ViewHolder _holder;

		RowWatcher of(ViewHolder holder) {
			_holder = holder;
			return this;
		}

		abstract void write(BillDestinatary destinatary, String text);

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (_holder._destinatary != null) {
				write(_holder._destinatary, s.toString());
			}
		}
	}
}
