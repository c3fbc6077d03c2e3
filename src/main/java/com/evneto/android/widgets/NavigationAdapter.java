/*
 * Binds navigation items to list rows, and each item supplies its own row layout, view ids, title,
 * subtitle, icon and selected marker. A row is inflated from the item's layout and then filled
 * through the ids the item reports.
 */
package com.evneto.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneto.android.NavigationItem;
import com.evneto.android.R;

import java.util.List;

public class NavigationAdapter<T extends NavigationItem> extends ArrayAdapter<T> {

	private static final String TAG = NavigationAdapter.class.getSimpleName();

	public NavigationAdapter(Context context, List<T> navigationItemList) {
		super(context, R.layout.list_item, navigationItemList);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
		final NavigationItem item = getItem(position);

		// A recycled row is reused only when its view id equals the item's layout id; otherwise a
		// new row is inflated from that layout.
		if (convertView == null || convertView.getId() != item.getLayoutId()) {
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(item.getLayoutId(), null);
		}

		ImageView iconView = (ImageView) convertView.findViewById(item.getIconViewId());

		TextView title = (TextView) convertView.findViewById(item.getTitleViewId());

		TextView subTitle = (TextView) convertView.findViewById(item.getSubTitleViewId());

		// A non-null title assumes the layout has a title view, and a null title hides the view
		// only when one exists. The subtitle below follows the same rule.
		if (item.getViewTitle(getContext()) != null) {
			title.setVisibility(View.VISIBLE);
			title.setText(item.getViewTitle(getContext()));
		} else if (title != null) {
			title.setVisibility(View.GONE);
		}

		if (item.getViewSubTitle(getContext()) != null) {
			subTitle.setVisibility(View.VISIBLE);
			subTitle.setText(item.getViewSubTitle(getContext()));
		} else if (subTitle != null) {
			subTitle.setVisibility(View.GONE);
		}

		if (iconView != null) {
			item.fillViewIcon(getContext(), iconView);
		}

		// The selected marker is only ever made visible here, and only if the layout contains it.
		if (item.isSelected()) {
			ImageView selectedView = (ImageView) convertView.findViewById(item.getSelectedViewId());

			if (selectedView != null) {
				selectedView.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
}
