/*
 * Binds rows through SimpleAdapter, then shows or hides each row's letter from the Contacts entry
 * at the same position.
 */
package com.example.manage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evvoro.main.R;

import java.util.List;
import java.util.Map;

/**
 * Contact rows of GetPhoneAddressActivity: the first contact of each letter group shows that
 * letter above its name.
 */
public class SimpleAdapterForGetPhoneAddress extends SimpleAdapter {

	private List<Contacts> beans;

	public SimpleAdapterForGetPhoneAddress(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, List<Contacts> beans) {
		super(context, data, resource, from, to);
		// beans must match data in size and order, because getView indexes both with the same pos.
		this.beans = beans;
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View v = super.getView(pos, inView, parent);
		// Rows are recycled, so the letter is shown or hidden on every bind.
		TextView tv_index = (TextView) v.findViewById(R.id.textViewIndex);
		if (beans.get(pos).isHead) {
			tv_index.setVisibility(View.VISIBLE);
			tv_index.setText(String.valueOf(beans.get(pos).sortKey));
		} else {
			tv_index.setVisibility(View.GONE);
		}
		return v;
	}
}
