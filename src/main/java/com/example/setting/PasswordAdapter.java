/*
 * Adds one step to plain SimpleAdapter binding: it tints each row's tag icon grey when the local
 * database reports that row's password as unused. The password ID is read from the second child of
 * the view tagged rootLL1, and the icon is the first child of the view tagged rootLL2, so the row
 * layout must keep that order.
 */
package com.example.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.db.DatabaseImp;

import java.util.List;
import java.util.Map;

public class PasswordAdapter extends SimpleAdapter {
	public PasswordAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

        LinearLayout rootLL1 = (LinearLayout) v.findViewWithTag("rootLL1");
        TextView tv_id = (TextView) rootLL1.getChildAt(1);
        String password_id = tv_id.getText().toString();

        ViewGroup rootLL2 = (ViewGroup) v.findViewWithTag("rootLL2");
        ImageView iv_tag = (ImageView) rootLL2.getChildAt(0);
        DatabaseImp db = new DatabaseImp(v.getContext());
		db.open();
        if (db.retrievePasswordUsed(password_id).equals("0")) {
	        // Grey out the tag if the password has not been used
			int color = Color.GRAY; 
			ColorFilter filter = new LightingColorFilter(color, color);
			iv_tag.setColorFilter(filter);
        } else {
        	// The filter is cleared for used passwords because a recycled convertView may still
        	// carry the grey tint from an earlier row.
        	iv_tag.setColorFilter(null);
        }
		db.close();
		
		return v;
	} 	
}
