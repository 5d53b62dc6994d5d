/*
 * Adds nothing to SimpleAdapter; the constructor passes every argument straight through.
 */
package com.example.manage;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Row adapter of the record lists ("event" and "date" columns).
 */
public class SimpleRecordAdapter extends SimpleAdapter{

	public SimpleRecordAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
}
